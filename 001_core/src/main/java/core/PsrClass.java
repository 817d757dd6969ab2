/*
 * Holds the eight processor status flags (C, Z, N, V, three interrupt masks and EI) in the low
 * byte of a short and records in fmods which of them changed since the last clearMods. Each flag
 * has a mask and a 1-based bit number, and getters shift the masked bit down by the bit number
 * minus one to give 0 or 1. Setters store only the low bit of the argument and mark the flag
 * changed when the argument differs from the current value.
 */
package core;

public class PsrClass {
	private short flags=0;
	private short fmods=0;
	
	/**
	 * Masks cover bits 0 to 7, while the *bit fields number the same positions from 1, so Nmask
	 * 0x0004 pairs with Nbit 3 and getN shifts right by 2.
	 */
	private static int EImask=0x0080;
	private static int LIMmask=0x0040;
	private static int HIMmask=0x0020;
	private static int TIMmask=0x0010;
	private static int Vmask=0x0008;
	private static int Nmask=0x0004;
	private static int Zmask=0x0002;
	private static int Cmask=0x0001;
	

	private static int EIbit=8;
	private static int LIMbit=7;
	private static int HIMbit=6;
	private static int TIMbit=5;
	private static int Vbit=4;
	private static int Nbit=3;
	private static int Zbit=2;
	private static int Cbit=1;
	
	public short getFlags(){
		return flags;
	}
	
	public int getV(){
		return (flags&Vmask)>>(Vbit-1);
	}
	
	public int getZ(){
		return (flags&Zmask)>>(Zbit-1);
	}
	
	public int getN(){
		return (flags&Nmask)>>(Nbit-1);
	}
	
	public int getC(){
		return (flags&Cmask)>>(Cbit-1);
	}
	
	public int getTIM(){
		return (flags&TIMmask)>>(TIMbit-1);
	}
	
	public int getHIM(){
		return (flags&HIMmask)>>(HIMbit-1);
	}
	
	public int getLIM(){
		return (flags&LIMmask)>>(LIMbit-1);
	}
	
	public int getEI(){
		return (flags&EImask)>>(EIbit-1);
	}
	
	public void setV(int v){
		if (v!=getV()) fmods|=Vmask;
		// For example setV(1) on flags 0x0000 clears bit 3, then ors in 1<<3, giving 0x0008.
		flags=(short)((flags&~Vmask)|((v&0x0001)<<(Vbit-1)));
	}
	
	public void setZ(int v){
		if (v!=getZ()) fmods|=Zmask;
		flags=(short)((flags&~Zmask)|((v&0x0001)<<(Zbit-1)));
	}
	
	public void setN(int v){
		if (v!=getN()) fmods|=Nmask;
		flags=(short)((flags&~Nmask)|((v&0x0001)<<(Nbit-1)));
	}
	
	public void setC(int v){
		if (v!=getC()) fmods|=Cmask;
		flags=(short)((flags&~Cmask)|((v&0x0001)<<(Cbit-1)));
	}
	
	public void setTIM(int v){
		if (v!=getTIM()) fmods|=TIMmask;
		flags=(short)((flags&~TIMmask)|((v&0x0001)<<(TIMbit-1)));
	}
	
	public void setHIM(int v){
		if (v!=getHIM()) fmods|=HIMmask;
		flags=(short)((flags&~HIMmask)|((v&0x0001)<<(HIMbit-1)));
	}
	
	public void setLIM(int v){
		if (v!=getLIM()) fmods|=LIMmask;
		flags=(short)((flags&~LIMmask)|((v&0x0001)<<(LIMbit-1)));
	}
	
	public void setEI(int v){
		if (v!=getEI()) fmods|=EImask;
		flags=(short)((flags&~EImask)|((v&0x0001)<<(EIbit-1)));
	}
	
	/**
	 * Bits above the eight flags are dropped, so setFlags(0x01FF) stores 0x00FF, and fmods is left
	 * untouched, so the change getters do not report it.
	 */
	public void setFlags(int v){
		flags=(short)(v& (Cmask|Zmask|Nmask|Vmask|TIMmask|HIMmask|LIMmask|EImask));
	}
	
	/**
	 * ProcessorClass.step calls this before each instruction.
	 */
	public void clearMods(){
		fmods=0;
	}
	public boolean getVChanged(){
		if ((fmods&Vmask)>>(Vbit-1)==1) return true;
		return false;
	}
	
	public boolean getZChanged(){
		if ((fmods&Zmask)>>(Zbit-1)==1) return true;
		return false;
	}
	
	public boolean getNChanged(){
		if ((fmods&Nmask)>>(Nbit-1)==1) return true;
		return false;
	}
	
	public boolean getCChanged(){
		if ((fmods&Cmask)>>(Cbit-1)==1) return true;
		return false;
	}
	
    public boolean getTIMChanged(){
    	if ((fmods&TIMmask)>>(TIMbit-1)==1) return true;
		return false;
    }
    
    public boolean getHIMChanged(){
    	if ((fmods&HIMmask)>>(HIMbit-1)==1) return true;
		return false;
    }
    
    public boolean getLIMChanged(){
    	if ((fmods&LIMmask)>>(LIMbit-1)==1) return true;
		return false;
    }
    
    public boolean getEIChanged(){
    	if ((fmods&EImask)>>(EIbit-1)==1) return true;
		return false;
    }
	
	public void printValues(){
		System.out.println("======= PSR Values ======");
		System.out.print("V value: "+getV());
		System.out.print("\tN value: "+getN());
		
		System.out.print("\tZ value: "+getZ());
		System.out.print("\tC value: "+getC());
		
		System.out.print("\tTIM value: "+getTIM());
		System.out.print("\tHIM value: "+getHIM());
		System.out.print("\tLIM value: "+getLIM());
		System.out.print("\tEI value: "+getEI());
		
		System.out.println("\tFlags value: "+getFlags());
		System.out.println("======= End PSR Values ======");
	}
}
