/*
 * Checks the external device client against the simulator's net device over UDP, with the
 * simulator started once and its net device activated from the menu. Judging by the tests, text
 * field n of the client matches the memory word at 0xFFD0 + n: sending writes that word and a
 * write to it shows up in the field. After each test, the simulator's net device is reset to its
 * default ports and the client is stopped and disposed, so every test starts from the same setup.
 */
package devicestest;

import static gui.SimulatorFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The external device client against the simulator's net device, both on their default ports.
 */
public class NetDeviceClientTest {
	private NetDeviceClient client;

	@BeforeClass
	public static void startSimulator() {
		start();
		edt(menuItem(window, "Configuration", "Net Device", "Activate Net Device")::doClick);
		assertTrue(processor.netDevice.isRunning());
	}

	@After
	public void closeClient() throws Exception {
		// A test may point the net device at another port, so this restores remote port 65001
		// before the next test builds its client.
		edt(() -> processor.netDevice.configure(65000, "localhost", 65001));
		if (client != null) {
			stopReturns();
			edt(client::dispose);
		}
	}

	/**
	 * Calls stop on its own thread so that a stop that never returns fails the check after 2
	 * seconds instead of hanging the test. Returns true only if stop finished in time.
	 */
	private boolean stopReturns() throws InterruptedException {
		Thread stop = new Thread(client::stop);
		stop.start();
		stop.join(2000);
		return !stop.isAlive();
	}

	private JTextField field(int n) {
		// Field numbers start at 1, in the order find returns the fields.
		return find(client.getContentPane(), JTextField.class).get(n - 1);
	}

	private void waitForField(int n, String text) throws InterruptedException {
		waitFor("field " + n + " shows " + text, () -> text.equals(read(field(n)::getText)));
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed before returning so the
		// client can bind that port.
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void sendsValuesAndInterruptAndShowsReceivedOnes() throws Exception {
		client = read(NetDeviceClient::new);
		assertEquals("SEP16 External Device", client.getTitle());
		assertEquals(15, find(client.getContentPane(), JTextField.class).size());

		load("LDR R1, 0x00AB", "MOV 0xFFD4, R1", "STOP");
		stepToStop();
		waitForField(4, "0x00AB");

		edt(() -> field(3).setText("0x1234"));
		click(client, "Send 3");
		waitFor("value stored", () -> processor.mem.getWord(0xFFD3) == 0x1234);

		click(client, "Send Interrupt");
		waitFor("line 2 raised", () -> "1".equals(read(() -> fields(window, "Interrupt Calls").get(1).getText())));

		edt(() -> field(2).setText("zz"));
		// Uses invokeLater because doClick opens a modal error dialog, which would block the
		// caller until the dialog closes.
		SwingUtilities.invokeLater(() -> button(client, "Send 2").doClick());
		JDialog d = dialog("Error");
		assertEquals("Cannot decode \"zz\" to a number", message(d));
		press(d, "OK");
	}

	@Test
	public void stopReturnsAfterAFailedBindAndNetConfListensOnTheNewPort() throws Exception {
		// Holding port 65001 makes the client's socket creation fail.
		try (DatagramSocket taken = new DatagramSocket(65001)) {
			client = read(NetDeviceClient::new);
			JDialog d = dialog("Error");
			assertTrue(message(d).toString().startsWith("Error creating the socket"));
			press(d, "OK");
			assertTrue("stop() returned", stopReturns());
		}
		int port = freePort();
		netConf(menuItem(client, "Conf", "Net Conf"), "" + port);
		// The client now listens on the new port, so the simulator is pointed there and a write to
		// 0xFFD6 must reach field 6.
		edt(() -> processor.netDevice.configure(65000, "localhost", port));
		edt(() -> processor.mem.setWord(0xFFD6, (short) 0x0066));
		waitForField(6, "0x0066");
	}

	@Test
	public void netConfMovesAListeningClient() throws Exception {
		client = read(NetDeviceClient::new);
		int port = freePort();
		netConf(menuItem(client, "Conf", "Net Conf"), "" + port);
		edt(() -> processor.netDevice.configure(65000, "localhost", port));
		edt(() -> processor.mem.setWord(0xFFD7, (short) 0x0077));
		waitForField(7, "0x0077");
	}
}
