/*
 * Holds a name and a count in final fields set by the constructor.
 */
package com.bratedex.app;

public final class NamedCount {

    public NamedCount(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public final int count;
    public final String name;
}
