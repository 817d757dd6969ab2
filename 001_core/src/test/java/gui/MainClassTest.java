/*
 * Starts the full simulator once and drives it as a user does: it loads programs, clicks STEP, RUN
 * and RESET, fills in dialogs, presses pad keys and talks to the net device over loopback UDP. It
 * then checks processor state and the text the panels show. The window, pad and processor are
 * static and shared by every test, so each test starts after a hard reset and closes any dialog it
 * opens. Swing state is read through read and changed through edt so that both happen on the event
 * thread.
 */
package gui;

import static gui.SimulatorFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.InstructionClass;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user's jobs on the simulator, started as MainClass starts it.
 */
public class MainClassTest {
	/** The README's example program. */
	static final String[] EXAMPLE = {
		"# Counts R1 from 1 to 5; a subroutine shows each value as a digit",
		"ORG 0x0000",
		"LDR R1, 0x0000      # 0x0000: the counter",
		"LDR R2, 0xFFF1      # 0x0002: first display word of the pad",
		"LDR R3, 0x0030      # 0x0004: the character '0'",
		"INC R1              # 0x0006: loop",
		"CAL 0x0020          # 0x0007: call the subroutine",
		"CMP R1, 0x0005      # 0x0009",
		"JNE 0x0006          # 0x000B: again until R1 is 5",
		"STOP                # 0x000D",
		"ORG 0x0020",
		"MOV R4, R3          # 0x0020: R4 = '0'",
		"ADD R4, R1          # 0x0021: R4 = '0' + R1",
		"MOV [R2], R4        # 0x0022: show it on the pad",
		"RET                 # 0x0023",
	};

	@BeforeClass
	public static void startSimulator() {
		// start returns at once when a window already exists, so one simulator serves every test
		// class.
		start();
	}

	@Before
	public void clear() {
		// Memory and registers start empty for each test; tests that need a program load their
		// own.
		edt(processor::hardReset);
	}

	private short reg(int n) {
		return processor.rb.getRegister(n);
	}

	private void click(String text) {
		// Searches only the main window; pad keys go through SimulatorFixture.click(pad, ...).
		SimulatorFixture.click(window, text);
	}

	@Test
	public void startShowsWindowWithPadDockedAndDevicesJoined() {
		assertEquals("SEP16 Simulator", window.getTitle());
		assertEquals("SEP16 Pad", pad.getTitle());
		assertTrue(pad.isShowing());
		// The pad sits flush against the main window's right edge.
		assertEquals(window.getX() + window.getWidth(), pad.getX());
		// SP starts at 0xFFCF, just below the net device's block at 0xFFD0.
		assertEquals((short) 0xFFCF, processor.rb.getSP());
		assertEquals(0xFFF0, pad.getBaseAddress());
		assertEquals(3, pad.getInterruptLine());
		assertEquals(0xFFE0, processor.timer.getBaseAddress());
		assertEquals(1, processor.timer.getInterruptLine());
		assertEquals(0xFFD0, processor.netDevice.getBaseAddress());
		assertEquals(2, processor.netDevice.getInterruptLine());
	}

	@Test
	public void exampleLoadsAndStepsToStop() throws Exception {
		load(EXAMPLE);
		stepToStop();
		assertEquals(5, reg(1));
		// The last call writes '0' + 5 to 0xFFF1, which the pad shows in its second field as "5".
		assertEquals('5', processor.mem.getWord(0xFFF1));
		assertEquals("5", read(() -> find(pad, JTextField.class).get(1).getText()));
		assertEquals((short) 0xFFCF, processor.rb.getSP());
		// STOP is at 0x000D and the PC field shows 0x000E after it.
		assertEquals("0x000E", read(() -> fields(window, "PC").get(0).getText()));
	}

	/** Counts the repaints that a thread other than the event thread asks for. */
	static class OffEventThreadRepaints extends RepaintManager {
		/**
		 * Incremented from whatever thread asks for a repaint, so it is atomic.
		 */
		final AtomicInteger count = new AtomicInteger();

		@Override
		public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
			if (!SwingUtilities.isEventDispatchThread()) count.incrementAndGet();
			super.addDirtyRegion(c, x, y, w, h);
		}
	}

	@Test
	public void runAndSilentRunGoToStopAndStopHaltsALoop() throws Exception {
		load(EXAMPLE);
		OffEventThreadRepaints repaints = new OffEventThreadRepaints();
		// Installed before RUN so that any repaint asked for from the run thread is counted.
		RepaintManager.setCurrentManager(repaints);
		click("RUN");
		waitFor("RUN reached STOP", () -> processor.cu.getPC() == 0x000E);
		assertEquals(5, reg(1));
		Thread.sleep(100); // the run thread leaves its loop after STOP
		click("RESET");
		click("S-RUN");
		waitFor("S-RUN reached STOP", () -> processor.cu.getPC() == 0x000E);
		// S-RUN may repaint later than PC changes, so the PC field is waited for on its own.
		waitFor("panels repainted after S-RUN", () -> read(() -> fields(window, "PC").get(0).getText()).equals("0x000E"));
		assertEquals(5, reg(1));

		// INC at 0 and JAL 0x0000 at 1-2 loop forever, so only the STOP button ends the run.
		load("INC R1", "JAL 0x0000");
		click("RUN");
		waitFor("loop running", () -> reg(1) > 3);
		click("STOP");
		Thread.sleep(100);
		short count = reg(1);
		Thread.sleep(200);
		// R1 unchanged over 200 ms shows that the run thread no longer steps.
		assertEquals(count, reg(1));
		// The default manager is back before the count is checked.
		RepaintManager.setCurrentManager(null);
		assertEquals("repaints asked for off the event thread", 0, repaints.count.get());
	}

	@Test
	public void savedProgramLoadsBack() throws Exception {
		load(EXAMPLE);
		// 0x24 words cover 0x0000 through RET at 0x0023, the zero gap included.
		short[] words = new short[0x24];
		for (int i = 0; i < words.length; i++) words[i] = processor.mem.getWord(i);
		File f = File.createTempFile("saved", ".s16");
		f.deleteOnExit();
		processor.saveFile(f);
		// openFiles reads /proc/self/fd, so the saved file must not be among the open descriptors
		// once saveFile returns.
		assertFalse("saved file left open", openFiles().contains(f.getCanonicalPath()));
		String text = new String(Files.readAllBytes(f.toPath()));
		assertTrue(text, text.startsWith("ORG 0x0000\nLDR R1, 0x0000\n"));
		// Comments are not saved, and the jump from STOP at 0x000D to 0x0020 is written as a new
		// ORG.
		assertTrue(text, text.contains("STOP\nORG 0x0020\nMOV R4, R3\n"));

		// A file that cannot be written is reported, not taken as saved.
		SwingUtilities.invokeLater(() -> processor.saveFile(new File(f.getParent(), "missing/saved.s16")));
		JDialog d = dialog("Error");
		assertTrue(message(d).toString().startsWith("Cannot write the file"));
		press(d, "OK");

		edt(() -> {
			processor.hardReset();
			processor.loadFile(f);
		});
		// Every word, the zero gap included, comes back as it was saved.
		for (int i = 0; i < words.length; i++) assertEquals("word " + i, words[i], processor.mem.getWord(i));
	}

	@Test
	public void programAbove0x8000IsSavedAndKeptByReset() throws Exception {
		// JAL at 0-1; at 0x8000 LDR 0x8000-1, INC 0x8002, STOP 0x8003.
		load("ORG 0x0000", "JAL 0x8000", "ORG 0x8000", "LDR R1, 0x0007", "INC R1", "STOP");
		click("STEP"); // the program panel follows PC, from 13 words above it
		// After one STEP, PC is 0x8000; the first row is 13 words above it, so row 15 is 0x8002,
		// the INC.
		SwingUtilities.invokeLater(() -> clickRow(programList(), 13 + 2));
		JDialog d = dialog("Line editor");
		edt(() -> find(d.getContentPane(), JComboBox.class).get(0).setSelectedItem(InstructionClass.GuiEditorInstruction.DEC));
		press(d, "OK");
		File f = File.createTempFile("saved", ".s16");
		f.deleteOnExit();
		edt(() -> processor.saveFile(f));
		// The saved text keeps both ORG blocks and shows DEC where INC was.
		assertEquals("ORG 0x0000\nJAL 0x8000\nORG 0x8000\nLDR R1, 0x0007\nDEC R1\nSTOP\n", new String(Files.readAllBytes(f.toPath())));
		edt(() -> {
			processor.hardReset();
			processor.loadFile(f);
		});
		click("RESET");
		stepToStop();
		// 7 - 1 = 6 proves that the DEC was saved and loaded, and RESET sent PC back to 0.
		assertEquals(6, reg(1));
		// DEC replaced the one-word INC in place, so STOP is still at 0x8003.
		assertEquals(new InstructionClass("STOP").getByteCode(), processor.mem.getWord(0x8003));
	}

	@Test
	public void resetKeepsTheProgramAndHardResetClearsAll() throws Exception {
		load(EXAMPLE);
		stepToStop();
		short first = processor.mem.getWord(0);
		click("RESET");
		assertEquals(0, processor.cu.getPC());
		// RESET zeroes PC, registers and the pad word, and resets SP, but program memory stays.
		assertEquals(0, reg(1));
		assertEquals((short) 0xFFCF, processor.rb.getSP());
		assertEquals(0, processor.mem.getWord(0xFFF1));
		assertEquals(first, processor.mem.getWord(0));
		assertEquals(new InstructionClass("RET").getByteCode(), processor.mem.getWord(0x0023));
		stepToStop();
		assertEquals(5, reg(1));

		click("H RESET");
		// H RESET zeroes program memory too.
		assertEquals(0, processor.mem.getWord(0));
		assertEquals(0, processor.mem.getWord(0x0023));
		assertEquals(0, reg(1));
		assertEquals((short) 0xFFCF, processor.rb.getSP());
	}

	@Test
	public void raisedLineIsTakenThroughItsVectorAndLeftWithIret() throws Exception {
		load("JAL 0x0010", "ORG 0x0006", "JAL 0x0030",
				"ORG 0x0010", "EI", "NOP", "STOP",
				"ORG 0x0030", "LDR R7, 0x0001", "IRET");
		click("STEP");
		click("STEP");
		processor.raiseInterruptLine(3);
		assertEquals("1", read(() -> fields(window, "Interrupt Calls").get(2).getText()));
		click("STEP");
		assertEquals(6, processor.cu.getPC());
		assertEquals(0, processor.psr.getEI());
		// Taking the line clears EI and pushes two words; the word at the old SP holds the return
		// address 0x0011.
		assertEquals((short) 0xFFCD, processor.rb.getSP());
		assertEquals(0x0011, processor.mem.getWord(0xFFCF));
		assertEquals("0", read(() -> fields(window, "Interrupt Calls").get(2).getText()));
		click("STEP");
		click("STEP");
		click("STEP");
		// After the vector's JAL, LDR and IRET, PC, EI and SP are as they were before the
		// interrupt.
		assertEquals(0x0011, processor.cu.getPC());
		assertEquals(1, processor.psr.getEI());
		assertEquals((short) 0xFFCF, processor.rb.getSP());
		stepToStop();
		assertEquals(1, reg(7));
	}

	@Test
	public void timerCountsDownAndRaisesLineOne() throws Exception {
		load("JAL 0x0010", "JAL 0x0030",
				"ORG 0x0010", "EI", "LDR R1, 0x0003", "MOV 0xFFE1, R1",
				"LDR R1, 0x8007", "MOV 0xFFE0, R1", "JAL 0x0019",
				"ORG 0x0030", "LDR R7, 0x0001", "STOP");
		click("RUN");
		waitFor("timer interrupt served", () -> reg(7) == 1);
		// The start and configure bits are cleared once the timer took the control word.
		assertEquals(0x0006, processor.mem.getWord(0xFFE0));
	}

	@Test
	public void netDeviceSendsWritesAndStoresReceivedWords() throws Exception {
		// The timeout makes a missing datagram fail the test rather than hang it.
		try (DatagramSocket remote = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			remote.setSoTimeout(5000);
			int localPort;
			// Binding port 0 yields a free port, which is released for the net device to take.
			try (DatagramSocket probe = new DatagramSocket(0)) {
				localPort = probe.getLocalPort();
			}
			// Loading clears memory, which a running device would send on.
			load("JAL 0x0010", "ORG 0x0004", "JAL 0x0030",
					"ORG 0x0010", "LDR R1, 0x1234", "MOV 0xFFD3, R1",
					"LDR R1, 0x0001", "MOV 0xFFD0, R1", "EI", "JAL 0x0019",
					"ORG 0x0030", "MOV R7, 0xFFD5", "STOP");
			netConf(menuItem(window, "Configuration", "Net Device", "Net Device Configuration"),
					"" + localPort, "127.0.0.1", "" + remote.getLocalPort());
			// The new local port is read back from the device.
			assertEquals(localPort, (int) read(processor.netDevice::getLocalPort));
			edt(() -> menuItem(window, "Configuration", "Net Device", "Activate Net Device").doClick());
			assertTrue(processor.netDevice.isRunning());

			for (int i = 0; i < 6; i++) click("STEP");
			// Six steps run JAL, LDR, MOV, LDR, MOV and EI, leaving PC on the self-jump at 0x0019.
			assertEquals(0x0019, processor.cu.getPC());
			// Each datagram holds a 16-bit offset and a 16-bit value; 0x00031234 is 0x1234 written
			// at 0xFFD3, base plus 3.
			assertEquals(0x00031234, receive(remote));
			assertEquals(0xFFFF0001, receive(remote));

			// Each write sends from a socket of its own, closed once sent.
			long sockets = openFiles().stream().filter(s -> s.startsWith("socket:")).count();
			for (int i = 0; i < 20; i++) edt(() -> processor.mem.setWord(0xFFD2, (short) 0x0022));
			for (int i = 0; i < 20; i++) assertEquals(0x00020022, receive(remote));
			// Twenty writes to 0xFFD2 each arrive as offset 2, and the count of open sockets is
			// the same afterwards.
			assertEquals(sockets, openFiles().stream().filter(s -> s.startsWith("socket:")).count());

			send(remote, localPort, 5, 0xBEEF);
			waitFor("received word stored", () -> processor.mem.getWord(0xFFD5) == (short) 0xBEEF);
			send(remote, localPort, 0xFFFF, 0);
			waitFor("line 2 raised", () -> read(() -> fields(window, "Interrupt Calls").get(1).getText()).equals("1"));
			stepToStop();
			assertEquals((short) 0xBEEF, reg(7));
		} finally {
			// The device is switched off even when the test fails, so later tests never find it
			// bound to the port.
			JMenuItem activate = menuItem(window, "Configuration", "Net Device", "Activate Net Device");
			if (activate.isSelected()) edt(activate::doClick);
		}
	}

	/**
	 * Blocks for up to the socket timeout and reads the four bytes big-endian.
	 */
	private static int receive(DatagramSocket s) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[4], 4);
		s.receive(p);
		byte[] b = p.getData();
		return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
	}

	private static void send(DatagramSocket s, int port, int offset, int value) throws Exception {
		// Big-endian, the same layout receive reads.
		byte[] b = { (byte) (offset >> 8), (byte) offset, (byte) (value >> 8), (byte) value };
		s.send(new DatagramPacket(b, 4, InetAddress.getLoopbackAddress(), port));
	}

	@Test
	public void padEnterStoresTheValueAndRaisesLineThree() throws Exception {
		load("JAL 0x0010", "ORG 0x0006", "JAL 0x0030",
				"ORG 0x0010", "EI", "JAL 0x0011",
				"ORG 0x0030", "MOV R7, 0xFFF0", "STOP");
		click("STEP");
		click("STEP");
		for (String key : new String[] { "1", "2", "A", "Enter" }) SimulatorFixture.click(pad, key);
		// Keys shift in as hex digits, so 1, 2, A give 0x012A, which Enter stores at 0xFFF0.
		assertEquals(0x012A, processor.mem.getWord(0xFFF0));
		stepToStop();
		assertEquals(0x012A, reg(7));

		JTextField display = find(pad, JTextField.class).get(0);
		SimulatorFixture.click(pad, "F");
		// Another digit shifts the display left and keeps four hex digits.
		assertEquals("0x12AF", read(display::getText));
		SimulatorFixture.click(pad, "Reset");
		// Reset puts the display back to 0x012A, the value entered with Enter.
		assertEquals("0x012A", read(display::getText));
	}

	@Test
	public void badLineStopsTheLoadWithItsLineNumber() throws Exception {
		File f = file("LDR R1, 0x0001", "# comment", "FOO R1", "INC R1");
		// invokeLater, because loadFile shows the Error dialog before it returns.
		SwingUtilities.invokeLater(() -> processor.loadFile(f));
		JDialog d = dialog("Error");
		// Line numbers count from 1 and include the comment line.
		assertEquals("Error in line 3: FOO R1", message(d));
		press(d, "OK");
		assertEquals(0x0001, processor.mem.getWord(1));
		assertEquals(new InstructionClass("NOP").getByteCode(), processor.mem.getWord(2));
		// Words 0-1 hold the LDR, word 2 holds NOP's byte code in the bad line's place, and INC R1
		// never reaches word 3.
		assertEquals(0, processor.mem.getWord(3));
	}

	private JList<?> programList() {
		for (JList<?> l : find(window, JList.class))
			if (l.getModel().getSize() > 0 && l.getModel().getElementAt(0) instanceof String) return l;
		throw new AssertionError("no program list");
	}

	/** Clicks the program panel's row for address, as a user does. */
	private void clickProgramRow(int address) {
		// The row index equals the address only while the panel's first row is 0x0000, as after
		// loading the example.
		SwingUtilities.invokeLater(() -> clickRow(programList(), address));
	}

	private static void clickRow(JList<?> list, int index) {
		Point p = list.indexToLocation(index);
		// A single MOUSE_CLICKED event, a few pixels inside the row's cell, with a click count of
		// 1.
		list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				p.x + 5, p.y + 2, 1, false));
	}

	@Test
	public void lineEditorRewritesTheClickedInstruction() throws Exception {
		load(EXAMPLE);
		clickProgramRow(0x0021);
		JDialog d = dialog("Line editor");
		EditorPane editor = find(d.getContentPane(), EditorPane.class).get(0);
		List<JTextField> ops = find(editor, JTextField.class);
		// The fields hold the operands of ADD R4, R1 at 0x0021.
		assertEquals("R4", read(ops.get(0)::getText));
		assertEquals("R1", read(ops.get(1)::getText));
		edt(() -> {
			find(editor, JComboBox.class).get(0).setSelectedItem(InstructionClass.GuiEditorInstruction.SUB);
			ops.get(1).setText("0x0003");
		});
		press(d, "OK");
		// SUB with an immediate takes two words, so it also fills 0x0022, which is why that row is
		// refused below.
		assertEquals("0x0021 SUB R4, 0x0003", read(() -> programList().getModel().getElementAt(0x0021)));

		// An entry that does not parse leaves memory as it was.
		short[] before = { processor.mem.getWord(0x0021), processor.mem.getWord(0x0022) };
		clickProgramRow(0x0021);
		d = dialog("Line editor");
		JTextField op2 = find(d.getContentPane(), JTextField.class).get(1);
		edt(() -> op2.setText("zz"));
		press(d, "OK");
		assertEquals(before[0], processor.mem.getWord(0x0021));
		// Both words are compared, since a two-word edit that parsed would change 0x0022 too.
		assertEquals(before[1], processor.mem.getWord(0x0022));

		// The second word of a two-word instruction is refused.
		clickProgramRow(0x0022);
		d = dialog("Error");
		assertEquals("You cannot edit this memory position.", message(d));
		press(d, "OK");

		// The edited program asks to be saved on closing.
		SwingUtilities.invokeLater(window::prepare_exit);
		d = dialog("Close");
		// Choosing not to close keeps the shared window open for the tests that follow.
		press(d, "Don't close");
		assertTrue(window.isShowing());
	}

	@Test
	public void spSetByHandMovesTheStackPanelAtOnce() throws Exception {
		JList<?> stack = find(panel(window, "Stack"), JList.class).get(0);
		setSp("0xFFC0");
		// With SP at 0xFFC0 the stack list shows the 15 words 0xFFC1 to 0xFFCF.
		assertEquals(15, (int) read(() -> stack.getModel().getSize()));
		// Each element packs the address in its high half and the word in its low half.
		assertEquals(0xFFC10000, read(() -> stack.getModel().getElementAt(0)));
		setSp("0xFFCF");
		assertEquals(0, (int) read(() -> stack.getModel().getSize()));
	}

	/** Gives register 15, SP, a value through the Registers panel. */
	private void setSp(String value) throws Exception {
		// Row 15 of the Registers list is SP.
		SwingUtilities.invokeLater(() -> clickRow(find(panel(window, "Registers"), JList.class).get(0), 15));
		JDialog d = dialog("Register Content");
		edt(() -> find(d.getContentPane(), JTextField.class).get(0).setText(value));
		press(d, "OK");
	}

	@Test
	public void typedAddressesMoveTheProgramAndMemoryViews() {
		JTextField programField = fields(window, "Program").get(0);
		edt(() -> {
			programField.setText("0x0040");
			programField.postActionEvent();
		});
		// The first row is 13 words above 0x0040, so 0x0033; memory there is zero after the hard
		// reset, and that word is listed as STOP.
		assertEquals("0x0033 STOP", read(() -> programList().getModel().getElementAt(0)));
		edt(() -> {
			programField.setText("0x0000");
			programField.postActionEvent();
			menuItem(window, "Configuration", "Program panel follows PC").doClick();
		});

		JTextField memoryField = fields(window, "Memory").get(0);
		edt(() -> {
			memoryField.setText("0x0100");
			memoryField.postActionEvent();
		});
		// The memory view starts at 0x0100, holding a zero word.
		assertEquals(0x01000000, read(() -> find(panel(window, "Memory"), JList.class).get(0).getModel().getElementAt(0)));
	}
}
