/*
 * Supported app languages; getLocale gives each one's two-letter language code, which differs from
 * the constant name.
 */
package com.drareza.mobiletoken.model;

public enum  VuLocale {
    ES("es"),
    US("en"),
    BR("pt");

    private String locale;

    VuLocale(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }
}
