/*
 * Lets a device raise or lower an interrupt line given by number.
 */
package core.interfaces;

public interface InterruptInterface {
	void raiseInterruptLine(int line);
	void lowerInterruptLine(int line);
}
