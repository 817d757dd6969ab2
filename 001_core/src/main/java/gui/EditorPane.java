package gui;

import core.InstructionClass;
import core.InstructionClass.ConditionalCodes;
import core.InstructionClass.GuiEditorInstruction;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * The "Line editor" of the program panel: the instruction, its condition (J and C only) and up to
 * two operands. Which operands take part follows the instruction's editor code (getCod()).
 */
public class EditorPane extends JPanel{
	private static final long serialVersionUID = 1L;
	private JComboBox<GuiEditorInstruction> instrBox=null;
	private JComboBox<ConditionalCodes> condBox=null;
	private JTextField op1Field=null;
	private JTextField op2Field=null;
	
	public EditorPane(InstructionClass instruction){
		super();
		init(instruction);
	}
	
	private void init(InstructionClass instruction){
		instrBox=new JComboBox<GuiEditorInstruction>(GuiEditorInstruction.values());
		instrBox.setSelectedItem(instruction.inst.getGuiInstruction());
		instrBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	enableFields();
            }
        });
		
		condBox=new JComboBox<ConditionalCodes>(ConditionalCodes.values());
		if (instruction.cond!=null) condBox.setSelectedItem(instruction.cond);
		
		// The operands as getAssembly writes them after the mnemonic: "ADD R1, 0x0004" gives R1
		// and 0x0004.
		String[] toks=instruction.getAssembly().split(" ",2);
		String[] ops=toks.length>1 ? toks[1].split(", ") : new String[0];
		op1Field=new JTextField(ops.length>0 ? ops[0] : "",10);
		op2Field=new JTextField(ops.length>1 ? ops[1] : "",10);
		
		setBorder(new EmptyBorder(10,0,10,0));
		setLayout(new GridLayout(4,1,0,10));
		this.add(getRowPane("Instruction: ",instrBox));
		this.add(getRowPane("Condition: ",condBox));
		this.add(getRowPane("Operand 1: ",op1Field));
		this.add(getRowPane("Operand 2: ",op2Field));
		enableFields();
	}
	
	private JPanel getRowPane(String text,JComponent c){
		JPanel jp=new JPanel();
		jp.setLayout(new BorderLayout());
		
		JLabel l=new JLabel(text);
		l.setHorizontalAlignment(SwingConstants.RIGHT);
		jp.add(l,BorderLayout.CENTER);
		jp.add(c,BorderLayout.EAST);
		
		return jp;
	}
	
	/**
	 * Codes: 0 no operand; 1 a register, 5 an address or [register] after the condition, 7 a mask
	 * number; 2, 3, 4 and 6 two operands.
	 */
	private int getOperandCount(int cod){
		switch(cod){
		case 0:
			return 0;
		case 1:
		case 5:
		case 7:
			return 1;
		default:
			return 2;
		}
	}
	
	private void enableFields(){
		int cod=((GuiEditorInstruction)instrBox.getSelectedItem()).getCod();
		condBox.setEnabled(cod==5);
		op1Field.setEnabled(getOperandCount(cod)>0);
		op2Field.setEnabled(getOperandCount(cod)>1);
	}
	
	/**
	 * The line as InstructionClass(String) parses it, e.g. "JNE [R3]" or "MOV 0x0100, R2"; null
	 * when that line does not parse.
	 */
	public String getStringInstr(){
		GuiEditorInstruction instr=(GuiEditorInstruction)instrBox.getSelectedItem();
		String line=instr.name();
		if (instr.getCod()==5) line+=condBox.getSelectedItem();
		
		JTextField[] fields={op1Field,op2Field};
		String ops="";
		for (int i=0;i<getOperandCount(instr.getCod());i++){
			String op=fields[i].getText().trim();
			if (op.length()>0) ops+=(ops.length()>0 ? ", " : "")+op;
		}
		if (ops.length()>0) line+=" "+ops;
		
		if (new InstructionClass(line).error) return null;
		return line;
	}
}
