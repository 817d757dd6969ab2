/*
 * Swing keypad and character display working as a memory-mapped device. Keys 0 to F shift a hex
 * digit into a 16-bit value. Enter writes the value to buttonsAddress, calls cal.memoryChanged()
 * and raises the interrupt line. Reset reloads the value from memory. The six words after
 * buttonsAddress are shown as characters by reloadMemDisplayValue(), which does not run on its own
 * after construction, so the owner must call it to refresh. Closing, moving and resizing are
 * reported to the optional mainWindow.
 */
package devices;

import core.MemoryClass;
import core.interfaces.DeviceInterface;
import core.interfaces.InterruptInterface;
import core.interfaces.MemoryCallbackInterface;

import gui.callback.PadCallbackInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class PadWindow extends JFrame implements DeviceInterface {

	private static final long serialVersionUID = 1L;

	private MemoryClass mem = null;
	private MemoryCallbackInterface cal = null;
	/**
	 * Optional; every call on it checks for null.
	 */
	protected PadCallbackInterface mainWindow = null;
	
	private JTextField buttonsDisplay = null;
	/**
	 * The 16-bit value being keyed in, shown in buttonsDisplay.
	 */
	private short buttonsValue = 0;
	/**
	 * One field per word from memAddress to memAddress+5.
	 */
	private JTextField memDisplay[] = new JTextField[6];

	private JPanel displayPanel = null;
	private JPanel buttonsPanel = null;

	private InterruptInterface interrupt = null;

	/**
	 * setBaseAddress keeps memAddress at buttonsAddress+1, so these defaults agree.
	 */
	private int buttonsAddress = 0xfff0;
	private int memAddress = 0xfff1;
	private int interruptLine = 3;
		  
    /**
     * With no memory the display shows "0", Enter prints the value to standard output, and Reset
     * does nothing.
     */
    public PadWindow() {
    	init(null, null, null, null, buttonsAddress, interruptLine);
    }
    
	public PadWindow(MemoryClass mem, MemoryCallbackInterface cal) {
		init(mem, cal, null, null, buttonsAddress, interruptLine);
	}
	
	public PadWindow(MemoryClass mem, MemoryCallbackInterface cal, InterruptInterface interrupt) {
		init(mem, cal, null, interrupt, buttonsAddress, interruptLine);
	}

	public PadWindow(MemoryClass mem, MemoryCallbackInterface cal, PadCallbackInterface mainWindow) {
		init(mem, cal, mainWindow, null, buttonsAddress, interruptLine);
	}

	public PadWindow(MemoryClass mem, MemoryCallbackInterface cal, PadCallbackInterface mainWindow, InterruptInterface interrupt) {
		init(mem, cal, mainWindow, interrupt, buttonsAddress, interruptLine);
	}

	public PadWindow(MemoryClass mem, MemoryCallbackInterface cal, PadCallbackInterface mainWindow, InterruptInterface interrupt, int baseAddr, int interruptLine) {
		init(mem, cal, mainWindow, interrupt, baseAddr, interruptLine);
	}

	/**
	 * Called from windowClosing; only notifies, and the frame's default close behaviour still
	 * applies.
	 */
	private void informClose() {
		if (this.mainWindow != null) this.mainWindow.padClosed();
	}
	
	private void informaCanviTamany() {
		if (this.mainWindow != null) this.mainWindow.padMoved();
	}
    /**
     * Addresses are set before the panels are built because the border titles and first display
     * read them; the titles are formatted once, so a later setBaseAddress does not change them.
     */
    private void init(MemoryClass mem, MemoryCallbackInterface cal, PadCallbackInterface mainWindow, InterruptInterface interrupt, int baseAddr, int interruptLine) {
        GridBagConstraints c;
    	
        this.mem = mem;
        this.cal = cal;
        this.mainWindow = mainWindow;
        this.interrupt = interrupt;

    	setBaseAddress(baseAddr);
        setInterruptLine(interruptLine);

        // Configurem la mida del Pad
        setSize(new Dimension(224,350));
    	
    	// Tractament de tancar la finestra
    	addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                informClose();
       		}
        });
    	    	
		addComponentListener(new ComponentAdapter() { 
			  public void componentResized(ComponentEvent evt) {
				informaCanviTamany();
			  }
			  public void componentMoved(ComponentEvent evt) {
				informaCanviTamany();				  
			  }
		}); 
    	
    	// Configuracions generals
    	setTitle("SEP16 Pad");
    	
    	// Ajustem al tamany necessari
    	pack();
    	   	
    	// Definicio del layout base -> GridBagLayout
        getContentPane().setLayout(new GridBagLayout());
        // Afegim el panell de botons
        c = new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 10, 10), 0, 0);
        // Rows by gridy: memory characters at 0, keyed value at 1, keypad at 2, and only the
        // keypad takes extra vertical space.
        getContentPane().add(getButtonsPanel(), c);
        // Afegim el display de valors de bootons
        c = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0);
        getContentPane().add(getButtonsDisplay(), c);
        // Afegim el display de valors de memoria
        c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0);
        getContentPane().add(getMemDisplay(), c);
        
    	// Ajustem al tamany necessari
    	pack();
        
        // Fem visible el component (panell)
        setVisible(true);
    }

	public void reloadMemDisplayValue() {
		// Mostrem cada paraula de memoria com un caracter
		for(int i=0; i<6; i++) {
			if (mem!=null) {
				// Masking gives a 0 to 0xFFFF code for %c, so a word with its top bit set is not
				// negative; e.g. 0x0041 shows "A".
				memDisplay[i].setText(String.format("%c", 0xFFFF & mem.getWord(this.memAddress + i)));
			}
			else memDisplay[i].setText("0");
		}
    }

    private JPanel getMemDisplay() {
    	displayPanel = new JPanel(new BorderLayout());
    	// Titol amb la posició a mostrar
    	displayPanel.setBorder(new TitledBorder(String.format("Mem Value for 0x%04X",memAddress)));
    	// One row of six equal cells.
    	JPanel auxp = new JPanel(new GridLayout(1,6));
    	// Preparem tants displays com calgui
		for(int i=0; i<6; i++) {
	    	memDisplay[i] = new JTextField(1);
	    	memDisplay[i].setFont(new Font("Monospaced", Font.BOLD, 30));
		    memDisplay[i].setBackground(Color.black);
		    memDisplay[i].setForeground(Color.lightGray);
		    memDisplay[i].setHorizontalAlignment(JTextField.CENTER);
			memDisplay[i].setEditable(false);
	    	auxp.add(memDisplay[i]);
		}
	    // Fills the new fields right after they exist, before the panel is shown.
	    reloadMemDisplayValue();
    	displayPanel.add(auxp);
    	return displayPanel;
    }
    
    private JPanel getButtonsDisplay() {
    	buttonsPanel = new JPanel(new BorderLayout());
    	buttonsPanel.setBorder(new TitledBorder(String.format("Set Value for 0x%04X",this.buttonsAddress)));
    	buttonsDisplay = new JTextField(String.format("0x%04X", this.buttonsValue));
    	buttonsDisplay.setFont(new Font("Monospaced", Font.BOLD, 30));
	    buttonsDisplay.setBackground(Color.black);
	    buttonsDisplay.setForeground(Color.lightGray);
	    buttonsDisplay.setHorizontalAlignment(JTextField.CENTER);
	    buttonsDisplay.setEditable(false);
	    buttonsPanel.add(buttonsDisplay);
    	return buttonsPanel;
    }
    
    private void buttonPressed(int val) {
    	switch(val) {
    	// Ajustem al valor rebut
    	case 0: case 1: case 2: case 3:
        case 4: case 5: case 6: case 7:
        case 8: case 9: case 10: case 11:
        case 12: case 13: case 14: case 15:
    		// Shifts in one hex digit and drops the top one: 0x1234 followed by key 5 gives
    		// 0x2345; & binds tighter than |, so only val's low nibble is added.
    		this.buttonsValue = (short) (((this.buttonsValue << 4) & 0xFFFF) | val & 0x0000000F);
    		this.buttonsDisplay.setText(String.format("0x%04X", this.buttonsValue));
    		break;
    	// Enter
    	case 16:
        	if (mem != null){
        		// The memory write comes before the change notice, so a listener reads the new
        		// value.
        		this.mem.setWord(this.buttonsAddress, this.buttonsValue);
        		this.cal.memoryChanged();
        	}
        	else System.out.printf("0x%04x\n",this.buttonsValue);
			// Raised whether or not memory is attached.
			if (interrupt!=null) this.interrupt.raiseInterruptLine(interruptLine);
    		break;
    	// Reset
    	case 17:
    		if (mem != null){
    			// Discards the typed digits and shows the word now stored at buttonsAddress.
    			this.buttonsValue = mem.getWord(this.buttonsAddress);
    			this.buttonsDisplay.setText(String.format("0x%04X", this.buttonsValue));
    		}
    		break;
    	}
    }
    
    private JButton getButton(int value) {
    	JButton button;
    	
        // Labels with one hex digit, e.g. 10 shows "A"; the listener keeps the full value.
        int aux_value = value & 0x0000000F;
    	button = new JButton(String.format("%01X", aux_value));
    	button.setFont(new Font("Monospaced", Font.BOLD, 17));
    	button.addActionListener(new ButtonListener(value));
    	return button;
    }

    private JButton getButton(int value, String text) {
    	JButton button;

    	button = new JButton(String.format(text));
    	button.setFont(new Font("Monospaced", Font.BOLD, 17));
    	button.addActionListener(new ButtonListener(value));
    	return button;
    }

    private JPanel getButtonsPanel() {
    	JPanel buttonPanel;
    	GridBagConstraints c;

    	buttonPanel = new JPanel(new GridBagLayout());
        // Definicions comuns
        c = new GridBagConstraints();

        // Default constraints place each key in the next column; the shared c is changed between
        // rows, and GridBagLayout keeps its own copy on each add.
        buttonPanel.add(getButton(0),c);
        buttonPanel.add(getButton(1),c);
        buttonPanel.add(getButton(2),c);
        buttonPanel.add(getButton(3),c);
        
        c.gridy = 1;
        buttonPanel.add(getButton(4),c);
        buttonPanel.add(getButton(5),c);
        buttonPanel.add(getButton(6),c);
        buttonPanel.add(getButton(7),c);
        
        c.gridy = 2;
        buttonPanel.add(getButton(8),c);
        buttonPanel.add(getButton(9),c);
        buttonPanel.add(getButton(10),c);
        buttonPanel.add(getButton(11),c);

        c.gridy = 3;
        buttonPanel.add(getButton(12),c);
        buttonPanel.add(getButton(13),c);
        buttonPanel.add(getButton(14),c);
        buttonPanel.add(getButton(15),c);
        
        c.gridy = 4;
        // Enter and Reset each span two of the four columns.
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        buttonPanel.add(getButton(16, "Enter"),c);
        buttonPanel.add(getButton(17, "Reset"),c);

        return buttonPanel;
    }
    
    
    /**
     * Binds one key code, 0 to 17, to buttonPressed.
     */
    private class ButtonListener implements ActionListener {
    	int value = 0;
    	
        public ButtonListener(int value) {
        	this.value = value;
        }

        public void actionPerformed(ActionEvent e) {
        	buttonPressed(this.value);
        }
	}
    /**
     * The device base is the key word; the six display words follow it.
     */
    public int getBaseAddress() {
    	return this.buttonsAddress;
    }
    
    public int getInterruptLine() {
    	return this.interruptLine;
	}

    /**
     * One key word plus six display words.
     */
    public int getMemSize() {
        return 7;
    }

    /**
     * The display range always starts right after the key word.
     */
    public void setBaseAddress(int baseAddr) {
        this.buttonsAddress = baseAddr;
        this.memAddress = baseAddr+1;
    }
    
    public void setInterruptLine(int line) {
        this.interruptLine = line;
    }
    
}
