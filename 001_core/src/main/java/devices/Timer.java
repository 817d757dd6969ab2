package devices;

import core.MemoryClass;
import core.interfaces.DeviceInterface;
import core.interfaces.InterruptInterface;

import java.util.Calendar;

import util.Messages;

/**
 * Countdown timer mapped to two words: control at the base address, and the reload count at
 * base+1. One tick is about period ms.
 */
public class Timer implements Runnable,DeviceInterface {

	// Mapatge del dispositiu de control (CPU)
	private int dataAddr = 0xfffd, controlAddr = 0xfffc;
	
	// Configuracions per defecte del dispositiu Timer (poden ser canviades)
	private int interruptLine=1;
	
	private Object lock = new Object();
	
	private Thread thread= null;
	
	private boolean oneShot = true;
	private int initCount = 0;
	private boolean generateInterrupt = false;
	private volatile boolean running = false;

	private InterruptInterface iInterface = null;
	private MemoryClass mem;
	
	private short copyTimerControl = 0;
	private short copyTimerData = 0;
	
	private int count = 0;
	private static long period = 100;

	public Timer() {
		init(null, null, controlAddr, interruptLine);
	}
	
	public Timer(MemoryClass mem, InterruptInterface iObject) {
		init(mem, iObject, controlAddr, interruptLine);
	}
	
	public Timer(MemoryClass mem, InterruptInterface iObject, int baseAddr, int interruptLine) {
		init(mem, iObject, baseAddr, interruptLine);
	}

	private void init(MemoryClass mem, InterruptInterface iObject, int baseAddr, int interruptLine) {
		this.mem = mem;
		this.iInterface = iObject;
		this.thread = new Thread(this);
		this.thread.start();
    	// mem is set first because reloadConfiguration() reads memory and may start the countdown
    	// on the thread already running.
    	setBaseAddress(baseAddr);
        setInterruptLine(interruptLine);		
	}
	
	/**
	 * Clearing the copies means the next reload applies whatever is in memory. A zero control has
	 * bit 15 clear, so configureTimer() does nothing and the explicit stop() is what halts the
	 * countdown.
	 */
	public void reset() {
		copyTimerControl = 0;
		copyTimerData = 0;		
		stop();
		configureTimer(copyTimerControl, copyTimerData);
	}
	
	/**
	 * The configuration is applied only when either word differs from the last copies.
	 */
	public void reloadConfiguration() {
        if (mem != null) {
        	short auxControl = mem.getWord(this.controlAddr);
        	short auxData = mem.getWord(this.dataAddr);
        	if (auxControl == copyTimerControl && auxData == copyTimerData) {
        		Messages.info(String.format("TIMER: NOT Reloading config with 0x%04x(0x%04x) 0x%04x(0x%04x)\n",
        				auxControl , copyTimerControl, auxData,  copyTimerData));
        	}
        	else {
        		Messages.info(String.format("TIMER: Reload config with 0x%08x(0x%08x) 0x%08x(0x%08x)\n",auxControl , copyTimerControl, auxData,  copyTimerData));
    			copyTimerControl = auxControl;
    			copyTimerData = auxData;
    			// Configurem el Timer
    			configureTimer(copyTimerControl, copyTimerData);
    			// Modifiquem el control per eliminar start
    			copyTimerControl = (short) (copyTimerControl & 0x7FFE);
    			// Escrivim el control (Comportament com el dispositiu real)
    			mem.setWord(this.controlAddr, copyTimerControl);
        	}        	
        }		
	}

	/**
	 * Ignored unless bit 15 is set. Bit 1 selects one-shot, bit 2 enables the interrupt, and bit 0
	 * starts or stops the timer. data is treated as unsigned, 0-65535.
	 */
	public void configureTimer(short control, short data) {
		// Si hi ha una nova configurazio
		if ((control & 0x8000)!=0) {
			// Configurem el timer
			this.initCount = 0xFFFF & data;
			// One shot
			if ((control & 0x0002)!=0)
				this.oneShot = true;
			else this.oneShot = false;
			// Interrupt
			if ((control & 0x0004)!=0)
				this.generateInterrupt = true;
			else this.generateInterrupt = false;
			// Start
			if ((control & 0x0001)!=0)
				this.start();
			else this.stop();
		}
	}
	
	public void run() {
		long sleepTime = period;
		long lastMilis = Calendar.getInstance().getTimeInMillis();
		long newMilis = 0;

		while(true) {
			// Creem un bloqueig segur de filials
			synchronized (lock) {
				while(!running) {
					try {
						Messages.info(String.format("TIMER: Go to sleep\n"));
						// Mentres estiguem parats esperem l'activacio
						lock.wait();
					}
					catch (InterruptedException e) { }
					Messages.info(String.format("TIMER: Wakeup!\n"));
					// Calculem la diferencia residual d'execucio
					lastMilis = Calendar.getInstance().getTimeInMillis()-period;
				}
			}

			try {
				// Calculem la diferencia residual d'execucio
				newMilis= Calendar.getInstance().getTimeInMillis();
				// Esperem el temps restant del periode
				sleepTime = 2*period-(newMilis-lastMilis);
				lastMilis = newMilis;
				if (sleepTime>0) Thread.sleep(sleepTime);
			}
			catch (InterruptedException e) { }

			// The count is changed under lock, as start() reloads it, and only while running, so a
			// stop during the sleep ends the countdown with no interrupt.
			synchronized (lock) {
				if (!running) continue;
				count--;
			
				// Si hem acabat; a count of 0 ends at the first tick
				if (count <= 0) {
					Messages.info(String.format("TIMER: Final Countdown\n"));
					// Generem la interrupció en cas d'estar configurat
					if (this.generateInterrupt && this.iInterface != null) {
						this.iInterface.raiseInterruptLine(this.interruptLine);
					}
					// Si no es one shot tornem a carregar els valors
					if (!this.oneShot) {
						// In periodic mode the count reloads, so the interrupt repeats every initCount
						// ticks.
						this.count = this.initCount;
					}
					// En caso contrario nos paramos
					else this.running = false;
				}
			}
		}	
	}
	
	/**
	 * The count is reloaded on every start, so a restart begins a full countdown.
	 */
	private void start() {
		this.running = true;
		synchronized (lock) {
			this.count = this.initCount;
			lock.notifyAll();
		}
	}

	/**
	 * Does not notify; run() sees the change at its next loop pass.
	 */
	private void stop() {
		this.running = false;
	}

    public int getBaseAddress() {
        return this.controlAddr;
    }
    
    public int getInterruptLine() {
        return this.interruptLine;
    }
    
    public int getMemSize() {
        return 2;
    }

    /**
     * Moving the base rereads the configuration from the new addresses.
     */
    public void setBaseAddress(int baseAddr) {
        this.controlAddr = baseAddr;
        this.dataAddr = baseAddr+1;
        reloadConfiguration();
    }
    
    public void setInterruptLine(int line) {
        this.interruptLine = line;
    }
    

}
