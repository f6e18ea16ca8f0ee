package x4;

/**
 * Receives the text typed into the passcode dialog.
 */
public interface PasscodeListener {
    void onPasscodeEntered(String pass);
}
