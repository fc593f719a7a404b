package com.bratedex.app;

import d.c_2;

/**
 * Immutable pair of a name and its c_2 value.
 */
public final class NamedValue {
    public final String name;
    public final c_2 value;

    public NamedValue(String str, c_2 value) {
        name = str;
        this.value = value;
    }
}
