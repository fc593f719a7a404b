package app.core;

import com.bratedex.app.CompletionEntry;
import com.bratedex.app.TokenKind;

/**
 * What a completion inserts. Block keywords become a template re-indented to the current line;
 * functions get "()"; at the start of a statement (appendParens) a call or break/continue/debugger
 * also gets its ";".
 */
public final class CodeSnippets {
    /** Block keywords and their templates; "\n" lines get the current indent, "\t" one level more. */
    public static final String[][] BLOCK_SNIPPETS = {
            {"if", "if () {\n\t\n}"},
            {"for", "for (var i = 0; i < n; i++) {\n\t\n}"},
            {"while", "while () {\n\t\n}"},
            {"switch", "switch () {\n\tcase 0:\n\t\tbreak;\n}"},
            {"function", "function () {\n\t\n}"},
    };

    /** The block template for a keyword, indented for a line that starts with indent; else null. */
    public static String findSnippet(CompletionEntry item, String indent) {
        if (item == null || item.kind != TokenKind.KEYWORD || item.text == null) {
            return null;
        }
        for (String[] row : BLOCK_SNIPPETS) {
            if (row[0].equals(item.text)) {
                String ind = indent == null ? "" : indent;
                return row[1].replace("\n", "\n" + ind).replace("\t", "    ");
            }
        }
        return null;
    }

    public static String buildInsertText(CompletionEntry item, boolean appendParens, String indent) {
        String snippet = findSnippet(item, indent);
        if (snippet != null) {
            return snippet;
        }
        String text = item.text;
        if (item.callable) {
            return appendParens ? text + "();" : text + "()";
        }
        if (appendParens && item.kind == TokenKind.KEYWORD) {
            // Only continue, break and debugger reach here with appendParens.
            return text + ";";
        }
        return text;
    }
}
