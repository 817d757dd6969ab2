package core;

import core.interfaces.MemoryCallbackInterface;

import java.util.Vector;

/**
 * Memory Class carrying a vector of shorts which is accessible
 * (callBack) Chequeable by a GUI Object in order to be notified of changes
 * values directly.
 * 
 *
 */
public class MemoryClass
{

	/** Memory storage cells (RAM) **/
	private short[] memoryArray = null;

	/** Maximum size of the memory vector **/
	private int maxMem = 0;

	/** Callback class for notification purposes **/
	private MemoryCallbackInterface callback = null;

	/**
	 * Creates a memory object of 65536 size
	 */
	public MemoryClass()
	{
		// 65536 cells cover the whole 16-bit address space.
		this.maxMem = 65536;
		memoryArray = new short[maxMem];
	}
	/**
	 * Creates a memory object keeping N words of memory space in which each cell stores
	 * a single word of the processor (16bits in the case of SPe16)
	 * @param n: Number of cells in the memory
	 */
	public MemoryClass(int n)
	{
		// With n below 65536, addresses from n upward read as 0 and ignore writes.
		this.maxMem = n;
		memoryArray = new short[maxMem];
	}

	/**
	 * Creates a memory object keeping N words of memory space in which each cell stores
	 * a single word of the processor (16bits in the case of SPe16). It communicates every
	 * action to the UI by means of the callback interface
	 * @param n: Number of cells in the memory
	 * @param callback: call back interface to catch memory events and communicate them to the
	 * 					user interface
	 */
	public MemoryClass(int n, MemoryCallbackInterface callback)
	{
		this.maxMem = n;
		memoryArray = new short[maxMem];
		this.callback = callback;
	}

	/**
	 * Sets the callback object in order to notify GUI objects of changes
	 * @param cObject: Callback object
	 */
	public void setCallBack(MemoryCallbackInterface cObject)
	{
		this.callback = cObject;
	}

	/**
	 * An address is assigned to a value and a callback is called if there is an implementation in the constructor
	 * @param address: Address where the value is to be stored
	 * @param value: Value to be stored in the address cell
	 */
	public synchronized void setWord(int address, short value)
	{
		// Masking turns sign-extended short addresses into 0..65535; for example, -1 becomes
		// 0xFFFF. Writes at or above maxMem are dropped silently.
		address&=0xFFFF;
		if (address >= 0 && address < maxMem)
		{
			memoryArray[address] = value;
			if (callback != null)
			{
				// Listeners are notified only after the cell holds the new value.
				callback.memoryChanged(address);
			}
		}
	}
	
	/**
	 * Sets a word to the specified address without notifying the UI
	 * @param address: Address where the value is to be stored
	 * @param value: Value to be stored in the address cell
	 */
	public synchronized void ssetWord(int address, short value)
	{
		address&=0xFFFF;
		if (address >= 0 && address < maxMem)
		{
			memoryArray[address] = value;
		}
		
	}

	
	
	/**
	 * Gets a word from a specified address and notifies it to the UI
	 * @param address: Address to be fetched
	 * @return Word value found in the address
	 */
	public synchronized short getWord(int address)
	{
		// The same masking applies as in setWord. Addresses at or above maxMem read as 0 and
		// trigger no callback.
		address&=0xFFFF;
		if (address >= 0 && address < maxMem)
		{
			if (callback != null)
			{
				// Every read notifies, including instruction fetches by the control unit.
				callback.memoryAccessed(address);
			}
			return memoryArray[address];
		}
		else return 0;

	}

	/**
	 * Returns the number of memory cells stored
	 * @return Size of the memory vector
	 */
	public int getMax()
	{
		return maxMem;
	}

	/**
	 * Gets a specified number of memory cells starting from a certain address and returns them as
	 * a copy in a vector of integers, in which each integer holds the address in its upper 16 bits
	 * and the word data in its 16 LSBs.
	 * @param offset: Address of the first data element
	 * @param n: Number of elements to be returned
	 * @return Vector of integers containing the memory data
	 */
	public Vector<Integer> getMemoryVector(int offset, int n)
	{
		Vector<Integer> v = new Vector<Integer>();
		
		// Offset must not be negative, because it indexes the array without masking. The loop
		// stops at maxMem, so fewer than n entries may be returned.
		for (int i = offset; i<offset+n && i < maxMem;i++)
		{
			// The mask stops a negative word from sign-extending into the address half. For
			// example, address 0x0010 holding 0xABCD gives 0x0010ABCD. Addresses from 0x8000
			// upward produce negative integers.
			v.add(((i<<16)|(0xFFFF&memoryArray[i])));
		}
		
		return v;
	}
	
	/**
	 * Returns the first 30 cells of memory
	 * @see MemoryClass#getMemoryVector(int, int)
	 * @return Vector of integers containing the memory data
	 */
	public Vector<Integer> getMemoryVector()
	{
		return getMemoryVector(0,30);
	}

}
