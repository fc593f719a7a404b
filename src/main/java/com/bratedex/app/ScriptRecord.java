/*
 * Immutable record of a script's id, name, description and enabled state, which are set once
 * through the constructor.
 */
package com.bratedex.app;

public final class ScriptRecord {
    public final String name;
    public final boolean enabled;
    public final int id;
    public final String description;

    /**
     * The arguments come in the order id, name, description, enabled.
     */
    public ScriptRecord(int id, String name, String description, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
        this.id = id;
        this.description = description;
    }
}
