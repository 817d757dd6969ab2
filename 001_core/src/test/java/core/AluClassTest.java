/*
 * Checks the ALU's results and N, Z, C, V flags through small programs that SimulatorFixture.run
 * assembles into a fresh ProcessorClass and steps to STOP. Each test makes several runs, and the
 * flags checked are the ones left by the last flag-setting instruction before STOP.
 */
package core;

import static gui.SimulatorFixture.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The ALU's results and flags, through programs run to STOP.
 */
public class AluClassTest {

	/**
	 * Flags are compared as the ints 0 or 1, and the message names the flag that differs.
	 */
	private static void assertFlags(ProcessorClass p, int n, int z, int c, int v) {
		assertEquals("N", n, p.psr.getN());
		assertEquals("Z", z, p.psr.getZ());
		assertEquals("C", c, p.psr.getC());
		assertEquals("V", v, p.psr.getV());
	}

	@Test
	public void additionSetsCarryAndOverflowAndAdcAddsTheCarry() throws Exception {
		// 0x7FFF + 1 = 0x8000 stays within 0xFFFF, so C is 0, but two positive operands give a
		// negative result, so V and N are 1.
		ProcessorClass p = run("LDR R1, 0x7FFF", "ADD R1, 0x0001", "STOP");
		assertEquals((short) 0x8000, p.rb.getRegister(1));
		assertFlags(p, 1, 0, 0, 1);

		// 0xFFFF + 1 = 0x10000 sets C and truncates to 0, so Z is 1; (a^res)&(b^res) is 0x10001,
		// whose bit 15 is clear, so V is 0.
		p = run("LDR R1, 0xFFFF", "LDR R2, 0x0001", "ADD R1, R2", "STOP");
		assertEquals(0, p.rb.getRegister(1));
		assertFlags(p, 0, 1, 1, 0);

		p = run("LDR R1, 0xFFFF", "INC R1", "LDR R4, 0x0005", "ADC R4, 0x0000", "STOP");
		// 5 + 0 + C gives 6 only if INC left C at 1 when it wrapped 0xFFFF to 0; the ADC itself
		// carries nothing out.
		assertEquals(6, p.rb.getRegister(4));
		assertFlags(p, 0, 0, 0, 0);
	}

	@Test
	public void subtractionSetsCarryWhenNoBorrow() throws Exception {
		// CMP writes no register; 3 - 5 borrows, so JCC is taken.
		ProcessorClass p = run("LDR R2, 0x0003", "CMP R2, 0x0005", "JCC 0x0007", "STOP", "LDR R7, 0x0001", "STOP");
		// Words: LDR 0-1, CMP 2-3, JCC 4-5, STOP 6, LDR R7 7, so the taken jump skips the first
		// STOP; the flags are still CMP's (0xFFFE is negative), so LDR leaves them alone.
		assertEquals(3, p.rb.getRegister(2));
		assertEquals(1, p.rb.getRegister(7));
		assertFlags(p, 1, 0, 0, 0);

		p = run("LDR R1, 0x8000", "SUB R1, 0x0001", "STOP");
		// 0x8000 - 1 = 0x7FFF with no borrow, so C is 1; the operands' signs differ and the result
		// has b's sign, so V is 1.
		assertEquals(0x7FFF, p.rb.getRegister(1));
		assertFlags(p, 0, 0, 1, 1);

		// After a borrow SBC takes one more; without one it does not.
		p = run("LDR R1, 0x0005", "CMP R1, 0x0006", "SBC R1, 0x0001", "LDR R2, 0x0005", "SBC R2, 0x0001", "STOP");
		// R1: 5 - 1 - (1 - 0) = 3 after CMP 5, 6 borrowed; R2: 5 - 1 - (1 - 1) = 4 after the first
		// SBC left C at 1.
		assertEquals(3, p.rb.getRegister(1));
		assertEquals(4, p.rb.getRegister(2));
		assertFlags(p, 0, 0, 1, 0);

		// -1 < 1 signed (LT), though 0xFFFF > 1 unsigned (HI).
		p = run("LDR R1, 0xFFFF", "CMP R1, 0x0001", "JLT 0x0008", "STOP", "NOP", "JHI 0x000B", "STOP", "LDR R7, 0x0001", "STOP");
		// CMP 0xFFFF, 1 gives 0xFFFE with N 1, V 0 (so LT) and C 1, Z 0 (so HI); JLT at 4 skips to
		// JHI at 8, which skips to LDR at 0xB.
		assertEquals(1, p.rb.getRegister(7));
	}

	@Test
	public void countDownLoopEnds() throws Exception {
		// The loop body runs three times; the last DEC takes 1 to 0 without a borrow, leaving Z
		// and C at 1.
		ProcessorClass p = run("LDR R1, 0x0003", "INC R2", "DEC R1", "JNE 0x0002", "STOP");
		assertEquals(0, p.rb.getRegister(1));
		assertEquals(3, p.rb.getRegister(2));
		assertFlags(p, 0, 1, 1, 0);
	}

	@Test
	public void logicOperationsKeepCarryAndOverflow() throws Exception {
		ProcessorClass p = run("LDR R1, 0x8000", "ADD R1, R1",
				"LDR R2, 0x0F0F", "AND R2, 0x00FF",
				"LDR R3, 0x0F0F", "OR R3, 0x00F0",
				"LDR R4, 0x0F0F", "XOR R4, 0x00FF",
				"LDR R5, 0x0F0F", "BIC R5, 0x000F",
				"MVN R6, R5", "STOP");
		assertEquals(0x000F, p.rb.getRegister(2));
		assertEquals(0x0FFF, p.rb.getRegister(3));
		assertEquals(0x0FF0, p.rb.getRegister(4));
		assertEquals(0x0F00, p.rb.getRegister(5));
		assertEquals((short) 0xF0FF, p.rb.getRegister(6));
		// C and V stay as the first ADD (0x8000 + 0x8000) set them, because the logic cases set
		// only N and Z; N comes from MVN's 0xF0FF.
		assertFlags(p, 1, 0, 1, 1);
	}

	@Test
	public void shiftsPutTheLastBitOutInCarry() throws Exception {
		// 0x8001 << 1 is 0x10002: bit 16 goes to C and the word kept is 0x0002.
		ProcessorClass p = run("LDR R1, 0x8001", "SHL R1, 0x1", "STOP");
		assertEquals(0x0002, p.rb.getRegister(1));
		assertFlags(p, 0, 0, 1, 0);

		// C is bit 1 of 0x8002, the last bit shifted out, which is 1.
		p = run("LDR R1, 0x8002", "SHR R1, 0x2", "STOP");
		assertEquals(0x2000, p.rb.getRegister(1));
		assertFlags(p, 0, 0, 1, 0);

		// SHR moves bit 0 out (C 1, value 1); SHL by 15 gives 0x8000 with bit 16 clear, so C ends
		// 0.
		p = run("LDR R1, 0x0003", "SHR R1, 0x1", "SHL R1, 0xF", "STOP");
		assertEquals((short) 0x8000, p.rb.getRegister(1));
		assertFlags(p, 1, 0, 0, 0);

		// A shift by 0 leaves C as it was.
		p = run("LDR R1, 0xFFFF", "INC R1", "SHL R1, 0x0", "STOP");
		// INC's wrap sets C and Z, and the zero-count shift skips setting C.
		assertFlags(p, 0, 1, 1, 0);
	}
}
