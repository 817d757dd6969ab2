/*
 * Steps a bare ProcessorClass by hand to check interrupt masking and EI, SWI through vector 8, and
 * nested calls on the stack. It also checks that each instruction form reads back as the same text
 * after going to byte code and back, and that malformed lines set error.
 */
package core;

import static gui.SimulatorFixture.file;
import static gui.SimulatorFixture.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that loading, stepping and interrupts rest on.
 */
public class ProcessorClassTest {

	@Test
	public void maskedLineIsDroppedAndUnmaskedOneWaitsForEi() throws Exception {
		ProcessorClass p = new ProcessorClass();
		p.loadFile(file("JAL 0x0010", "JAL 0x0030",
				"ORG 0x0010", "MI 1", "NOP", "UMI 1", "NOP", "EI", "NOP", "STOP",
				"ORG 0x0030", "INC R7", "IRET"));
		p.step();
		p.step();
		p.raiseInterruptLine(1);
		p.step();
		p.step();
		p.raiseInterruptLine(1);
		p.step();
		// The unmasked line is still not taken at 0x0014, the EI, since interrupts are not yet
		// enabled.
		assertEquals(0x0014, p.cu.getPC());
		p.step();
		p.step();
		assertEquals(0x0002, p.cu.getPC());
		for (int i = 0; i < 20 && !p.cu.STOP; i++) p.step();
		assertTrue(p.cu.STOP);
		// The handler ran once and IRET led on to STOP.
		assertEquals(1, p.rb.getRegister(7));
	}

	@Test
	public void swiCallsVectorEightAndStackKeepsCallsNested() throws Exception {
		ProcessorClass p = run("JAL 0x0010", "ORG 0x0008", "JAL 0x0030",
				"ORG 0x0010", "LDR R1, 0x00AB", "PUSH R1", "SWI", "POP R2", "STOP",
				"ORG 0x0030", "CAL 0x0040", "IRET",
				"ORG 0x0040", "INC R7", "RET");
		// R2 gets 0xAB back only if SWI's and CAL's pushes were undone by RET and IRET in order,
		// and SP returns to its start value.
		assertEquals(0x00AB, p.rb.getRegister(2));
		assertEquals(1, p.rb.getRegister(7));
		assertEquals((short) 0xFFCF, p.rb.getSP());
	}

	@Test
	public void assemblyReadsBackAsTheSameInstruction() {
		String[] lines = { "MOV R1, R2", "MOV R1, [R2]", "MOV [R1], R2", "MOV R1, 0x0010", "MOV 0x0010, R1",
				"MVN R1, R2", "LDR R1, 0xFFFF", "SPB R1, R2", "MLB R1, R2", "MHB R1, R2", "SBC R1, 0x0004",
				"DEC R3", "SHL R1, 0xF", "BIC R1, R2", "JGE 0x0100", "CLS [R4]", "RET", "PUSHSR", "POPSR",
				"UMI 3", "IRET", "SWI", "EI", "DI", "NOP", "STOP" };
		for (String line : lines) {
			InstructionClass i = new InstructionClass(line);
			// The decoder sees only the first word; the second word, used by two-word forms, is
			// set apart as the program panel holds it.
			InstructionClass decoded = new InstructionClass(i.getByteCode());
			decoded.setByteCode2(i.getByteCode2());
			assertEquals(line, decoded.getAssembly());
		}
		String[] bad = { "SHL R1, 0x10", "MI 4", "ADD R1, xyz", "LDR 0x10, R1", "JXX 0x0010", "FOO" };
		// Shift count too large, mask out of range, non-hex operand, immediate as LDR target,
		// unknown condition and unknown mnemonic must all set error.
		for (String line : bad) assertTrue(line, new InstructionClass(line).error);
	}
}
