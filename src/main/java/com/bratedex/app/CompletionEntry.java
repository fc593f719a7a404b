package com.bratedex.app;

/**
 * One row of the completion popup. text is the identifier inserted, label and detail are what the
 * row shows, signature is the API's call form such as "click(x, y)" (null when unknown), callable
 * marks functions, documented marks API names with a page in the API manual.
 */
public final class CompletionEntry {
    public final String text;
    public final TokenKind kind;
    public String label;
    public String detail;
    public String signature;
    public boolean callable;
    public boolean documented;

    public CompletionEntry(String text, TokenKind kind) {
        this.text = text;
        this.kind = kind;
        this.label = text;
        this.detail = kind.label;
    }
}
