package core.interfaces;

/**
 * Single no-argument callback fired when PSR changes.
 */
public interface PSRCallbackInterface {
    void PSRChanged();
}
