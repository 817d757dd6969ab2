package gui;

import core.InstructionClass;
import core.ProcessorClass;
import core.interfaces.CoreCallbackInterface;
import core.interfaces.DeviceInterface;
import core.interfaces.InterruptInterface;

import devices.NetDevice;
import devices.PadWindow;

import gui.callback.PadCallbackInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import util.Messages;

/**
 * Finestra Principal del programa, la consola principal.
 * 
 * @callback ProcessorClass 
 * @callback PadWindow 
 * 
 */
public class MainWindow extends JFrame implements CoreCallbackInterface, PadCallbackInterface, InterruptInterface {
	
	private static final long serialVersionUID = 1L;
	
	private static final String version = "2.1.2";
	
	//Components de la finestra principal
	private JToolBar jtoolbar=null;
	private JPanel botoneralateral=null;
	private JMenuBar jmenu=null;
	/**
	 * Alias for this, used inside anonymous listeners where a plain this refers to the listener
	 * itself.
	 */
	private MainWindow mainWindow = this;
	
	//Processor Flags Fields
	private JTextField PCField=null;
	private JTextField NField=null;
	private JTextField ZField=null;
	private JTextField CField=null;
	private JTextField VField=null;
	//Interrupt Mask Flags
	private JTextField EIField=null;
	private JTextField TField=null;
	private JTextField HField=null;
	private JTextField LField=null;
	private JTextField TMField=null;
	private JTextField HMField=null;
	private JTextField LMField=null;
	//CallBacks a periferics
	private DeviceInterface timer = null;
	private NetDevice netDevice = null;
	private JCheckBoxMenuItem netMenuItem = new JCheckBoxMenuItem();
	//Flag de no actualitzar els panells de la GUI fins que el processador pare
	private boolean silentRun = false;
	
	private PadWindow pad = null;
	private boolean padVisible = false;
	private JCheckBoxMenuItem padMenuItem = new JCheckBoxMenuItem();
	
	//Menu Conf
	private JCheckBoxMenuItem followPCMenuItem = new JCheckBoxMenuItem();
	
	private JCheckBoxMenuItem colourMemoryChanges = new JCheckBoxMenuItem();
	private JCheckBoxMenuItem colourMemoryAccess = new JCheckBoxMenuItem();
	private JCheckBoxMenuItem colourRegisterChanges = new JCheckBoxMenuItem();
	private JCheckBoxMenuItem colourRegisterAccess = new JCheckBoxMenuItem();
		
	private Font registerFont = new Font("Monospaced",Font.PLAIN,17);
	private Font valuesFont = new Font("Monospaced",Font.PLAIN,12);
	
    //El processador i el lligam amb aquesta finestra
	public ProcessorClass processor = null;
	
	//File Chooser Last Used Directory 
	private File fileChooserDirectory = null;
	
	//Estic modificant el programa? 
	private boolean programModified = false;
	
	/**
	 * Constructor de la finestra principal
	 * @param	p		El processador
	 * 
	 */
	public MainWindow(ProcessorClass p) {
		init(p,null,null,null);
	}
	
	/* Constructor de la finestra principal amb Pad, Timer i NetDevice
	 * 
	 * @param p El processador 
	 * @param pad La finestra del pad amb la matriu de LEDs
	 * @param timer El Timer per poder configurar la seua adreça base
	 * @param net El dispositiu de xarxa per poder-lo configurar des del menú
	 * 
	 */
	public MainWindow(ProcessorClass p, PadWindow pad, DeviceInterface timer, NetDevice net) {
		init(p,pad,timer,net);
	}
	
	/**
	 * Tanca el programa
	 *
	 */
	private void call_exit() {
		if (netDevice!=null && netDevice.isRunning()) {	// Abans de tancar-ho tot, desitga el Socket
			netDevice.sstop();
		}
		System.exit(0);
	}
	
	/**
	 * Prepara la sortida, si cal, preguntant si volem guardar el codi a un fitxer abans de tancar 
	 *
	 */
	protected void prepare_exit() {
		// Only edits made through the program panel set programModified, and loading or saving
		// clears it.
		if (programModified) {
            Object[] opts = new Object[3];
            opts[0]="Save";
            opts[1]="Discard";
            opts[2]="Don't close";
            int res = JOptionPane.showOptionDialog(mainWindow
            		, "The program has changed.\nWould you like to save it to a file?"
            		, "Close"
            		, JOptionPane.YES_NO_CANCEL_OPTION
            		, JOptionPane.WARNING_MESSAGE 
            		, null
            		, opts
            		, null);
            // With these custom options, "Save" returns YES_OPTION, "Discard" returns NO_OPTION
            // and "Don't close" returns 2. Closing the dialog returns CLOSED_OPTION; both of the
            // last two fall to default and leave the window open.
            switch (res) {
            	case JOptionPane.YES_OPTION:
            		doSaveFile();
            		if (programModified) break; // Se cancel·la el FileChooser, no tanquem
            		else call_exit();
            		break;
            	case JOptionPane.NO_OPTION:
            		call_exit();
            		break;
            	default:
                	// Nothing to do
            }
		} else {
			call_exit();
		}
	}

	/**
	 * Method invoked when component's size changes.
	 */
	protected void informaCanviTamany() {	
		// The pad's top-left corner goes to the main window's right edge at the same height. A
		// window at (100,50) that is 850 wide puts the pad at (950,50).
		if(pad != null) {
			pad.setLocation(getLocation().x+getWidth(),getLocation().y);
		}
	}

	/**
	 * Informa a la finestra principal de la publicació del Pad i li associa la finestra
	 * 
	 * @param PadWindow		El pad amb la matriu de Leds
	 * 
	 */
	public void setPad(PadWindow pad) {
		this.pad = pad;
		this.padVisible=true;
		informaCanviTamany(); // Al construir Pad, cal informar que ha canviat el tamany / posició
	}

	/**
	 * Informa a la finestra principal de la publicació del Timer
	 * 
	 * @param DeviceInterface	El dispositiu Timer
	 * 
	 */
	public void setTimer(DeviceInterface timer) {
		this.timer = timer;
	}
	
	/**
	 * Informa a la finestra principal de la publicació del NetDevice
	 * 
	 * @param DeviceInterface	El dispositiu de xarxa
	 * 
	 */
	public void setNetDevice(NetDevice net) {
		this.netDevice = net;
	}
	
	/**
	 * Inicialització del Frame
	 * 
	 * @param p			El processador
	 * @param pad		El Pad
	 * @param timer		El Timer
	 * @param net		El NetDevice
	 */
	private void init(ProcessorClass p, PadWindow padIn, DeviceInterface timerIn, NetDevice net) {
		processor = p;
		pad = padIn;
		padVisible = padIn!=null;
		timer = timerIn;
		netDevice = net;
		
		//Quan tanca la finestra, pregunta abans de tancar-la
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // The default close operation does nothing, so this listener is the only way the window's
        // close button ends the program.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                prepare_exit();
            }
        });
        
        // Keeps the pad docked to the right edge whenever the main window moves or resizes.
        this.addComponentListener(new ComponentAdapter() {
        	public void componentResized(ComponentEvent e) {
        		informaCanviTamany();
        	}
        	public void componentMoved(ComponentEvent e) {
        		informaCanviTamany();
        	}
        });
        
        initFonts();
        
		setTitle("SEP16 Simulator");
		setJMenuBar(initMenuBar());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(initToolBar(),BorderLayout.NORTH);
        getContentPane().add(getPanellGeneral(), BorderLayout.CENTER);
		setSize(850,650);
		this.setVisible(true);
		// This runs after setSize and setVisible so the pad is docked against the final width.
		informaCanviTamany(); // Col·loca el Pad al costat de la finestra principal
	}

	/**
	 * Carregar fonts customitzades
	 * 
	 */
	private void initFonts() {
		String fName = "/util/consolas.ttf";
		Font auxFont = null;
    	try (InputStream is = MainWindow.class.getResourceAsStream(fName)) {
    		auxFont = Font.createFont(Font.TRUETYPE_FONT, is);
    	} catch (Exception ex) { 
    		System.err.println(fName + " not loaded.  Using default Monospaced font.");
		    // Size 1 does not matter here, because both fonts below are derived with explicit
		    // sizes.
		    auxFont = new Font("Monospaced",Font.PLAIN,1);
    	}
		// These values replace the defaults set on the fields.
		registerFont = auxFont.deriveFont(17.0f);
		valuesFont = auxFont.deriveFont(14.0f);
	}

	/**
	 * Inicialització de tota la pantalla principal amb tots els panells
	 * 
	 * @return JPanel	El panell amb la interfície gràfica
	 * 
	 */
	private JPanel getPanellGeneral() {
		JPanel aux = new JPanel(new GridBagLayout());
        GridBagConstraints c;
        
        // Program (column 0) and memory (column 1) span both rows. Registers, stack and buttons
        // share row 0, and the PC/flags panel fills row 1 under columns 2 to 4. The buttons have
        // zero weight, so extra width goes to the other panels.
        c= new GridBagConstraints(0,0,1,2,1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10,10,10,10),0,0);
		aux.add(getProgramPanel(),c);
		
        c= new GridBagConstraints(2,0,1,1,1.0,.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10,0,10,10),0,0);
		aux.add(getRegisterPanel(),c);

        c= new GridBagConstraints(3,0,1,1,1.0,.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10,0,10,10),0,0);
		aux.add(getStackPanel(),c);

        c= new GridBagConstraints(1,0,1,2,1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10,0,10,10),0,0);
		aux.add(getMemoryPanel(),c);

        c= new GridBagConstraints(4,0,1,1,.0,.0, GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(20,0,10,10),0,0);
		aux.add(getBotoneraLateral(),c);

        c= new GridBagConstraints(2,1,3,1,1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,10,10),0,0);
		aux.add(getBotomPanel(),c);

        return aux;
	}
	

	/**
	 * Inicialització de la barra d'eines
	 * 
	 * @return JToolBar	La barra amb la interfície gràfica
	 * 
	 */
	private JToolBar initToolBar() {
		jtoolbar = new JToolBar();
		return jtoolbar;
	}
	/**
	 * Carrega un fitxer en el processador 
	 *
	 */
	private void doLoadFile() {
		JFileChooser jfc = new JFileChooser();
		FileNameExtensionFilter filter = new FileNameExtensionFilter("SEP16 Simulator program files (*.s16)","s16");
		jfc.setFileFilter(filter);
		// On first use the directory is null, which makes JFileChooser open in the user's default
		// directory.
		jfc.setCurrentDirectory(fileChooserDirectory);
		int retval=jfc.showOpenDialog(mainWindow);
		if (retval==JFileChooser.APPROVE_OPTION) {
			// The processor is reset before loading so no state from the previous program carries
			// over; the highlight sets are cleared for the same reason.
			processor.progReset();
			processor.loadFile(jfc.getSelectedFile());
			mainWindow.registerChanges.clear();
			mainWindow.memoryChanges.clear();
			mainWindow.registerAccess.clear();
			mainWindow.memoryAccess.clear();
			// The remembered directory is shared by the load and save dialogs.
			fileChooserDirectory = new File( jfc.getSelectedFile().getParent() );
			programModified = false;
		}
	}
	
	/**
	 * Guarda el codi en fitxer
	 *
	 */
	private void doSaveFile() {
		JFileChooser jfc = new JFileChooser();
		FileNameExtensionFilter filter = new FileNameExtensionFilter("SEP16 Simulator program files (*.s16)","s16");
		jfc.setFileFilter(filter);
		jfc.setCurrentDirectory(fileChooserDirectory);
		boolean fileDone=false;
		// The loop repeats only when the user refuses to overwrite. Cancelling, or a save that
		// fails, leaves programModified as it was, which is how prepare_exit tells it from a save.
		while (!fileDone) {
			fileDone=true;
			int retval=jfc.showSaveDialog(mainWindow);
			if (retval==JFileChooser.APPROVE_OPTION) {
				File f = jfc.getSelectedFile();
				fileChooserDirectory = new File( jfc.getSelectedFile().getParent() );
				// The extension is added before the existence check so the overwrite prompt refers
				// to the file actually written: "prog" becomes "prog.s16". The test is
				// case-sensitive, so "prog.S16" becomes "prog.S16.s16".
				if (!(f.getName().endsWith(".s16"))) f=new File(f.getAbsolutePath()+".s16");
				if (f.exists()) {
		            int res = JOptionPane.showConfirmDialog(mainWindow, "The file exists.\nOverwrite that file?", "Confirmate Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
					if(res==JOptionPane.YES_OPTION){
						if (processor.saveFile(f)) programModified = false;
					} else {
						fileDone=false; // Redirigix la tria d'arxiu
					}
				} else {
					if (processor.saveFile(f)) programModified = false;
				}
			}
		}
	}

	/**
	 * Botonera lateral per saltar al simulador
	 * 
	 * @return JPanel	El panell amb els botons
	 * 
	 */
	private JPanel getBotoneraLateral() {
		botoneralateral=new JPanel();
		BoxLayout l = new BoxLayout(botoneralateral,BoxLayout.Y_AXIS);
		botoneralateral.setLayout(l);
		JButton auxBoto;
		
		auxBoto=new JButton();
		auxBoto.setText("H RESET");
		// Equal preferred, minimum and maximum sizes stop BoxLayout from stretching the buttons.
		auxBoto.setPreferredSize(new Dimension(90,30));
		auxBoto.setMinimumSize(new Dimension(90,30));
		auxBoto.setMaximumSize(new Dimension(90,30));
		auxBoto.setAlignmentX(Component.CENTER_ALIGNMENT);
		auxBoto.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
 				processor.hardReset();
 				// After a reset the old highlights describe the previous state, so the sets are
 				// emptied.
 				mainWindow.registerChanges.clear();
 				mainWindow.memoryChanges.clear();
 				mainWindow.registerAccess.clear();
 				mainWindow.memoryAccess.clear();
           }
        });
		botoneralateral.add(auxBoto);

		botoneralateral.add(Box.createRigidArea(new Dimension(0,20)));

		auxBoto=new JButton();
		auxBoto.setText("RESET");
		auxBoto.setPreferredSize(new Dimension(90,30));
		auxBoto.setMinimumSize(new Dimension(90,30));
		auxBoto.setMaximumSize(new Dimension(90,30));
		auxBoto.setAlignmentX(Component.CENTER_ALIGNMENT);
		auxBoto.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
 				processor.reset();
 				mainWindow.registerChanges.clear();
 				mainWindow.memoryChanges.clear();
 				mainWindow.registerAccess.clear();
 				mainWindow.memoryAccess.clear();
           }
        });
		botoneralateral.add(auxBoto);
		
		botoneralateral.add(Box.createRigidArea(new Dimension(0,20)));

		auxBoto=new JButton();
		auxBoto.setText("RUN");
		auxBoto.setPreferredSize(new Dimension(90,30));
		auxBoto.setMinimumSize(new Dimension(90,30));
		auxBoto.setMaximumSize(new Dimension(90,30));
		auxBoto.setAlignmentX(Component.CENTER_ALIGNMENT);
		auxBoto.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// silentRun must be set before start(), since every callback checks it.
            	mainWindow.silentRun = false;
 				// The highlight sets are not cleared here, so accesses accumulate across the whole
 				// run.
 				processor.start();
           }
        });
		botoneralateral.add(auxBoto);
		
		botoneralateral.add(Box.createRigidArea(new Dimension(0,20)));

		auxBoto=new JButton();
		auxBoto.setText("S-RUN");
		auxBoto.setPreferredSize(new Dimension(90,30));
		auxBoto.setMinimumSize(new Dimension(90,30));
		auxBoto.setMaximumSize(new Dimension(90,30));
		auxBoto.setAlignmentX(Component.CENTER_ALIGNMENT);
		auxBoto.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// Panel reloads are suppressed until procStopped clears the flag and repaints
            	// everything.
            	mainWindow.silentRun = true;
 				processor.start();
           }
        });
		botoneralateral.add(auxBoto);
		
		botoneralateral.add(Box.createRigidArea(new Dimension(0,20)));

		auxBoto=new JButton();
		auxBoto.setText("STOP");
		auxBoto.setPreferredSize(new Dimension(90,30));
		auxBoto.setMinimumSize(new Dimension(90,30));
		auxBoto.setMaximumSize(new Dimension(90,30));
		auxBoto.setAlignmentX(Component.CENTER_ALIGNMENT);
		auxBoto.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				processor.stop();
            }
        });
		botoneralateral.add(auxBoto);
		
		botoneralateral.add(Box.createRigidArea(new Dimension(0,20)));

		auxBoto=new JButton();
		auxBoto.setText("STEP");
		auxBoto.setPreferredSize(new Dimension(90,30));
		auxBoto.setMinimumSize(new Dimension(90,30));
		auxBoto.setMaximumSize(new Dimension(90,30));
		auxBoto.setAlignmentX(Component.CENTER_ALIGNMENT);
		auxBoto.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
 				// Clearing before the step leaves only what this one instruction read or wrote
 				// highlighted.
 				mainWindow.registerChanges.clear();
 				mainWindow.memoryChanges.clear();
 				mainWindow.registerAccess.clear();
 				mainWindow.memoryAccess.clear();
				processor.step();
            }
        });
		botoneralateral.add(auxBoto);
		
		return botoneralateral;
	}
	
	/**
	 * Construeix el menú del programa i les seues opcions
	 * @return JMenuBar	El menú
	 */
	private JMenuBar initMenuBar() {
		jmenu = new JMenuBar();
		jmenu.add(initFileMenu());
		jmenu.add(initViewMenu());
		jmenu.add(initConfMenu());
		jmenu.add(initHelpMenu());
		return jmenu;
	}
	
	/**
	 * Construeix el menú File
	 * @return JMenu	El menú File
	 */
	private JMenu initFileMenu() {
		JMenu filemenu = new JMenu();
		filemenu.setText("File");
		JMenuItem item;

		item = new JMenuItem("Load File");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doLoadFile();
			}
		});
		filemenu.add(item);

		item = new JMenuItem("Save to File");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSaveFile();
			}
		});
		filemenu.add(item);

		item=new JMenuItem("Exit");
		item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	prepare_exit();
            }
        });
        filemenu.add(item);
		return filemenu;

	}
	
	/**
	 * Construeix el menú amb l'ajuda (Help) i l'About
	 * @return JMenu	El menú de la ajuda
	 */
	private JMenu initHelpMenu() {
		JMenu filemenu = new JMenu();
		filemenu.setText("Help");
		
		JMenuItem item = new JMenuItem();
		item.setText("About");
		item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	JOptionPane.showMessageDialog(null,"SEP16 Simulator v."+version+
				"\nCreated by Jane Doe <jane.doe at mail dot example>"+
				"\nExample University");
            }
        });
        filemenu.add(item);
		return filemenu;
	}
	
	/**
	 * Construeix el menú de Configuració
	 * @return JMenu	El menú de Configuració
	 */
	private JMenu initConfMenu() {
		JMenu confMenu = new JMenu();
		confMenu.setText("Configuration");
		
		followPCMenuItem.setSelected(true);
		followPCMenuItem.setText("Program panel follows PC");
		
		
		confMenu.add(followPCMenuItem);
		confMenu.addSeparator();
		

		JMenuItem mi = new JMenuItem("Processor Frequency");
		mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// Integer.decode accepts decimal, hex with 0x or #, and octal with a leading 0, so
            	// "0x10" and "020" both mean 16. The dialog reappears after a parse error and
            	// closes only on a valid number or on Cancel (null).
            	boolean done = false;
            	while (!done) {
            		String s = (String)JOptionPane.showInputDialog(mainWindow,"New processor frequency (Hz):","Processor Frequency",JOptionPane.PLAIN_MESSAGE, null, null,String.format("%d",mainWindow.processor.getFreq()));
            		if (s==null) {
            			done=true;
            		} else {
            			try {
            				Integer newFreq = Integer.decode(s);
            				mainWindow.processor.setFreq(newFreq);
            				done=true;
            			} catch (NumberFormatException ex) {
            				mainWindow.error("Please enter a positive integer value");
            			}
            		}
            	}
            }
		});
		confMenu.add(mi);

		confMenu.addSeparator();

		confMenu.add(initNetDeviceMenu());

		
		mi = new JMenuItem("SP Base Address");
		mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	boolean done = false;
            	while (!done) {
            		String s = (String)JOptionPane.showInputDialog(mainWindow,"New base address for SP","SP Base Address",JOptionPane.PLAIN_MESSAGE, null, null,String.format("0x%04X",mainWindow.processor.getBaseSP()));
            		if (s==null) {
            			done=true;
            		} else {
            			try {
    						Integer newAddress = Integer.decode(s);
    						mainWindow.processor.setBaseSP(newAddress);
    						done=true;
    					} catch (NumberFormatException ex) {
    						mainWindow.error("Please enter a positive integer value");
    					}
            		}
            	}
            }
		});
		confMenu.add(mi);


		mi = new JMenuItem("PAD Base Address");
		mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	boolean done = false;
            	// Without a pad, this menu entry does nothing.
            	if (mainWindow.pad!=null) { //Només si hi ha pad
	            	while (!done) {
	            		String s = (String)JOptionPane.showInputDialog(mainWindow,"New base address for PAD","PAD Base Address",JOptionPane.PLAIN_MESSAGE, null, null,String.format("0x%04X",mainWindow.pad.getBaseAddress()));
	            		if (s==null) {
	            			done=true;
	            		} else {
	            			try {
	    						Integer newAddress = Integer.decode(s);
	    						mainWindow.pad.setBaseAddress(newAddress);
	    						done=true;
	    					} catch (NumberFormatException ex) {
	    						mainWindow.error("Please enter a positive integer value");
	    					}
	            		}
	            	}
            	}
            }
		});
		confMenu.add(mi);
		
		

		mi = new JMenuItem("Timer Base Address");
		mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	boolean done = false;
            	// Without a timer, this menu entry does nothing.
            	if (mainWindow.timer!=null) { //Només si hi ha timer
            		while (!done) {
            			String s = (String)JOptionPane.showInputDialog(mainWindow,"New base address for Timer","Timer Base Address",JOptionPane.PLAIN_MESSAGE, null, null,String.format("0x%04X",mainWindow.timer.getBaseAddress()));
            			if (s==null) {
            				done=true;
            			} else {
            				try {
            					Integer newAddress = Integer.decode(s);
            					mainWindow.timer.setBaseAddress(newAddress);
            					done=true;
            				} catch (NumberFormatException ex) {
            					mainWindow.error("Please enter a positive integer value");
            				}
            			}
            		}
            	}
            }
		});
		confMenu.add(mi);
		
		return confMenu;
	}

	/**
	 * Construeix el submenú de dispositiu de xarxa i el retorna
	 * @return JMenu	El menú de Configuració del dispositiu de xarxa
	 * 
	 */
	private JMenu initNetDeviceMenu() {
		JMenu netMenu = new JMenu();
		netMenu.setText("Net Device");

		JMenuItem mi;

		mi = new JMenuItem("Net Base Address");
		mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	boolean done = false;
            	// Without a net device, this menu entry does nothing.
            	if (mainWindow.netDevice!=null) { //Només si hi ha dispositiu de xarxa
            		while (!done) {
            			String s = (String)JOptionPane.showInputDialog(mainWindow,"New base address for Net Device","Net Device Base Address",JOptionPane.PLAIN_MESSAGE, null, null,String.format("0x%04X",mainWindow.netDevice.getBaseAddress()));
            			if (s==null) {
            				done=true;
            			} else {
            				try {
            					Integer newAddress = Integer.decode(s);
            					mainWindow.netDevice.setBaseAddress(newAddress);
            					done=true;
            				} catch (NumberFormatException ex) {
            					mainWindow.error("Please enter a positive integer value");
            				}
            			}
            		}
            	}
            }
		});
		netMenu.add(mi);

		netMenuItem = new JCheckBoxMenuItem("Activate Net Device");
		netMenuItem.setSelected(false);
		netMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
	        	if (mainWindow.netDevice!=null) {
	        		// The checkbox has already toggled when the listener runs, so getState gives
	        		// the new state. Without a net device the checkbox still toggles, but nothing
	        		// is started or stopped.
	        		if (mainWindow.netMenuItem.getState()) {
	        			mainWindow.netDevice.start();
	        		} else {
	        			mainWindow.netDevice.stop();
	        		}
	        	}
            }
		});
		netMenu.add(netMenuItem);

		mi = new JMenuItem("Net Device Configuration");
		mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	if (mainWindow.netDevice!=null) {
	                boolean done = false;
	                // The pane is built once, outside the loop, so values typed before a failed
	                // check are still there when the dialog reappears.
	                NetConfPane netconf = new NetConfPane(mainWindow.netDevice.getLocalPort()
	                		, mainWindow.netDevice.getRemotePort()
	                		, mainWindow.netDevice.getRemoteIp());
	                Object[] options = { "OK", "Cancel" };
	                while (!done) {
		                int n = JOptionPane.showOptionDialog(mainWindow,netconf,"Net Device Configuration"
		                        ,JOptionPane.YES_NO_OPTION,JOptionPane.PLAIN_MESSAGE,null,options,options[0]);
		                // OK is option 0, which equals OK_OPTION. Cancel and closing the dialog
		                // both end the loop.
		                if (n == JOptionPane.OK_OPTION) {
		                	if (netconf.checkSanity()) {
		                		mainWindow.netDevice.configure(netconf.getLPort(), netconf.getRIp(), netconf.getRPort());
		                		done = true;
		                	} else {
		                		mainWindow.error("Please, enter a positive value for Local and Remote Port fields");
		                	}
		                } else {
		                	done = true;
		                }
	                }
            	}
            }
		});
		netMenu.add(mi);
		
		return netMenu;
	}

	/**
	 * Construeix el submenú de View per amagar panells si fa falta
	 * @return JMenu	El menú View
	 * 
	 */
	private JMenu initViewMenu() {
		JMenu viewMenu = new JMenu();
		viewMenu.setText("View");

		
		// togglePadView flips the flag and resyncs this item even when there is no pad, so the
		// checkbox always mirrors padVisible.
		padMenuItem = new JCheckBoxMenuItem("Pad");
		padMenuItem.setSelected(true);
		padMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				mainWindow.togglePadView();
            }
		});
		viewMenu.add(padMenuItem);
		
		viewMenu.addSeparator();

		colourMemoryAccess.setSelected(true);
		colourMemoryAccess.setText("Memory Access");
		colourMemoryAccess.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				mainWindow.reloadMemoryValues();
            }
		});
		viewMenu.add(colourMemoryAccess);
		
		colourMemoryChanges.setSelected(true);
		colourMemoryChanges.setText("Memory Changes");
		colourMemoryChanges.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				mainWindow.reloadMemoryValues();
            }
		});
		viewMenu.add(colourMemoryChanges);

		colourRegisterAccess.setSelected(true);
		colourRegisterAccess.setText("Register Access");
		colourRegisterAccess.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				mainWindow.reloadRegisterValues();
            }
		});
		viewMenu.add(colourRegisterAccess);
		
		colourRegisterChanges.setSelected(true);
		colourRegisterChanges.setText("Register Changes");
		colourRegisterChanges.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				mainWindow.reloadRegisterValues();
            }
		});
		viewMenu.add(colourRegisterChanges);

		viewMenu.addSeparator();

		JCheckBoxMenuItem mi = new JCheckBoxMenuItem("Program Panel");
		mi.setSelected(true);
		mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem auxMi = (JCheckBoxMenuItem)e.getSource();
				mainWindow.programPanel.setVisible(auxMi.isSelected());
            }
		});
		viewMenu.add(mi);

		mi = new JCheckBoxMenuItem("Memory Panel");
		mi.setSelected(true);
		mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem auxMi = (JCheckBoxMenuItem)e.getSource();
				mainWindow.memoryPanel.setVisible(auxMi.isSelected());
            }
		});
		viewMenu.add(mi);

		mi = new JCheckBoxMenuItem("Register Panel");
		mi.setSelected(true);
		mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem auxMi = (JCheckBoxMenuItem)e.getSource();
				mainWindow.registerPanel.setVisible(auxMi.isSelected());
            }
		});
		viewMenu.add(mi);

		mi = new JCheckBoxMenuItem("Stack Panel");
		// Starts unticked to match the stack panel, which is hidden at startup.
		mi.setSelected(false);
		mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem auxMi = (JCheckBoxMenuItem)e.getSource();
				mainWindow.stackPanel.setVisible(auxMi.isSelected());
            }
		});
		viewMenu.add(mi);
		
		return viewMenu;
	}
	
	
	/**
	 * Panell inferior amb el PC i els Flags
	 * 
	 * @return JPanel	El panell amb el PC i els Flags
	 * 
	 */
	private JPanel getBotomPanel() {
		JPanel botompanel = new JPanel(new GridBagLayout());
		botompanel.setBorder(new TitledBorder(""));
        GridBagConstraints c;
        		
		c= new GridBagConstraints(0,0,1,1,1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0);
		botompanel.add(getPCPanel(),c);

		c= new GridBagConstraints(1,0,1,1,1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0);
		botompanel.add(getFlagsPanel(),c);

		c= new GridBagConstraints(1,1,1,1,1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0);
		botompanel.add(getInterruptPanel(),c);

		c= new GridBagConstraints(0,1,1,1,1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0);
		botompanel.add(getInterruptCallsPanel(),c);

		
		return botompanel;
	}
	
	/**
	 * Panell amb el PC
	 * 
	 * @return JPanel	El panell amb el PC
	 * 
	 */
	private JPanel getPCPanel() {
		JPanel auxp = new JPanel();
		auxp.setBorder(new TitledBorder("PC"));
		//Program Counter Field
		PCField = new JTextField("0x000",7);
		PCField.setFont(new Font("Monospaced",Font.BOLD,15));
		PCField.setHorizontalAlignment(SwingConstants.CENTER);
		PCField.setEditable(false);
		auxp.add(PCField);
		return auxp;
	}
	
	/**
	 * Panell amb les crides (call) a les interrupcions
	 * 
	 * @return JPanel	El panell amb les interrupcions
	 * 
	 */
	private JPanel getInterruptCallsPanel() {
		JPanel auxp = new JPanel();
		auxp.setBorder(new TitledBorder("Interrupt Calls"));

		JLabel auxl;
		
		auxl = new JLabel("H:");
		auxp.add(auxl);
		TField = new JTextField("0",2);
		TField.setFont(new Font("Monospaced",Font.BOLD,15));
		TField.setHorizontalAlignment(SwingConstants.CENTER);
		TField.setEditable(false);
		auxp.add(TField);

		auxl = new JLabel("M:");
		auxp.add(auxl);
		HField = new JTextField("0",2);
		HField.setFont(new Font("Monospaced",Font.BOLD,15));
		HField.setHorizontalAlignment(SwingConstants.CENTER);
		HField.setEditable(false);
		auxp.add(HField);

		auxl = new JLabel("L:");
		auxp.add(auxl);
		LField = new JTextField("0",2);
		LField.setFont(new Font("Monospaced",Font.BOLD,15));
		LField.setHorizontalAlignment(SwingConstants.CENTER);
		LField.setEditable(false);
		auxp.add(LField);

		
		return auxp;
	}
	
	/**
	 * Panell amb els flags d'interrupció
	 * 
	 * @return JPanel	El panell amb els flags d'interrupció
	 * 
	 */
	private JPanel getInterruptPanel() {
		JPanel auxp = new JPanel();
		auxp.setBorder(new TitledBorder("Interrupt Flags"));

		JLabel auxl;
		auxl = new JLabel("EI:");
		auxp.add(auxl);
		EIField = new JTextField("0",2);
		EIField.setFont(new Font("Monospaced",Font.BOLD,15));
		EIField.setHorizontalAlignment(SwingConstants.CENTER);
		EIField.setEditable(false);
		auxp.add(EIField);

		auxl = new JLabel("T:");
		auxp.add(auxl);
		TMField = new JTextField("0",2);
		TMField.setFont(new Font("Monospaced",Font.BOLD,15));
		TMField.setHorizontalAlignment(SwingConstants.CENTER);
		TMField.setEditable(false);
		auxp.add(TMField);

		auxl = new JLabel("M:");
		auxp.add(auxl);
		HMField = new JTextField("0",2);
		HMField.setFont(new Font("Monospaced",Font.BOLD,15));
		HMField.setHorizontalAlignment(SwingConstants.CENTER);
		HMField.setEditable(false);
		auxp.add(HMField);

		auxl = new JLabel("L:");
		auxp.add(auxl);
		LMField = new JTextField("0",2);
		LMField.setFont(new Font("Monospaced",Font.BOLD,15));
		LMField.setHorizontalAlignment(SwingConstants.CENTER);
		LMField.setEditable(false);
		auxp.add(LMField);

		return auxp;
	}
	
	/**
	 * Panell amb els flags del processador (N,Z,C,V)
	 * 
	 * @return JPanel	El panell amb els flags del processador (N,Z,C,V)
	 * 
	 */
	private JPanel getFlagsPanel() {
		JPanel auxp = new JPanel();
		auxp.setBorder(new TitledBorder("Processor Flags"));

		//Negative Flag
		JLabel auxl = new JLabel("N:");
		auxp.add(auxl);
		NField = new JTextField("0",2);
		NField.setFont(new Font("Monospaced",Font.BOLD,15));
		NField.setHorizontalAlignment(SwingConstants.CENTER);
		NField.setEditable(false);
		auxp.add(NField);
		
		//Zero Flag
		auxl = new JLabel("Z:");
		auxp.add(auxl);
		ZField = new JTextField("0",2);
		ZField.setFont(new Font("Monospaced",Font.BOLD,15));
		ZField.setHorizontalAlignment(SwingConstants.CENTER);
		ZField.setEditable(false);
		auxp.add(ZField);

		//Carry Flag
		auxl = new JLabel("C:");
		auxp.add(auxl);
		CField = new JTextField("0",2);
		CField.setFont(new Font("Monospaced",Font.BOLD,15));
		CField.setHorizontalAlignment(SwingConstants.CENTER);
		CField.setEditable(false);
		auxp.add(CField);

		//Overflow Flag
		auxl = new JLabel("V:");
		auxp.add(auxl);
		VField = new JTextField("0",2);
		VField.setFont(new Font("Monospaced",Font.BOLD,15));
		VField.setHorizontalAlignment(SwingConstants.CENTER);
		VField.setEditable(false);
		auxp.add(VField);

		return auxp;
	}

	/*
	 * Panell amb l'Stack i les seues funcions (carregar, repintar)
	 */
	private JPanel stackPanel = null;
	private JList stackList = null; 
	
	/**
	 * Carrega o actualitza la llista de valors de l'Stack.
	 */
	private void reloadStackValues() {
		// The stack view lists the words above SP up to the base address. It starts at SP+1 and
		// takes base-SP words, reading SP as unsigned 16 bits. With SP 0x7FF0 and base 0x8000 it
		// shows 16 words, 0x7FF1 to 0x8000. An SP equal to the base asks for zero words.
		stackList.setListData(processor.mem.getMemoryVector((processor.rb.getSilentSP()&0xffff)+1,processor.getBaseSP()-(processor.rb.getSilentSP()&0xffff)));
	}
	
	private JComponent getStackList() {
		stackList = new JList();
		stackList.setBorder(new LineBorder(Color.gray));
		stackList.setBackground(Color.WHITE); // Per si no en carrega la lletra "custom"
		stackList.setPreferredSize(new Dimension(100,370));
		//En teoria amb setPreferredSize hauria de ser mes que suficient, pero si
		// no hi ha valors d'inicialitzacio en data, no pinta res, per aixo
		// el tamany minim.
		stackList.setMinimumSize(new Dimension(100,370));
		stackList.setCellRenderer(new StackRender());
		return stackList;
	}
	
	private JPanel getStackPanel() {
		stackPanel = new JPanel(new BorderLayout());
		stackPanel.setBorder(new TitledBorder("Stack"));
		JTextField aux = new JTextField("");
		aux.setEditable(false);
		aux.setBorder(null);
		stackPanel.add(aux,BorderLayout.NORTH);
		stackPanel.add(getStackList(), BorderLayout.CENTER);
		// The View menu's "Stack Panel" item, unticked by default, brings this panel back.
		stackPanel.setVisible(false); // No es mostra quan s'inicia
		return stackPanel;
	}

	class StackRender extends JPanel implements ListCellRenderer {
		static final long serialVersionUID = 0;
		JTextField t = new JTextField(10);
		Short memValue = null;
		Short posValue = null;
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused) {
			Integer aux = (Integer)value;
			// List elements pack the position in the high 16 bits and the word in the low 16 bits.
			// For example, 0x00120034 is position 0x0012 holding 0x0034.
			memValue = (short)(aux.intValue()& 0xffff);
			posValue = (short)((aux.intValue() & 0xffff0000)>>16);
			
			t.setBackground(Color.white);
			
			this.setLayout(new BorderLayout());
			t.setText(String.format("0x%04X",memValue));
			t.setFont(registerFont);
			t.setHorizontalAlignment(SwingConstants.RIGHT);
			t.setBorder(null);
			this.add(t,BorderLayout.CENTER);

			return this;
		}
	}

	
	/*
	 * Panell amb la Memòria i les seues funcions (configurar, repintar)
	 */
	private JTextField memoryField = null;
	private JPanel memoryPanel = null;
	private JList memoryList = null; 
	private int lastOffset = 0;
	/**
	 * The memory panel always shows this many words, starting at lastOffset.
	 */
	private int nValues = 60;
	
	/**
	 * Carrega o actualitza la llista de valors de la memòria.
	 */
	public void reloadMemoryValues() {
		memoryList.setListData(processor.mem.getMemoryVector(lastOffset,nValues));
		// Rewrites the field in canonical form, so typing "16" shows "0x0010".
		memoryField.setText(String.format("0x%04X",lastOffset));
	}
	
	private void changeListValues() {
		int newOffset = 0;
		try {
			// Unparsable text is ignored: lastOffset and the view stay as they were, and the typed
			// text remains in the field.
			newOffset = Integer.decode(memoryField.getText());
			lastOffset = newOffset;
			reloadMemoryValues();
		} catch (NumberFormatException e) {
			;
		}
	}
	
	/**
	 * JTextField per introduir un valor de comanda per carregar la memòria a partir del punt indicat
	 * 
	 * @return JComponent	El camp de text per introduir la direcció
	 * 
	 */
	private JComponent getMemoryField() {
		//Billet per a moure la llista de la memòria
		memoryField = new JTextField("0x0000");
		memoryField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	changeListValues();
            }
        });
		return memoryField;
	}
	
	/**
	 * JList amb la memòria carregada a partir del valor indicat i ja renderitzada
	 * 
	 * @return JComponent	La llista visual amb la memòria
	 * 
	 */
	private JComponent getMemoryList() {
		memoryList = new JList();
		memoryList.setCellRenderer(new MemoryRender());
		MouseListener mouseListener = new MouseAdapter() {
		    public void mouseClicked(MouseEvent event) {
		        // A single click opens the editor, and the dialog repeats until a value parses or
		        // Cancel is pressed.
		        if (event.getClickCount() == 1) {
		    		int index = memoryList.locationToIndex(event.getPoint());
		    		if (index>=0) {
		    			Integer aux = (Integer)memoryList.getModel().getElementAt(index);
		    			if (aux!=null) { // Click a una posicio en blanc?
			    			short memValue = (short)(aux.intValue()& 0xffff);
			    			short posValue = (short)((aux.intValue() & 0xffff0000)>>16);
		        			boolean done = false;	
		        			while (!done) {
		        				String s = (String)JOptionPane.showInputDialog(mainWindow
		        						, String.format("New value for 0x%04X: ",posValue)
		        						,"Memory Content"
		        						, JOptionPane.PLAIN_MESSAGE
		        						, null
		        						, null
		        						, String.format("0x%04X",memValue));
		        				if (s==null) {
		        					done=true;
		        				} else {
			            			 try {
			 			        		// The typed value is cut to 16 bits, so "-1" and "0x1FFFF"
			 			        		// both store 0xFFFF.
			 			        		Short newValue = (short)(Integer.decode(s).intValue()  & 0xffff);
			 			        		mainWindow.processor.mem.setWord(posValue,newValue);
			 			        		mainWindow.memoryChanged();
			 			        		done=true;
				            		 } catch (NumberFormatException ex) {
			     						mainWindow.error("Please enter a positive short value");
								}
		            			 }
		        			}
		    			}
		    		}	
		        }
		    }
		};
		memoryList.addMouseListener(mouseListener);
		return memoryList;
	}
	
	/**
	 * Panell amb la Memòria i la seua vista i en mostrar els canvis
	 * 
	 * @return JPanel	El panell amb la Memòria
	 * 
	 */
	private JPanel getMemoryPanel() {
		memoryPanel = new JPanel(new BorderLayout());
		memoryPanel.setBorder(new TitledBorder("Memory"));
		memoryPanel.add(getMemoryField(),BorderLayout.NORTH);

		JScrollPane jsp = new JScrollPane();
		jsp.getViewport().setView(getMemoryList());
		memoryPanel.add(jsp, BorderLayout.CENTER);
		return memoryPanel;
	}
	
	class MemoryRender extends JPanel implements ListCellRenderer {
		static final long serialVersionUID = 0;
		JTextField t = new JTextField(10);
		JTextField pos = new JTextField(6);
		Short memValue = null;
		Integer posValue = null;
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused) {
			Integer aux = (Integer)value;
			memValue = (short)(aux.intValue()& 0xffff);
			// Unlike the other renderers, the address here stays an unsigned int from 0 to 0xFFFF.
			// The lookups in memoryAccess and memoryChanges therefore only match addresses
			// recorded in that same range.
			posValue = (aux.intValue() >> 16) & 0xffff;
			
			t.setBackground(Color.white);
			if (mainWindow.memoryAccess.contains(posValue) && mainWindow.colourMemoryAccess.isSelected()) 
				t.setBackground(Color.YELLOW);
			// The change test runs after the access test, so an address that was both read and
			// written shows red.
			if (mainWindow.memoryChanges.contains(posValue) && mainWindow.colourMemoryChanges.isSelected()) 
				t.setBackground(Color.RED);
 
			this.setLayout(new BorderLayout());
			t.setText(String.format("0x%04X",memValue));
			t.setFont(valuesFont);
			t.setHorizontalAlignment(SwingConstants.RIGHT);
			t.setBorder(null);
			pos.setBorder(null);
			pos.setFont(valuesFont);
			pos.setText(String.format("0x%04X",posValue.shortValue()));
			pos.setBackground(Color.lightGray);
			pos.setHorizontalAlignment(SwingConstants.CENTER);
			this.add(pos,BorderLayout.WEST);
			this.add(t,BorderLayout.CENTER);

			return this;
		}
	}

	/*
	 * JList amb els registres renderitzada i amb les seues funcions (carregar, repintar)
	 */
	private JList registerList = null;
	private JPanel registerPanel = null;
	
	/**
	 * Carrega o actualitza els valors dels registres
	 */
	public void reloadRegisterValues() {
		registerList.setListData(processor.rb.getRegisterVector());
	}
	
	private JComponent getRegisterList() {
		registerList = new JList();
		registerList.setBorder(new LineBorder(Color.gray));
		registerList.setBackground(this.getBackground());
		registerList.setVisibleRowCount(16);
		registerList.setCellRenderer(new RegisterRender());
		MouseListener mouseListener = new MouseAdapter() {
		    public void mouseClicked(MouseEvent event) {
		        if (event.getClickCount() == 1) {
		    		int index = registerList.locationToIndex(event.getPoint());
		    		if (index>=0) {
		    			Integer aux = (Integer)registerList.getModel().getElementAt(index);
		    			if (aux!=null) { // Click a una posicio en blanc?
			    			short regValue = (short)(aux.intValue()& 0xffff);
			    			short posValue = (short)((aux.intValue() & 0xffff0000)>>16);
		        			boolean done = false;
		        			while (!done) {
		        				String s = (String)JOptionPane.showInputDialog(
		        						mainWindow
		        						, String.format("New value for Reg %d: ",posValue)
		        						,"Register Content"
		        						, JOptionPane.PLAIN_MESSAGE
		        						, null
		        						, null
		        						, String.format("0x%04X",regValue));
		        				if (s==null) {
		        					done=true;
		        				} else {
				            		try {
				 			        	// The typed value is cut to 16 bits, so "0x12345" stores
				 			        	// 0x2345.
				 			        	Short newValue = (short)(Integer.decode(s).intValue()  & 0xffff);
				 			        	mainWindow.processor.rb.setRegister(posValue,newValue);
				 			        	mainWindow.registerChanged();
				 			        	done=true;
				            		} catch (NumberFormatException ex) {
				     					mainWindow.error("Please enter a positive short value");
				     				}
		        				}
		        			}
			    				
		    			}
		    		}	
		        }
		    }
		};
		registerList.addMouseListener(mouseListener);
		return registerList;
	}

	private JPanel getRegisterPanel() {
		registerPanel = new JPanel(new BorderLayout());
		registerPanel.setBorder(new TitledBorder("Registers"));
		JTextField aux = new JTextField("");
		aux.setEditable(false);
		aux.setBorder(null);
		registerPanel.add(aux,BorderLayout.NORTH);
		registerPanel.add(getRegisterList(), BorderLayout.CENTER);
		return registerPanel;
	}
	
	class RegisterRender extends JPanel implements ListCellRenderer {
		static final long serialVersionUID = 0;
		JTextField t = new JTextField(10);
		JTextField pos = new JTextField(6);
		Short regValue = null;
		Short posValue = null;
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused) {
			Integer aux = (Integer)value;
			regValue = (short)(aux.intValue()& 0xffff);
			posValue = (short)((aux.intValue() & 0xffff0000)>>16);
			
			t.setBackground(Color.white);
			if (mainWindow.registerAccess.contains(posValue.intValue()) && mainWindow.colourRegisterAccess.isSelected()) 
				t.setBackground(Color.YELLOW);
			// The change test runs after the access test, so a register that was both read and
			// written shows red.
			if (mainWindow.registerChanges.contains(posValue.intValue()) && mainWindow.colourRegisterChanges.isSelected()) 
				t.setBackground(Color.RED);
			
			this.setBorder(new LineBorder(Color.LIGHT_GRAY,1,false));
			this.setLayout(new BorderLayout());
			t.setText(String.format("0x%04X",regValue));
			t.setFont(registerFont);
			t.setHorizontalAlignment(SwingConstants.RIGHT);
			t.setBorder(null);
			pos.setBorder(null);
			pos.setFont(registerFont);
			pos.setText(String.format("%d",posValue));
			pos.setBackground(Color.lightGray);
			pos.setHorizontalAlignment(SwingConstants.RIGHT);
			this.add(pos,BorderLayout.WEST);
			this.add(t,BorderLayout.CENTER);
			return this;
		}
	}
	
	
	 /*
	  * Panell amb el Programa (estil memòria) i el sistema per demanar-li una línia a partir 
	  * de la qual volem veure les instruccions. Al costat de cada direcció de memòria mostra
	  * la instrucció amb el format de programador.
	  * També permetrà editar una línia de programa a través d'un dialog.
	 */
	private JList programList = null;
	private JPanel programPanel = null;
	private JTextField programField = null;
	private int lastProgram = 0;
	
	/**
	 * Carrega el vector de instruccions format intel·ligible per una persona. Utilitza la classe 
	 * Instruction de l'emulador.
	 * 
	 * @param v	El vector amb la info de la memòria, modificada segons el valor de posició
	 * on comença a carregar les dades a la llista
	 * 
	 */
	private void setProgramListData(Vector<Integer> v) {
        Iterator<Integer> i = v.iterator();
        Vector<String> res = new Vector<String>();
		InstructionClass auxInstruction = null;
        while (i.hasNext()) {
        	Integer aux = i.next();
			short memValue = (short)(aux.intValue()& 0xffff);
			short posValue = (short)((aux.intValue() & 0xffff0000)>>16);

			auxInstruction =   new InstructionClass(memValue);
			// Format 4 instructions take two words, so the next element is consumed as the second
			// word rather than decoded on its own.
			if (auxInstruction.inst.getFormat() == 4) {
				// If the vector ends on the first word of a two-word instruction, that word gets
				// no row at all.
				if (i.hasNext()) {
					aux = i.next();
					memValue = (short)(aux.intValue()& 0xffff);
					auxInstruction.setByteCode2(memValue);
					// Each row is "0x" plus four hex digits, a space, then the assembly text. The
					// click handler and ProgramRender cut the address from characters 0 to 6 and
					// the text from 7 on, so this layout must not change. A short always prints as
					// four hex digits here, even from 0x8000 up.
					res.add(String.format("0x%04X %s",posValue,auxInstruction.getAssembly()));
					posValue++;
					// The second word of a two-word instruction gets its own row with an empty
					// text part, keeping one row per memory word. Clicking that row reaches the
					// empty-line branch and is refused.
					res.add(String.format("0x%04X ",posValue));
				} 
			} else {
				res.add(String.format("0x%04X %s",posValue,auxInstruction.getAssembly()));
			}
        }
		programList.setListData(res);
	}

	
	/**
	 * Carrega les instruccions de memòria a partir d'una direcció donada i amb el format de
	 * programador en acabar. És també invocat internament per a actualització per part de
	 * les modificacions en les memòria. La invocació és una possibilitat per CallBack.
	 * 
	 * @param mempos	Posició en memòria en la qual comença a carregar les dades a la llista
	 * 
	 */
	public void reloadProgramValues(int mempos, int n) {
		int aux = 0;
		// The list starts 13 words before the requested address so that address appears with
		// context above it. PC 0x0020 (32) starts the list at 0x0013 (19), and any address up to
		// 13 starts at 0.
		if (mempos > 13) aux = mempos - 13;
		setProgramListData(processor.mem.getMemoryVector(aux,n));
	}
	
	/**
	 * Carrega les instruccions de memòria des de l'inici
	 * 
	 */
	public void reloadProgramValues() {
		reloadProgramValues(0,60);
	}

	/**
	 * Carrega les instruccions de memòria segons el valor del PC. És la invocació que fa
	 * el processador, en canviar el PC. No fa cas al valor introduit per pantalla.
	 * 
	 * @param	PC direcció on es troba actualment el PC
	 * 
	 */
	public void reloadProgramValues(int PC) {
		// A short PC of 0x8000 or more arrives sign-extended, for example as -32768. Masking turns
		// it back into 32768 so the start offset stays positive.
		reloadProgramValues(PC & 0xffff,60);
	}
	
	/**
	 * Es priva de si segueix el PC o no quan s'indica una direcció al recarregar les instruccions
	 * de memòria.
	 * 
	 */
	private void changeProgramListValues() {
		try {
			// Unparsable text is ignored and the view stays where it was.
			lastProgram = Integer.decode(programField.getText());
			// Typing an address turns off PC following; otherwise the next PC change would move
			// the view away again.
			followPCMenuItem.setSelected(false);
			reloadProgramValues(lastProgram,60);
		} catch (NumberFormatException e) {
			;
		}
	}
	
	
	
	
	
	/**
	 * Billet en el panell del programa per a moure la llista de les instruccions de programa.
	 * 
	 * @return JComponent El billet en el panell del programa.
	 */
	private JComponent getProgramDirectionPanel() {
		//Billet per a moure la llista del programa.
		
		programField = new JTextField("0x0000",5);
		programField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	changeProgramListValues();
            }
        });
		return programField;
	}

	private JComponent getProgramList() {
		programList = new JList();
		programList.setCellRenderer(new ProgramRender());
		MouseListener mouseListener = new MouseAdapter() {
		    public void mouseClicked(MouseEvent event) {
		        if (event.getClickCount() == 1) {
		    		int index = programList.locationToIndex(event.getPoint());
		    		if (index>=0) {
		    			String aux= (String)programList.getModel().getElementAt(index);
		    			if (aux!=null) { // Click a una posicio en blanc?
		    				// This is the text after the seven-character "0xNNNN " prefix. An
		    				// empty remainder marks the second word of a two-word instruction,
		    				// which cannot be edited on its own.
		    				String line = aux.substring(7);
		    				if (line.length() > 0 ) {
			    				try {
			    					int auxPos = Integer.decode(aux.substring(0,6));
			    					InstructionClass auxInstruction = new InstructionClass(mainWindow.processor.mem.getWord(auxPos));
			    					if (auxInstruction.inst.getFormat() == 4) { // Si te dos paraules, carreguem les dues
										auxInstruction.setByteCode2(mainWindow.processor.mem.getWord(auxPos + 1));
			    					}
			    					EditorPane editor = new EditorPane(auxInstruction);
			    					Object[] options = { "OK", "Cancel" };
			    					int n = JOptionPane.showOptionDialog(mainWindow,editor,"Line editor"
			    							,JOptionPane.YES_NO_OPTION,JOptionPane.PLAIN_MESSAGE,null,options,options[0]);
			    					if (n == JOptionPane.OK_OPTION) {
			    						String auxInstrStr = editor.getStringInstr();
			    						if (auxInstrStr != null) {
			    							auxInstruction = new InstructionClass(editor.getStringInstr());
			    							mainWindow.processor.setInstruction(auxPos,auxInstruction);
			    							// Marks the program as edited so that closing the
			    							// window asks whether to save.
			    							mainWindow.programModified=true;
			    						}
			    					}
			    				} catch (NumberFormatException e) {
			    					;
			    				}
		        			} else {
		        				mainWindow.error("You cannot edit this memory position.");
		        			}
		    			}
		    		}	
		        }
		    }
		};
		programList.addMouseListener(mouseListener);
		return programList;
	}

	private JPanel getProgramPanel() {
		//Panell del programa amb la línia i el billet per a mostrar el programa. 
		programPanel = new JPanel(new BorderLayout());
		programPanel.setMinimumSize(new Dimension(190,20));
		programPanel.setPreferredSize(new Dimension(190,20));
		programPanel.setBorder(new TitledBorder("Program"));
		JScrollPane jsp = new JScrollPane();
		jsp.getViewport().setView(getProgramList());
		programPanel.add(jsp, BorderLayout.CENTER);
		programPanel.add(getProgramDirectionPanel(),BorderLayout.NORTH);
		return programPanel;
	}
	
	class ProgramRender extends JPanel implements ListCellRenderer {
		static final long serialVersionUID = 0;
		JTextField t = new JTextField(); 
		JTextField pos = new JTextField(6);
		
		/** This is the only method defined by ListCellRenderer.
		  * The panel is reconfigured each time we're called; the PC line is
		  * shown in cyan and the previous PC line in yellow.
		  */
		public Component getListCellRendererComponent(JList list,
				Object value,            // value to display
				int index,               // cell index
				boolean iss,  // is the cell selected
				boolean chf)  // the list and the cell have the focus
		{
			String aux= (String)value;
			short auxPos = 0;
			short auxPC = mainWindow.processor.cu.getPC();
			short auxPrevPC = mainWindow.processor.cu.getPrevPC();
			try {
				// Both sides are compared as shorts, so the row for 0x8000 (decoded then narrowed
				// to -32768) matches a PC of -32768.
				auxPos = Integer.decode(aux.substring(0,6)).shortValue();
			} catch (NumberFormatException e) {
				;
			}
			this.setLayout(new BorderLayout());
			t.setText(aux.substring(7));
			t.setFont(valuesFont);
			t.setHorizontalAlignment(SwingConstants.RIGHT);
			t.setBorder(null);
			if (auxPos == auxPC) 
				t.setBackground(Color.cyan);
			else if (auxPos == auxPrevPC)
				t.setBackground(Color.yellow);
			else
				t.setBackground(Color.white);
			pos.setBorder(null);
			pos.setFont(valuesFont);
			pos.setText(aux.substring(0,6));
			pos.setBackground(Color.lightGray);
			pos.setHorizontalAlignment(SwingConstants.CENTER);
			this.add(pos,BorderLayout.WEST);
			this.add(t,BorderLayout.CENTER);
			return this;
		}
	}
	
    /**
     * These sets hold register indices or memory addresses touched since the last load, reset or
     * step. The callbacks below fill them, and the renderers read them for the yellow (access) and
     * red (change) backgrounds.
     */
    Set<Integer> registerChanges = new HashSet<Integer>();
    Set<Integer> memoryChanges = new HashSet<Integer>();
    Set<Integer> registerAccess = new HashSet<Integer>();
    Set<Integer> memoryAccess = new HashSet<Integer>();
    private AtomicBoolean allChangedQueued = new AtomicBoolean();
	// CALLBACKS //
	/*
	 * Repaint ALL Registers
	 */
	@Override
	public void registerChanged() {
		if (!silentRun)  reloadRegisterValues();
	}

	/*
	 * Record a change in one specific register (reloads the stack if it is the SP)
	 */
	@Override
	public void registerChanged(int n) {
		// The index is recorded even during a silent run. After the stop, the highlights therefore
		// cover everything touched since the sets were last cleared.
		registerChanges.add(n);
		// On the processor's thread the stack is reloaded by allChanged at the end of the step.
		if (n==15 && !silentRun && SwingUtilities.isEventDispatchThread()) reloadStackValues();
	}

	/*
	 * Record an access to one specific register
	 */
	@Override
	public void registerAccessed(int n) {
		registerAccess.add(n);
	}


	/*
	 * Repaint ALL Memory (stack and program panels too)
	 */
	@Override
	public void memoryChanged() {
		// The net device's thread calls this too; Swing is only changed on the event thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					memoryChanged();
				}
			});
			return;
		}
		if (!silentRun) {
			reloadMemoryValues();
			reloadStackValues();
			reloadProgramValues(lastProgram);
		}
		// The pad is refreshed outside the silentRun check, so its display keeps following memory
		// during S-RUN.
		if (pad != null) {
			pad.reloadMemDisplayValue();
		}
	}

	/*
	 * Record a change in one specific memory address 
	 */
	@Override
	public void memoryChanged(int address) {
		memoryChanges.add(address);
	}

	/*
	 * Record an access to one specific memory address 
	 */
	@Override
	public void memoryAccessed(int address) {
		memoryAccess.add(address);
	}

	
	/**
	 * Repaints registers, memory, stack, program, PC and flags in one go. procStopped relies on
	 * this to catch up after a silent run. Called from the processor's thread, it runs later on the
	 * event thread, the only one that changes Swing; one such call waits there at a time, and shows
	 * the state it finds.
	 */
	@Override
	public void allChanged() {
		if (!SwingUtilities.isEventDispatchThread()) {
			if (allChangedQueued.compareAndSet(false,true)) SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					allChangedQueued.set(false);
					allChanged();
				}
			});
			return;
		}
		registerChanged();
		memoryChanged();
		PCChanged();
		PSRChanged();
	}

	
	/*
	 * Repaint ProgramCounter 
	 */
	@Override
	public void PCChanged() {
		if (!silentRun) {
			short pc = processor.cu.getPC();
			if (followPCMenuItem.isSelected()) {
				reloadProgramValues(pc);
				lastProgram = pc;
			} else {
				reloadProgramValues(lastProgram);
			}
			if (PCField!=null)	PCField.setText(String.format("0x%04X",pc));
		}
	}

	/*
	 * Repaint Processor Status Register (Processor Flags)
	 */
	@Override
	public void PSRChanged() {
		if (!silentRun) {
			if (NField!=null) {
				if (processor.psr.getNChanged()) NField.setBackground(Color.YELLOW);
				else NField.setBackground(this.getBackground());
				NField.setText(String.valueOf(processor.psr.getN()));
			}
			if (ZField!=null) {
				if (processor.psr.getZChanged()) ZField.setBackground(Color.YELLOW);
				else ZField.setBackground(this.getBackground());
				ZField.setText(String.valueOf(processor.psr.getZ()));
			}
			if (CField!=null) {
				if (processor.psr.getCChanged()) CField.setBackground(Color.YELLOW);
				else CField.setBackground(this.getBackground());
				CField.setText(String.valueOf(processor.psr.getC()));
			}
			if (VField!=null) {
				if (processor.psr.getVChanged()) VField.setBackground(Color.YELLOW);
				else VField.setBackground(this.getBackground());
				VField.setText(String.valueOf(processor.psr.getV()));
			}
		}
		// The interrupt mask fields are refreshed even in a silent run; only the N, Z, C and V
		// fields wait for the stop.
		if (EIField!=null) {
			if (processor.psr.getEIChanged()) EIField.setBackground(Color.YELLOW);
			else EIField.setBackground(this.getBackground());
			EIField.setText(String.valueOf(processor.psr.getEI()));
		}
		if (TMField!=null) {
			if (processor.psr.getTIMChanged()) TMField.setBackground(Color.YELLOW);
			else TMField.setBackground(this.getBackground());
			TMField.setText(String.valueOf(processor.psr.getTIM()));
		}
		if (HMField!=null) {
			if (processor.psr.getHIMChanged()) HMField.setBackground(Color.YELLOW);
			else HMField.setBackground(this.getBackground());
			HMField.setText(String.valueOf(processor.psr.getHIM()));
		}
		if (LMField!=null) {
			if (processor.psr.getLIMChanged()) LMField.setBackground(Color.YELLOW);
			else LMField.setBackground(this.getBackground());
			LMField.setText(String.valueOf(processor.psr.getLIM()));
		}
	}

	@Override
	public void error(String s) {
		JOptionPane.showMessageDialog(this, s, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * silentRun has to be cleared before allChanged. Every repaint inside it checks the flag and
	 * would otherwise be skipped after an S-RUN. It runs on the event thread, as allChanged does.
	 */
	@Override
	public void procStopped() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					procStopped();
				}
			});
			return;
		}
		silentRun = false; // Per molt largs que siguen els programes, ja s'ha parat l'execució
						   // i cal carregar els valors actuals
		allChanged();
	}

	@Override
	public void padClosed() {
		// Called when the pad window closes on its own, so the View menu checkbox is unticked to
		// match.
		padVisible=false;
		padMenuItem.setSelected(padVisible);		
	}

	/**
	 * Amaga o mostra el Pad si fa falta.
	 * 
	 */
	public void togglePadView() {
		// The flag flips even with no pad, and the menu item is set from it afterwards so the two
		// stay in step.
		padVisible =! padVisible;
		if (pad!=null) {
			pad.setVisible(padVisible);
		} else {
			mainWindow.error("External Pad not found");
		}
		padMenuItem.setSelected(padVisible);		
	}
	
	@Override
	public void padMoved() {
	}

	
    @Override
	public void raiseInterruptLine(int line) {
    	Messages.info(String.format("GUI: Interrupt Line %d called\n",line));
        // Lines 1, 2 and 3 drive the first, second and third fields of the Interrupt Calls panel;
        // any other line is only logged.
        switch (line) {
	        case 1: if (TField!=null) {
				        TField.setBackground(Color.RED);
				        TField.setText("1");
				    } //timer
					break;
	        case 2: if (HField!=null) {
				        HField.setBackground(Color.RED);
					    HField.setText("1");
					} //HI
					break;
	        case 3: if (LField!=null) {
				        LField.setBackground(Color.RED);
				        LField.setText("1");
				    } //LI
					break;
		}
	}

	@Override
	public void lowerInterruptLine(int line) {
    	Messages.info(String.format("GUI: Interrupt Line %d lowered\n",line));
        // Lowering a line restores the window background and "0"; unknown lines are only logged.
        switch (line) {
	        case 1: if (TField!=null) {
	        			TField.setBackground(this.getBackground());
	        			TField.setText("0");
	        		} //timer
					break;
	        case 2: if (HField!=null) {
						HField.setBackground(this.getBackground());
						HField.setText("0");
					} //HI
					break;
	        case 3: if (LField!=null) {
						LField.setBackground(this.getBackground());
						LField.setText("0");
					} //LI
					break;
		}
	}

}
