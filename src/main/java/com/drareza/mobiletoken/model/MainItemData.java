/*
 * Holds the per-item UI state of a list entry (expanded, edit mode, countdown finished), its
 * passcode and a count of password attempts, and passes it between components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the five fields in the same order and with
 * the same types. CREATOR is what Android uses to rebuild instances from a Parcel.
 */
package com.drareza.mobiletoken.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.drareza.mobiletoken.utilities.Constants;

public class MainItemData implements Parcelable {

    private boolean isExpanded;
    private String passcode;
    private int passwordAttempts;
    private boolean inEditMode;
    private boolean counterFinished;

    public MainItemData() {
        isExpanded = false;
        // Starts as the NO_PASSCODE marker, which Constants generates and stores on its first use,
        // so a new item matches that marker until a passcode is set.
        passcode = Constants.NO_PASSCODE;
        passwordAttempts = 0;
        inEditMode = false;
        counterFinished = false;
    }

    public MainItemData(boolean isExpanded, String passcode, int passwordAttempts, boolean inEditMode, boolean counterFinished) {
        this.isExpanded = isExpanded;
        this.passcode = passcode;
        this.passwordAttempts = passwordAttempts;
        this.inEditMode = inEditMode;
        this.counterFinished = counterFinished;
    }

    public MainItemData(Parcel p_in) {
        // Defaults are set first, then readFromParcel overwrites all five fields from the Parcel.
        this();
        readFromParcel(p_in);
    }


    private void readFromParcel(Parcel p_in) {
        // Booleans were written as the bytes 1 or 0, and any nonzero byte reads back as true. The
        // read order must stay byte, string, int, byte, byte, as in writeToParcel.
        isExpanded = p_in.readByte() != 0;
        passcode = p_in.readString();
        passwordAttempts = p_in.readInt();
        inEditMode = p_in.readByte() != 0;
        counterFinished = p_in.readByte() != 0;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setIsExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public int getPasswordAttempts() {
        return passwordAttempts;
    }

    public void setPasswordAttempts(int passwordAttempts) {
        this.passwordAttempts = passwordAttempts;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    public boolean isCounterFinished() {
        return counterFinished;
    }

    public void setCounterFinished(boolean counterFinished) {
        this.counterFinished = counterFinished;
    }

    public void increasePasswordAttempts() {
        // There is no upper bound here, so callers decide when the count has reached a limit.
        passwordAttempts++;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isExpanded ? 1 : 0));
        dest.writeString(passcode);
        dest.writeInt(passwordAttempts);
        dest.writeByte((byte) (inEditMode ? 1 : 0));
        dest.writeByte((byte) (counterFinished ? 1 : 0));
    }

    public static final Parcelable.Creator<MainItemData> CREATOR
            = new Parcelable.Creator<MainItemData>() {
        public MainItemData createFromParcel(Parcel in) {
            return new MainItemData(in);
        }

        public MainItemData[] newArray(int size) {
            return new MainItemData[size];
        }
    };
}
