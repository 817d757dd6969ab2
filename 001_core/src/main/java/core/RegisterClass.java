/*
 * Stores a bank of 16-bit registers, one of which serves as the stack pointer, and reports reads
 * and writes to an optional callback. The no-argument constructor gives 16 registers with SP in
 * R15.
 */
package core;

import core.interfaces.RegisterCallbackInterface;

import java.util.Vector;

public class RegisterClass {
	private short registers[]=null;
	private int SP=15;
	private int maxReg=0;
	private RegisterCallbackInterface callback=null;
	
	public RegisterClass(int n, int SP){	
		maxReg=n;
		this.SP=SP;
		registers=new short[maxReg];
	}
	
	public RegisterClass(int n, int SP,RegisterCallbackInterface callback){
		maxReg=n;
		
		this.SP=SP;
		registers=new short[maxReg];		
		this.callback=callback;
	}
	
	public RegisterClass(int n){
		this(n,n-1);
	}
	
	public RegisterClass(){
		this(16);
	}
	
	public void setCallBack(RegisterCallbackInterface cObject) {
		callback=cObject;
	}
	
	public short getRegister(int n){
		
		// Out-of-range indexes read as 0 and are not reported.
		if (n>=0&&n<maxReg){
			if (callback != null) callback.registerAccessed(n);
			return registers[n];
		}
		return 0;
	}
	
	public void setRegister(int n,short value){
		
		if (n>=0 && n<maxReg){
			// Listeners are notified after the new value is stored.
			registers[n]=value;
			if (callback != null) callback.registerChanged(n);
		}		
	}
	
	public short getSP(){
		return getRegister(SP);
	}
	
	/**
	 * Reads SP without a registerAccessed notification.
	 */
	public short getSilentSP(){
		return registers[SP];
	}
	
	public void setSP(short value){
		setRegister(SP,value);
	}
	
	public void increaseSP(){
		// Masking to 16 bits first makes SP wrap: 0xFFFF becomes 0x0000 after the short cast, and
		// decreaseSP takes 0x0000 to 0xFFFF.
		int aux=0xFFFF & this.getSP();
		aux++;
		setSP((short)aux);
	}
	
	public void decreaseSP(){
		int aux=0xFFFF & this.getSP();
		aux--;
		setSP((short)aux);
	}

	public int getMax() {
		return maxReg;
	}
	
	public Vector<Integer> getRegisterVector(){
		Vector<Integer> v=new Vector<Integer>();
		for (int i=0;i<getMax();i++){
			// Each entry packs the index above the value, so R2 holding -1 becomes 0x2FFFF.
			v.add((i<<16) | (0xFFFF & registers[i]));
		}
		return v;
	}
}
