package com.bratedex.app;

import java.util.Locale;

/**
 * Holds a string together with its {@code Locale.ROOT} lower-cased form,
 * so matching can use the cached lower-case copy.
 */
public final class LowerCaseHolder {
    public final String text;
    public final String lowerText;

    public LowerCaseHolder(String text) {
        this.text = text;
        // Locale.ROOT keeps the lower-cased form the same on every device locale.
        lowerText = text.toLowerCase(Locale.ROOT);
    }
}
