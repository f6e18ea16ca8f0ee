/*
 * A serializable pair linking an account id to its counter value. Both are plain longs that start
 * at zero, and the setters apply no checks.
 */
package com.drareza.mobiletoken.model;

import java.io.Serializable;

/**
 * The stored HOTP counter of the account with this id.
 */
public class HotpCounter implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long counter;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCounter() {
        return counter;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }
}
