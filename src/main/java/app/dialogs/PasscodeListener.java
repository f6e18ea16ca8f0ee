/*
 * One-method callback receiving the text entered in a dialog.
 */
package app.dialogs;

/**
 * Receives the text typed into the passcode dialog.
 */
public interface PasscodeListener {
    void onPasscodeEntered(String pass);
}
