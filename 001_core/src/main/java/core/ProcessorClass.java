/*
 * Simulates a 16-bit processor by wiring a status register, ALU, register bank, memory and control
 * unit together and running them on a thread of its own. The constructor starts that thread, which
 * sleeps on a lock until start() is called and then executes one instruction per step() at the set
 * rate until stop() or the control unit's STOP flag ends the run. Programs reach memory through
 * loadFile or setInstruction, which also record the occupied address ranges in programSegments so
 * saveFile and reset can tell program words from data. Memory and register events are passed on to
 * the optional callback, and memory writes also reach the timer and network device.
 */
package core;

import core.interfaces.CoreCallbackInterface;
import core.interfaces.InterruptInterface;
import core.interfaces.MemoryCallbackInterface;
import core.interfaces.RegisterCallbackInterface;

import devices.NetDevice;
import devices.Timer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Vector;

import util.SegmentClass;
import util.SegmentManagerClass;

public class ProcessorClass implements Runnable,InterruptInterface,MemoryCallbackInterface,RegisterCallbackInterface{
	public PsrClass psr;
	public AluClass alu;
	public RegisterClass rb;
	public MemoryClass mem;
	public ControlUnitClass cu;
	
	public CoreCallbackInterface callBack=null;
	public InterruptInterface iInterface=null;
	public Timer timer=null;
	public NetDevice netDevice=null;

	/**
	 * Address ranges holding loaded program words; reset keeps their contents, while hardReset and
	 * progReset forget them.
	 */
	private SegmentManagerClass programSegments=new SegmentManagerClass();
	
	public static int defaultSP=0xFFCF;
	/**
	 * Instructions per second in the run loop; the pause between steps is 1000/freq ms, so 10
	 * gives 100 ms, and it must be at least 1 to avoid a division by zero.
	 */
	private int freq=10; // frequency of the processor
	private int baseSP=ProcessorClass.defaultSP;
	/**
	 * Volatile because start and stop write it from other threads while run reads it.
	 */
	private volatile boolean procStopped=true;
	private Thread thread=null;
	/**
	 * Monitor the run thread waits on while stopped; start notifies it.
	 */
	private Object lock=new Object();
	
	public ProcessorClass(){
		psr=new PsrClass();
		alu=new AluClass(psr);
		rb=new RegisterClass();
		// RegisterClass() uses register 15 as SP, so this puts 0xFFCF in R15, stored as a negative
		// short.
		rb.setSP((short)baseSP);
		rb.setCallBack(this);
		mem=new MemoryClass();
		mem.setCallBack(this);
		cu=new ControlUnitClass(alu,rb,mem,psr);
		cu.setInterruptInterface(this);
			
		
		// The thread starts at once but blocks in run until start() clears procStopped.
		thread=new Thread(this);
		thread.start();
	}
	
	public void setCallBack(CoreCallbackInterface cObject) {
		callBack=cObject;
	}
	
	public void setInterruptInterface(InterruptInterface iObject) {
		iInterface=iObject;
	}
	
	
	public void setTimer(Timer timer) {
		this.timer=timer;
	}
	
	public void setNetDevice(NetDevice netDevice) {
		this.netDevice=netDevice;
	}
	
	public void setBaseSP(int newBaseSP) {
		baseSP=newBaseSP;
		rb.setSP((short)baseSP);
		if (callBack!=null)
			callBack.registerChanged();
	}
	
	public int getBaseSP() {
		return baseSP;
	}
	
	public void setInstruction(int address,InstructionClass instruction){
		if (instruction!=null){
			// A two-word (format 4) instruction already at this address would leave its second
			// word behind; replacing that word with NOP keeps it from being run as an instruction
			// when a one-word instruction is written here.
			if ((new InstructionClass(mem.getWord(address))).inst.getFormat()==4){
				mem.setWord(address+1, new InstructionClass("NOP").getByteCode());
			}
			mem.setWord(address, instruction.getByteCode());
			
			// The one-word range is recorded first and widened to address+1 for a two-word
			// instruction.
			programSegments.addSegment(address, address);
			if (instruction.inst.getFormat()==4 ) {
				mem.setWord(address+1, instruction.getByteCode2());
				programSegments.addSegment(address, address+1);
			}
			
			if (callBack!=null) callBack.allChanged();
			
		}
	}
	
	/**
	 * Assembles a text file into memory from address 0, one instruction per line, where "ORG
	 * <number>" moves the load address and text after '#' is ignored. Each contiguous block is
	 * recorded as a program segment, and loading stops at the first line InstructionClass marks as
	 * an error, after reporting its line number.
	 */
	public void loadFile(File file){
		try {
			String line=null,lineOrig=null;
			InputStream is=new FileInputStream(file);
			BufferedReader br=new BufferedReader(new InputStreamReader(is));
			try(br){
				int lineCounter=0;
				int location=0,ilocation=0;
				InstructionClass auxInstruction=null;
				
				while ((lineOrig=br.readLine())!=null){
					lineCounter++;
					lineOrig=lineOrig.trim();
					// A line starting with '#' becomes empty here and is skipped.
					line=lineOrig.split("#")[0];
					if (line.length()<=0) continue; // skip blank lines
					
					if (line.startsWith("ORG ")) {
						
						line=line.trim();
						String[] toks=line.split(" ");
						// Only the exact form "ORG value" with a single space is honoured; other
						// forms are skipped without moving location.
						if (toks.length==2) {
							// The block loaded so far is recorded before decoding, so this happens
							// even for a malformed number, which then leaves location as it was;
							// Integer.decode accepts decimal, 0x hex or leading-0 octal, and
							// &0xFFFF wraps the value, e.g. "ORG 0x10100" loads at 0x0100.
							try {
								// add the currently loaded program
								programSegments.addSegment(ilocation,location-1);
								
								// change the location
								location=ilocation=Integer.decode(toks[1])&0xFFFF;
							}catch (NumberFormatException e){
								
							}
						}
						continue;
					}
					auxInstruction=new InstructionClass(line);
					mem.setWord(location,auxInstruction.getByteCode());
					location++;
					// Format 4 instructions take two consecutive words, the second holding
					// getByteCode2.
					if (auxInstruction.inst.getFormat()==4){
						mem.setWord(location, auxInstruction.getByteCode2());
						location++;
					}
					// The check comes after writing, so the words of the failing line are already
					// in memory.
					if (auxInstruction.error){
						if (callBack!=null) callBack.error(String.format("Error in line %d: %s",lineCounter,line));
						System.err.printf("Error in line %d: %s\n",lineCounter,line);
						
						break;
					}
				}
				// add the program
				programSegments.addSegment(ilocation,location-1);
			} catch (IOException e) {
				if (callBack!=null) callBack.error("Error reading "+file.getName()+": "+e.getLocalizedMessage());
				System.err.println("Error reading "+file.getName()+": "+e.getLocalizedMessage());
			}
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}
		
		// Listeners are refreshed whether or not loading succeeded.
		if (callBack!=null){
			callBack.allChanged();			
		}
	}
	
	/**
	 * Writes one "ORG" header per program segment, followed by its words disassembled. The output
	 * uses the same format that loadFile reads. Returns false, after telling the callback, when the
	 * file cannot be written.
	 */
	public boolean saveFile(File file){
		try (PrintStream ps=new PrintStream(file)) {
			SegmentClass[] segs=programSegments.getSegments();
			for (int i=0;i<segs.length;i++){
				ps.printf("ORG 0x%04X\n", segs[i].a);
				Vector<Integer> v=mem.getMemoryVector(segs[i].a,segs[i].b-segs[i].a+1);
				Iterator<Integer> it=v.iterator();
				InstructionClass auxInstruction=null;
				while (it.hasNext()){
					Integer aux=it.next();
					short memValue=(short)(aux&0xffff);
					auxInstruction=new InstructionClass(memValue);
					// A format 4 first word pulls in the next word as its operand so the pair
					// disassembles as one line; if the segment ends first, the word is printed
					// alone.
					if (auxInstruction.inst.getFormat()==4 && it.hasNext()){
						aux=it.next();
						memValue=(short)(aux&0xffff);
						auxInstruction.setByteCode2(memValue);
					}
					ps.println(auxInstruction.getAssembly());
				}
				
				
			}
		} catch (FileNotFoundException e) {
			if (callBack!=null) callBack.error("Cannot write the file: "+e.getLocalizedMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Synchronized so a manual step cannot interleave with the run thread's steps. Clearing the
	 * change marks first makes the PSR's *Changed getters report only what this instruction
	 * altered.
	 */
	synchronized public void step(){	
		psr.clearMods();
		cu.processNextInstruction();
		
		if (callBack!=null) callBack.allChanged();
		
	}

	@Override
	public void run() {
		// If the processor is stopped, wait for start to be called.
		// Then, loop indefinitely until stop is called, with a small pause
		while (true){
			
			synchronized (lock){
				
				// Rechecking the flag in a loop covers spurious wakeups and swallowed interrupts.
				while (procStopped){
					
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			
			// STOP is checked before each step, so a program can end the run through the control
			// unit setting it.
			while (!cu.STOP && !procStopped){
				step();
				
				try {
					Thread.sleep(1000/freq);
				} catch (InterruptedException e) {
					
				}
			}
			// Whichever condition ended the loop, the processor is left stopped with STOP cleared
			// so the next start() runs again.
			procStopped=true;
			cu.STOP=false;
			if (callBack!=null) callBack.procStopped();
			
		}
	}
	
	public void start(){
		// The flag is set before notifying so the woken thread sees it cleared.
		procStopped=false;
		synchronized (lock) {
			lock.notifyAll();
		}
	}
	
	/**
	 * Takes effect once the current step and pause finish.
	 */
	public void stop(){
		procStopped=true;
	
	}
	
	/**
	 * Zeroes all registers except SP, all memory and the flags, forgets program segments and sets
	 * PC to 0.
	 */
	public void hardReset(){
		timer.reset();
		for (int i=0;i<rb.getMax();i++) rb.setRegister(i,(short)0);
		rb.setSP((short)baseSP);
		for (int i=0;i<mem.getMax();i++) mem.setWord(i, (short)0);
		programSegments.clearSegments();
		psr.setFlags(0);
		cu.setPC((short)0);
		cu.STOP=false;
		if (callBack!=null) callBack.allChanged();
	}
	
	/**
	 * Same state changes as hardReset, but notifies memory, PC and register listeners one by one
	 * instead of allChanged.
	 */
	public void progReset(){
		timer.reset();
		for (int i=0;i<rb.getMax();i++) rb.setRegister(i,(short)0);
		rb.setSP((short)baseSP);
		for (int i=0;i<mem.getMax();i++) mem.setWord(i, (short)0);
		programSegments.clearSegments();
		psr.setFlags(0);
		cu.setPC((short)0);
		cu.STOP=false;
		if (callBack!=null) {
			callBack.memoryChanged();
			callBack.PCChanged();
			callBack.registerChanged();
		}
	}
	
	/**
	 * Like hardReset but keeps the words inside program segments, so the loaded program can run
	 * again.
	 */
	public void reset(){
		timer.reset();
		for (int i=0;i<rb.getMax();i++) rb.setRegister(i,(short)0);
		rb.setSP((short)baseSP);
		SegmentClass[] auxSegs=programSegments.getSegments();
		int auxMem1=0;
		int j=0;
		// clear only the memory outside the program segments
		for (int i=0;i<auxSegs.length && i<mem.getMax();i++){
			for (j=auxMem1;j<auxSegs[i].a;j++){
				mem.setWord(j, (short)0);
			}
			auxMem1=auxSegs[i].b+1;
		}
		for (j=auxMem1;j<mem.getMax();j++){
			mem.setWord(j, (short)0);
		}
		psr.setFlags(0);
		cu.setPC((short)0);
		cu.STOP=false;
		if (callBack!=null) callBack.allChanged();
		
	}

	@Override
	public void raiseInterruptLine(int line) {
		switch (line){
		
		case 0:
			
			cu.setInterruptBit(ControlUnitClass.Interrupts.RESET.getBit());
			if (iInterface!=null) iInterface.raiseInterruptLine(line);
			break;
			
		case 1:
			if (psr.getTIM()==0){
				cu.setInterruptBit(ControlUnitClass.Interrupts.TIMER.getBit());
				if (iInterface!=null) iInterface.raiseInterruptLine(line);
			}else{
				System.err.println("Timer interrupt called but not raised because it's masked");
			}
			
			break;
			
		case 2:
			if (psr.getHIM()==0){
				cu.setInterruptBit(ControlUnitClass.Interrupts.HIGH.getBit());
				if (iInterface!=null) iInterface.raiseInterruptLine(line);
			}else{
				System.err.println("High interrupt called but not raised because it's masked");
			}
			break;
			
		case 3:
			// A masked low-priority request is dropped without a message.
			if (psr.getLIM()==0){
				cu.setInterruptBit(ControlUnitClass.Interrupts.LOW.getBit());
				if (iInterface!=null) iInterface.raiseInterruptLine(line);
			}
			break;
			
		case 4:
			cu.setInterruptBit(ControlUnitClass.Interrupts.SOFTWARE.getBit());
			if (iInterface!=null) iInterface.raiseInterruptLine(line);
			break;
		
		}
	}

	@Override
	public void lowerInterruptLine(int line) {
		// TODO tratar caso em que uma das linhas de interrupcao seja descida enquanto se atende a interrupcao
		if (iInterface!=null) iInterface.lowerInterruptLine(line);
	}

	@Override
	public void memoryAccessed(int address) {
		if (callBack!=null) callBack.memoryAccessed(address);
		
	}

	@Override
	public void memoryChanged() {
		if (callBack!=null) callBack.memoryChanged();
		
	}

	@Override
	public void memoryChanged(int address) {
		if (callBack!=null) callBack.memoryChanged(address);
		// The timer rereads its configuration only on a write to its exact base address.
		if (timer!=null && timer.getBaseAddress()==address) timer.reloadConfiguration();
		// The network device gets every write in the 16-word block at its base; 0x1234 masked to
		// 0x1230 matches a base of 0x1230.
		if (netDevice!=null && netDevice.getBaseAddress()==(address&0xFFF0)) netDevice.memoryChanged(address);
	}

	@Override
	public void registerAccessed(int r) {
		if (callBack!=null) callBack.registerAccessed(r);
		
	}

	@Override
	public void registerChanged() {
		if (callBack!=null) callBack.registerChanged();
		
	}

	@Override
	public void registerChanged(int r) {
		if (callBack!=null) callBack.registerChanged(r);
		
	}

	public int getFreq() {
		return freq;
	}

	public void setFreq(int freq) {
		this.freq = freq;
	}
	


}
