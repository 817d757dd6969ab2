/*
 * Builds an EditorPane from an instruction decoded out of its byte code, as the program panel
 * holds it, and checks the line that getStringInstr writes back. The combo boxes are found in the
 * order they were added, instruction first and condition second.
 */
package gui;

import static gui.SimulatorFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import core.InstructionClass;
import core.InstructionClass.ConditionalCodes;
import core.InstructionClass.GuiEditorInstruction;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Test;

public class EditorPaneTest {

	/**
	 * Decoding first means the fields are filled from the decoded instruction's getAssembly.
	 */
	private EditorPane editor(String line) {
		InstructionClass i = new InstructionClass(line);
		InstructionClass decoded = new InstructionClass(i.getByteCode());
		decoded.setByteCode2(i.getByteCode2());
		return new EditorPane(decoded);
	}

	@Test
	public void showsAndWritesBackEachOperandShape() {
		String[] lines = { "RET", "INC R1", "LDR R1, 0x0010", "SHR R2, 0x3", "MVN R1, R2", "ADD R1, R2",
				"ADD R1, 0x0004", "JEQ 0x0010", "JNE [R3]", "CAL 0x0020", "MOV R1, [R2]", "MOV 0x0100, R2", "MI 2" };
		// These cover no operand, one register, a register with an immediate, two registers,
		// conditional jumps and calls with an address or [register], both memory directions, and a
		// mask number.
		for (String line : lines) assertEquals(line, editor(line).getStringInstr());
	}

	@Test
	public void changedInstructionUsesOnlyItsOperands() {
		EditorPane e = editor("ADD R1, R2");
		List<JComboBox> boxes = find(e, JComboBox.class);
		// INC disables the second field, so R2 is dropped; STOP uses neither field although both
		// keep their text.
		boxes.get(0).setSelectedItem(GuiEditorInstruction.INC);
		assertEquals("INC R1", e.getStringInstr());
		boxes.get(0).setSelectedItem(GuiEditorInstruction.STOP);
		assertEquals("STOP", e.getStringInstr());

		e = editor("JNE [R3]");
		boxes = find(e, JComboBox.class);
		// The condition is appended to the name, and it survives the switch from J to C along with
		// the operand.
		boxes.get(1).setSelectedItem(ConditionalCodes.GT);
		assertEquals("JGT [R3]", e.getStringInstr());
		boxes.get(0).setSelectedItem(GuiEditorInstruction.C);
		assertEquals("CGT [R3]", e.getStringInstr());
	}

	@Test
	public void refusesALineThatDoesNotParse() {
		EditorPane e = editor("ADD R1, R2");
		List<JTextField> ops = find(e, JTextField.class);
		// An emptied second operand leaves "ADD R1", which does not parse, so null comes back.
		ops.get(1).setText("");
		assertNull(e.getStringInstr());
		ops.get(1).setText("zz");
		assertNull(e.getStringInstr());

		e = editor("MI 2");
		find(e, JTextField.class).get(0).setText("4");
		assertNull(e.getStringInstr());
	}
}
