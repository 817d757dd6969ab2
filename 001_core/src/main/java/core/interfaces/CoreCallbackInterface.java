/*
 * Merges register, memory, PC and PSR callbacks and adds stop and error notices.
 */
package core.interfaces;

public interface CoreCallbackInterface extends RegisterCallbackInterface, MemoryCallbackInterface, PCCallbackInterface, PSRCallbackInterface {
    void allChanged();
    void procStopped();
    void error(String msg);
}
