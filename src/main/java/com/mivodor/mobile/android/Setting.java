package com.mivodor.mobile.android;

import java.io.Serializable;

/**
 * One account setting from the server: its type (such as ExpireDays) and its value as text.
 */
public class Setting implements Serializable {
    /**
     * Fixed, so serialized Settings stay readable while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String type;
    private String value;

    public Setting(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
