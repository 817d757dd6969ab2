/*
 * Gets and sets a device's base address and interrupt line, and reports its memory size.
 */
package core.interfaces;

public interface DeviceInterface {

	void setBaseAddress(int baseAddr);
	void setInterruptLine(int line);
	int getBaseAddress();
	int getInterruptLine();
	int getMemSize();
	
}
