/*
 * Notifies that memory changed, as a whole or at one address, or was accessed.
 */
package core.interfaces;

public interface MemoryCallbackInterface {
    void memoryChanged();
    void memoryChanged(int address);
    void memoryAccessed(int address);
}
