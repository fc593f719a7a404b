package com.bratedex.app;

import d.RedeemRequest;

/**
 * Immutable pair of a name and its RedeemRequest value.
 */
public final class NamedValue {
    public final String name;
    public final RedeemRequest value;

    public NamedValue(String name, RedeemRequest value) {
        this.name = name;
        this.value = value;
    }
}
