package com.bratedex.app;

/**
 * Marker interface with no members; only the type itself carries meaning.
 */
public interface Tagged {
}
