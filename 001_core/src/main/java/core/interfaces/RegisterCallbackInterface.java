/*
 * Notifies that registers changed, all or one by index, or that one was accessed.
 */
package core.interfaces;

public interface RegisterCallbackInterface {
    void registerChanged();
    void registerChanged(int register);
    void registerAccessed(int register);
}
