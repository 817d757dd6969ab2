/*
 * Callback with two no-argument notifications, padMoved and padClosed.
 */
package gui.callback;

public interface PadCallbackInterface {
	void padMoved();
	void padClosed();
}
