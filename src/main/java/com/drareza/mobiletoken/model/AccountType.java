/*
 * Maps each account type to a stored integer code and a string resource for its label.
 */
package com.drareza.mobiletoken.model;

import com.drareza.vumobiletoken.R;

public enum AccountType {
    TOTP(0, R.string.totp),
    HOTP(1, R.string.hotp),
    SYNC(2, R.string.sync);

    private int code;
    private int resDesc;

    AccountType(int code, int resDesc) {
        this.code = code;
        this.resDesc = resDesc;
    }

    public int getCode() {
        return this.code;
    }

    public int getResDesc() {
        return this.resDesc;
    }

    /**
     * Searches linearly by code. An unknown code, such as 7, returns null, so callers must check
     * the result.
     */
    public static AccountType getAccountType(int code) {
        for (AccountType accType : AccountType.values()) {
            if (accType.getCode() == code)
                return accType;
        }

        return null;
    }

    /**
     * Returns label resources in declaration order, so index i matches values()[i]. Because the
     * codes run 0 to 2, the index also equals the code.
     */
    public static int[] getDescriptions() {
        int[] arrayDesc = new int[AccountType.values().length];
        for (int i = 0; i < AccountType.values().length; i++)
            arrayDesc[i] = AccountType.values()[i].getResDesc();

        return arrayDesc;
    }
}
