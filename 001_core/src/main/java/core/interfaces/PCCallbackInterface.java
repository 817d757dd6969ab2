/*
 * Single no-argument callback fired when PC changes.
 */
package core.interfaces;

public interface PCCallbackInterface {
    void PCChanged();
}
