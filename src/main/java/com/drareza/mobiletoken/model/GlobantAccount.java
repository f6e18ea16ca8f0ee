/*
 * A serializable holder whose only field, name, has a getter and no setter.
 */
package com.drareza.mobiletoken.model;

import java.io.Serializable;

public class GlobantAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }
}
