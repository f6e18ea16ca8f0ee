/*
 * A serializable bean accessed field by field through plain getters and setters that apply no
 * checks. Every field stays null, zero or false until its setter is called.
 */
package com.drareza.mobiletoken.model;

import java.io.Serializable;

/**
 * A stored token account. Identity equality is kept: accounts are HashMap keys of the timers.
 * period is in milliseconds.
 */
public class Account implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored accounts readable across class changes, as long as
     * those changes stay serialization-compatible.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String userId;
    private boolean vuAccount;
    /**
     * True when seed holds text encoded with a passcode rather than the plain seed. Coupon
     * accounts set it true while their passcode is still the no-passcode marker.
     */
    private boolean passcodeEncodedSeed;
    private String passcode;
    private String seed;
    private AccountType type;
    private String domain;
    /**
     * The code length shown for the account; coupon accounts use 6.
     */
    private int digits;
    /**
     * For example, 40000 is a 40-second period. The row's countdown bar uses this value as its
     * maximum.
     */
    private long period;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isVuAccount() {
        return vuAccount;
    }

    public void setVuAccount(boolean vuAccount) {
        this.vuAccount = vuAccount;
    }

    public boolean isPasscodeEncodedSeed() {
        return passcodeEncodedSeed;
    }

    public void setPasscodeEncodedSeed(boolean passcodeEncodedSeed) {
        this.passcodeEncodedSeed = passcodeEncodedSeed;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public AccountType getType() {
        return type;
    }

    public void setType(AccountType type) {
        this.type = type;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getDigits() {
        return digits;
    }

    public void setDigits(int digits) {
        this.digits = digits;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }
}
