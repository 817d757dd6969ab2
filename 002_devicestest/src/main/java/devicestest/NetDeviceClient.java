/*
 * Runs a small Swing window that acts as a UDP device exchanging 16-bit position/value words with
 * a remote peer. Each of fifteen rows sends its field's value to positions 1 to 15, and an extra
 * button sends an interrupt word; sendWord packs both words into four big-endian bytes and sends
 * them from a fresh socket. A background thread, started once in the constructor, sleeps on lock
 * until start() sets running, then listens on localPort and writes received values into the
 * matching field. stop() clears running and waits on lock2 until that thread closes its socket, so
 * the configuration dialog calls stop() before start() to rebind with new ports.
 */
package devicestest;

import gui.NetConfPane;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class NetDeviceClient extends JFrame implements Runnable {
	private static final long serialVersionUID = 1L;
	private volatile boolean running = false;
	private Object lock2 = new Object();
	private Object lock = new Object();
	private Thread fil = null;
	/**
	 * Index 0 holds the interrupt value and indexes 1 to 15 the memory positions, so an array
	 * index equals the position number sent and received.
	 */
	private JTextField[] textFields = new JTextField[16];
	private int localPort = 65001;
	private int remotePort = 65000;
	private String remoteIp = "localhost";
	private NetDeviceClient window;
	
	public NetDeviceClient() {
		window = this;
		this.setSize(new Dimension(300, 530));
		this.setTitle("SEP16 External Device");
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		this.setJMenuBar(new JMenuBar());
		this.getJMenuBar().add(getConfMenu());
		Container jp = this.getContentPane();
		jp.setLayout(new GridLayout(16,1));
		jp.add(getMemoryPosition(1));
		jp.add(getMemoryPosition(2));
		jp.add(getMemoryPosition(3));
		jp.add(getMemoryPosition(4));
		jp.add(getMemoryPosition(5));
		jp.add(getMemoryPosition(6));
		jp.add(getMemoryPosition(7));
		jp.add(getMemoryPosition(8));
		jp.add(getMemoryPosition(9));
		jp.add(getMemoryPosition(10));
		jp.add(getMemoryPosition(11));
		jp.add(getMemoryPosition(12));
		jp.add(getMemoryPosition(13));
		jp.add(getMemoryPosition(14));
		jp.add(getMemoryPosition(15));
		jp.add(getInterruptButton());
		// The order of thread start and start() does not matter: the thread checks running before
		// it waits, so a notify that came first is not lost.
		fil = new Thread(this);
		fil.start();
		start();
		this.setVisible(true);
	}

	private JMenu getConfMenu() {
		JMenu m = new JMenu();
		m.setText("Conf");
		JMenuItem item = new JMenuItem("Net Conf");
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int n;
				boolean done = false; 
				final NetConfPane netconf = new NetConfPane(localPort, remotePort, remoteIp);
				Object[] options = {"OK", "Cancel"};
				// Shows the same pane again until the entered ports pass checkSanity; any answer
				// other than OK, including closing the dialog, ends the loop.
				while (!done) {
					n = JOptionPane.showOptionDialog(window, 
							netconf,
							"Net Device Configuration",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.PLAIN_MESSAGE,
							null,
							options,
							options[0]);
					if (n == JOptionPane.YES_OPTION) {
						if(netconf.checkSanity()) {
							window.localPort = netconf.getLPort();
							window.remoteIp = netconf.getRIp();
							window.remotePort = netconf.getRPort();
							// stop() waits for the receiver to close its socket on the old local
							// port, so start() can bind the new port.
							window.stop();
							window.start();
							done = true;
						}
						else
							window.error("Please, enter a positive value for Local and Remote Port fields");
							
					}
					else
						done = true;
				}
					
			}
		});
		m.add(item);
		return m;
	}

	private JPanel getMemoryPosition(int n) {
		JPanel jp = new JPanel();
		// For example, row n=3 writes into textFields[3], and its button sends position 3.
		textFields[n] = new JTextField(10);
		textFields[n].setText("0x0000");
		jp.add(textFields[n]);
		JButton button = new JButton();
		button.setText("Send " + n);
		button.addActionListener(new ButtonListener(n));
		jp.add(button);
		return jp;
	}

	private JPanel getInterruptButton() {
		JPanel jp = new JPanel();
		// This field is not added to the panel, so its text stays "0x0001" and each interrupt send
		// carries value 1, which sendWord turns into the 0xFFFF interrupt word.
		textFields[0] = new JTextField(10);
		textFields[0].setText("0x0001");
		JButton button = new JButton();
		button.setText("Send Interrupt");
		button.addActionListener(new ButtonListener(0));
		jp.add(button);
		return jp;
	}
	
	private class ButtonListener implements ActionListener {
		int value = 0;
		
		public ButtonListener(int n) {
			this.value = n;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			buttonPressed(value);
			
		}
		
	}

	private void buttonPressed(int n) {
		short auxPos = (short) n;
		short auxVal = 0;
		int auxValInt;
		
		try {
			// Integer.decode accepts decimal, 0x or # hex and leading-zero octal with an optional
			// sign; the mask keeps the low 16 bits, so "0x12345" becomes 0x2345 and "-1" becomes
			// 0xFFFF.
			auxValInt = Integer.decode(textFields[n].getText()).intValue();
			auxVal = (short) (auxValInt & 0xFFFF);

			sendWord(auxPos, auxVal);
		} catch (NumberFormatException e) {
			error("Cannot decode \"" + textFields[n].getText() + "\" to a number");
		}
	}

	@Override
	public void run() {
		DatagramSocket socket = null;
		DatagramPacket paquet_rebre = null;
		byte[] buffer = new byte[10];
		short[] buffer2 = new short [2];
		
		while(true) {
			// wait to be started
			synchronized (lock) {
				while (!running)
					try {
						lock.wait();
					} catch (InterruptedException e) {}
			}

			try {
				// creem el socket
				socket = new DatagramSocket(localPort);
				// configuramos su comportamiento en caso de no recibir nada: 500 ms
				socket.setSoTimeout(500);
				// paquete de recepción sobre el buffer
				paquet_rebre = new DatagramPacket(buffer, buffer.length);
				// en un bucle
				while (running) {
					// intentamos recibir un paquete
					try {
						socket.receive(paquet_rebre);
						debug("Packet received");
						// transferimos los datos desde el objeto DatagramPacket al buffer
						buffer = paquet_rebre.getData();
						debug("Buffer Length: " + buffer.length);
						// mirem si el buffer té prou dades
						if (paquet_rebre.getLength() >= 4) {
							// obtenim la posició i el valor
							buffer2[0] = (short) (buffer[0] << 8 | (buffer[1] & 0x00FF));
							// Bytes are big-endian: the high byte is shifted and the low byte
							// masked with 0xFF to stop sign extension, so bytes 00 05 AB CD give
							// position 5 and value 0xABCD.
							buffer2[1] = (short) (buffer[2] << 8 | (buffer[3] & 0x00FF));
							debug(String.format("Received Data: 0x%04X, 0x%04X", buffer2[0], buffer2[1]));
							// mirem si es una interrupció
							if (buffer2[0] == (short) 0xFFFF)
									debug("Received an Interrupt packet\n");
							else {
								// Accepts only positions 1 to 15: the high mask rejects anything
								// above 15 or negative, and the low test rejects 0.
								if((((buffer2[0]) & 0xFFF0) != 0) || ((buffer2[0] & 0xF)==0))
									error("Error in received packet\n");
								else {
									textFields[buffer2[0]].setText(String.format("0x%04X", buffer2[1]));
								}
							}
						}
					} catch (java.net.SocketTimeoutException e) {/*Null body: Ignore exception*/}
					catch (IOException e) {
						error("Error al rebre la petició: " + e.getLocalizedMessage());
					}
				}
				// wake up a pending stop()
				synchronized(lock2) {
					// Releases a stop() blocked on lock2; stop() only waits when running was true,
					// and this is the notify that matches that wait.
					lock2.notifyAll();
				}
				// close the socket
				socket.close();
			} catch(SocketException e) {
				// Back to stopped, so the loop waits for start() again; a stop() already waiting
				// returns.
				synchronized(lock2) {
					// Clearing running and notifying under lock2 keeps a concurrent stop() from
					// waiting forever when the socket could not be bound, for example when
					// localPort is already in use.
					running = false;
					lock2.notifyAll();
				}
				error("Error creating the socket: " + e.getLocalizedMessage());
				continue;
			}
		}
		
	}
	
	public void start() {
		// running is set before the notify so that the woken thread's while check sees true.
		running = true;
		synchronized (lock) {
			lock.notifyAll();
		}
		debug("Net Device Activation");
	}
	
	/**
	 * While running, blocks the caller until the receiver thread leaves its loop; from the dialog
	 * this holds the Swing thread up to one receive timeout.
	 */
	public void stop() {
		synchronized(lock2) {
			if (running) {
				running = false;
				try {
					lock2.wait();
				} catch (InterruptedException e) {/*Do nothing*/}
			}
		}
		debug("Net Device DeActivation");
	}
	
	public void sendWord(short address, short value) {
		short[] buff = new short [2];
		byte[] buff2 = new byte [4];
		
		// check value of the address
		buff[1] = value;
		// A position whose low four bits are 0 is the interrupt; only an odd value sets the word
		// to 0xFFFF, otherwise the position word stays 0.
		if ((address & 0x000F) == 0) {
			// it's interrupt
			if ((buff[1] & 0x0001) == 1)
				buff[0] = (short) 0xFFFF;
		}
		else {
			// not interrupt
			buff[0] = (short)(address & 0x000F);
		}
		
		InetAddress ia  = null;
		DatagramSocket so = null;
		DatagramPacket dp_enviar = null;
		
		// convert the packet to a byte array
		buff2[0] = (byte) ((buff[0] >> 8) & 0x00FF);
		// For example, position 3 and value 0x1234 become bytes 00 03 12 34, the layout that run()
		// decodes.
		buff2[1] = (byte) (buff[0] & 0x00FF);
		buff2[2] = (byte) ((buff[1] >> 8) & 0x00FF);
		buff2[3] = (byte) (buff[1] & 0x00FF);

		try {
			// get an InetAddress of the IP of the host
			ia = InetAddress.getByName(remoteIp);
			try {
				// create a packet to send
				dp_enviar = new DatagramPacket(buff2, buff2.length, ia, remotePort);
				// create a socket to send it
				so = new DatagramSocket();
				// send the packet
				so.send(dp_enviar);
				debug("Packet sent");
			} catch (IOException e) {
				error("I/O error:" + e.getLocalizedMessage());
			} finally {
				if (so != null)
					so.close();
			}
		} catch (UnknownHostException e) {
			error("Unknown Host: " + e.getLocalizedMessage());
		}
	}
	
	public void error(String s) {
		// The dialog is modal, so the calling thread blocks until the user dismisses it; when
		// run() reports an error, receiving pauses until then.
		JOptionPane.showMessageDialog(this, s, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	public void info(String s) {
		JOptionPane.showMessageDialog(this, s, "Info", JOptionPane.INFORMATION_MESSAGE);
	}
	
	public void debug(String s) {
		// Debug output goes only to standard output, not to the window.
		System.out.println(s);
	}
	
	public static void main(String[] args) {
		// The constructor shows the frame and starts receiving, so nothing else is needed here.
		new NetDeviceClient();
	}
}
