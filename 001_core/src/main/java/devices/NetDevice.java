/*
 * Bridges a 16-word memory window to UDP datagrams of two 16-bit words. A thread started at
 * construction sleeps on lock until start() sets running, then binds localPort and receives
 * datagrams. A first word of -1 raises the interrupt line, and offsets 1 to 15 write the second
 * word into the window. Writes into the window, reported through memoryChanged(int), go out to
 * remoteIp:remotePort. lock2 is signalled when the receive loop ends, so sstop() can wait for it.
 */
package devices;

import core.MemoryClass;
import core.interfaces.DeviceInterface;
import core.interfaces.InterruptInterface;
import core.interfaces.MemoryCallbackInterface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import util.Messages;

public class NetDevice implements Runnable, DeviceInterface, MemoryCallbackInterface {

	// Valors per defecte del dispositiu de xarxa
	private int baseAddress = 0xffd0, interruptLine=2;
	/**
	 * run() reads localPort each time it binds, so a new value from configure takes effect only on
	 * the next activation; the remote pair is read on every send.
	 */
	private int localPort = 65000, remotePort=65001;
	private String remoteIp = "localhost";
	/**
	 * Written by caller threads and read by the receive thread; the loop re-checks it after each
	 * receive or 500 ms timeout, so a stop lands within about half a second.
	 */
	private volatile boolean running = false;
	/**
	 * Guards the idle wait in run(); start() notifies it.
	 */
	private Object lock = new Object();
	/**
	 * Notified when the receive loop ends or the bind fails; sstop() waits on it.
	 */
	private Object lock2 = new Object();

	private Thread thread= null;
	
	private MemoryClass mem = null;
	private InterruptInterface iInterface = null;
	private MemoryCallbackInterface cal = null;
	
	public NetDevice(MemoryClass mem, MemoryCallbackInterface cal, InterruptInterface iObject, int baseAddr, int interruptLine) {
		init(mem, cal, iObject, baseAddr, interruptLine);
	}
		
	/**
	 * Starts a new receive thread on every call; the thread idles until start().
	 */
	public void init(MemoryClass mem, MemoryCallbackInterface cal, InterruptInterface iObject, int baseAddr, int interruptLine) {
		setBaseAddress(baseAddr);
		setInterruptLine(interruptLine);
		this.mem = mem;
		this.iInterface = iObject;
		this.cal = cal;
		this.thread = new Thread(this);
		this.thread.start();
	}
	
	public void run() {		
		DatagramSocket socket=null;
		DatagramPacket packet=null;

		// Datagrams longer than 10 bytes are cut to this length, and only the first 4 bytes are
		// decoded.
		byte buffer[] = new byte[10];
		short buffer2[] = new short[2];
		int auxPos;
		
		while(true) {
			// Creem un bloqueig segur de filials
			synchronized (lock) {
				// The loop re-checks running after each wakeup, so spurious or interrupted wakeups
				// go back to waiting.
				while(!running) 
					try {
						// Mentres estiguem parats esperem l'activacio
						lock.wait();
					}
					catch (InterruptedException e) { }
			}
				
			try {
				// A fresh socket is bound for each activation; a bind failure goes to the
				// SocketException handler below.
				socket = new DatagramSocket(localPort);
				// The timeout keeps receive() from blocking for ever, so the loop can see running
				// cleared.
				socket.setSoTimeout(500);
				packet = new DatagramPacket(buffer,buffer.length);
	            while(running) {
	            	try {
	            		socket.receive(packet);	           
	            		Messages.info("Packet received\n");
	            		buffer = packet.getData();
	            		Messages.info("Buffer Length: "+buffer.length+"\n");
	            		// Datagrams under 4 bytes are dropped without a message.
	            		if (packet.getLength() >= 4) {
		            		// Big-endian decode: the high byte keeps its sign and the low byte is
		            		// masked to stop sign extension, e.g. bytes FF FF give -1 and 00 03
		            		// give 3.
		            		buffer2[0] = (short)((buffer[0] << 8) | (0xFF & buffer[1]));
		            		buffer2[1] = (short)((buffer[2] << 8) | (0xFF & buffer[3]));
		            		Messages.info(String.format("Received Data: 0x%X, 0x%04X\n", buffer2[0], buffer2[1]));
		            		// Decisió en base el valor rebut
		            		if (buffer2[0] == -1) {
		            			// Petició d'interrupció
		            			iInterface.raiseInterruptLine(interruptLine);
		            		}
		            		else if ((buffer2[0] & 0xFFF0) == 0 && (buffer2[0] & 0x000F)!=0) {
		            			// Rebem una pàgina per la memòria
		            			auxPos = buffer2[0] & 0x000F | baseAddress;
	    	        			// Example: first word 0x0003 with base 0xffd0 gives 0xffd3; offset
	    	        			// 0 never gets here, as the check needs a nonzero low nibble.
	    	        			mem.ssetWord(auxPos, buffer2[1]);
	    	        			// Informem al core de la modificació
	    	        			cal.memoryChanged();
		            		}
		            		else Messages.error(String.format("NetDevice: Unreadable data received: 0x%04X 0x%04X\n",buffer2[0],buffer2[1]));
	            		}
	            	}
	            	catch(SocketTimeoutException e) { }
	            	catch (IOException e) {
	            		// Other I/O errors are logged and the loop keeps receiving.
	            		Messages.error("NetDevice: I/O exception: "+e.getLocalizedMessage());
	            	}
	            }
	            // Sincronitzacio de finalitzacio
				synchronized (lock2) {
					// Signals before the socket is closed, so a waiting sstop() may return while
					// the close is still pending.
					lock2.notifyAll();
				}
	            socket.close();
	        }
			catch (SocketException e) {
				// If the bind fails, the device returns to stopped and the outer loop waits again
				// for start(); an sstop() already waiting returns.
				synchronized (lock2) {
					running = false;
					lock2.notifyAll();
				}
				Messages.error("NetDevice: Socket exception: "+e.getLocalizedMessage());
			} 
		}
	}

	/**
	 * running is set before the notify so the woken thread's check sees it; does nothing if
	 * already running.
	 */
	public void start() {
		if (!running) {
			this.running = true;
			synchronized (lock) {
				lock.notifyAll();
			}
			Messages.info("Net Device Activation\n");
		}
	}

	/**
	 * Does not wait; the receive loop ends after at most one timeout.
	 */
	public void stop() {
		this.running = false;
		Messages.info("Net Device DeActivation\n");
	}

	/**
	 * Holding lock2 while clearing running and calling wait means the receive thread's notify,
	 * which also needs lock2, cannot fire before the wait starts, so the wakeup is not lost.
	 */
	public void sstop() {
		synchronized (lock2) {
			if (running) {
				running = false;
				try {
					lock2.wait();
				} catch (InterruptedException e) {	}
				Messages.info("Net Device DeActivation\n");
			}
		}
	}

	public boolean isRunning() {
		return running;
	}
	
	/**
	 * A running device is stopped and restarted so that run() rebinds on the new local port.
	 */
	public void configure(int localPort, String remoteIp, int remotePort) {
		this.localPort = localPort;
		this.remoteIp = remoteIp;
		this.remotePort = remotePort;
		Messages.info("NetDevice: new configuration: "+this.localPort+", "+this.remoteIp+":"+this.remotePort+"\n");
		if (running) {
			sstop();
			start();
		}
	}

	public int getLocalPort() {
		return localPort;
	}
	
	public int getRemotePort() {
		return remotePort;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public void setBaseAddress(int baseAddr) {
		this.baseAddress = baseAddr;
	}

	public void setInterruptLine(int line) {
		this.interruptLine = line;
	}

	public int getBaseAddress() {
		return this.baseAddress;
	}
	
	public int getInterruptLine() {
		return this.interruptLine;
	}

	/**
	 * Sixteen words, matching the 0xfff0 window test and the 4-bit offsets.
	 */
	public int getMemSize() {
		return 0x10;
	}

	/**
	 * Whole-memory changes send nothing.
	 */
	public void memoryChanged() {
	}
	
	/**
	 * Packs two 16-bit words big-endian into 4 bytes, the layout run() decodes, and sends them
	 * from a new socket on each call, closed once sent.
	 */
	private void sendMessage(short c1, short c2) {
        byte buff2[] = new byte[4];
        InetAddress ia = null;
		DatagramSocket so = null;
		DatagramPacket dp_enviar = null;

        // Example: c1 = 0x0003 and c2 = 0x1234 give bytes 00 03 12 34.
        buff2[0] = (byte) ((c1 >> 8) & 0xFF);
        buff2[1] = (byte) (c1 & 0xFF);
        buff2[2] = (byte) ((c2 >> 8) & 0xFF);
        buff2[3] = (byte) (c2 & 0xFF);
        try {
			// The host is looked up on each call; on failure the error is logged and nothing is
			// sent.
			ia = InetAddress.getByName(remoteIp);
				try {
					dp_enviar = new DatagramPacket(buff2, buff2.length, ia , remotePort);
					so = new DatagramSocket();
					so.send(dp_enviar);
                    Messages.info("Packet sent\n");
				}
				catch (IOException e){
					Messages.error("I/O error:"+e.getLocalizedMessage());
				}
				finally {
					if (so != null)
						so.close();
				}
		}
		catch (UnknownHostException e)	{
			Messages.error("Unknown Host: "+e.getLocalizedMessage());
		}
	}

	public void memoryChanged(int address) {
		// Matches addresses base to base+15, e.g. 0xffd5 for base 0xffd0; a base whose low 4 bits
		// are not clear never matches.
		if (running && baseAddress == (address & 0xfff0)) {
			Messages.info(String.format("NetDevice: Address 0x%04X changed\n", address));
        	// Holds the outgoing pair: a marker or offset, then the stored word.
        	short buff[] = new short[2];
            // Aprofitem el moment per emmagatzemar el valor
            buff[1] = mem.getWord(address);
        	// Activacio/desactivacio. Enviem comanda al servidor remot
        	if ((address & 0xF)== 0) {
        		// At offset 0, bit 0 set sends the pair (-1, value), the same marker run() treats
        		// as an interrupt request; with bit 0 clear nothing is sent.
        		if ((buff[1] & 1) == 1) {
        			buff[0] = -1;
        			// Enviem
        			sendMessage(buff[0], buff[1]);
        		}
        		else buff[0] = 0;
        	}
        	else {
        		// Enviem la posició
        		buff[0] = (short) (address & 0xF);
        		// Enviem-la
        		sendMessage(buff[0], buff[1]);
        	}
		}
	}
	
	/**
	 * Accesses without a write are ignored.
	 */
	public void memoryAccessed(int address) {
    }

}
