package com.bratedex.app;

/**
 * Row of a typed list, ordered by its kind and then by name (SharedComparator case 0).
 */
public final class ListItem {
    public Enum<?> type;
    public String name;
}
