/*
 * A plain mutable holder for one row's flags and counters. Every field starts false or zero,
 * except the passcode.
 */
package app.state;

import com.drareza.mobiletoken.utilities.Constants;

/**
 * State of one account row on the main screen. The passcode starts as the no-passcode marker.
 */
public final class AccountViewState {
    public boolean expanded;
    public String passcode = Constants.NO_PASSCODE;
    public int passwordAttempts;
    public boolean editMode;
    public boolean pendingExit;
}
