package com.bratedex.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JavaScript reading behind code completion: where regex literals are, what a member chain
 * before a '.' is, and the candidates for a prefix (the script's own functions and variables, the
 * app's API from the manual, JavaScript built-ins and keywords).
 */
public final class CodeAnalyzer {
    /** The keywords offered by completion. */
    public static final List<String> keywords = Arrays.asList("var", "let", "const", "function", "return", "if", "else",
            "for", "while", "do", "break", "continue", "switch", "case", "default", "try", "catch", "finally", "throw",
            "new", "typeof", "instanceof", "in", "of", "delete", "void", "this", "true", "false", "null", "undefined",
            "class", "extends", "debugger");
    /** Global JavaScript objects and functions. */
    public static final List<String> builtins = Arrays.asList("Math", "JSON", "console", "Object", "Array", "String",
            "Number", "Boolean", "Date", "RegExp", "parseInt", "parseFloat", "isNaN", "isFinite", "module", "exports");
    /** Members of the built-in objects; "()" marks a method. */
    public static final HashMap<String, String[]> BUILTIN_MEMBERS = new HashMap<>();
    public static final String[] STRING_MEMBERS = {"length", "indexOf()", "lastIndexOf()", "includes()", "startsWith()",
            "endsWith()", "substring()", "slice()", "split()", "replace()", "trim()", "toLowerCase()", "toUpperCase()",
            "charAt()", "match()"};
    public static final String[] ARRAY_MEMBERS = {"length", "push()", "pop()", "shift()", "unshift()", "indexOf()",
            "join()", "slice()", "splice()", "forEach()", "map()", "filter()", "concat()", "sort()", "reverse()"};
    /** Functions that return text, so their results get string members. */
    public static final List<String> STRING_RESULTS = Arrays.asList("ocr", "ocrRegion", "getClip", "readFile", "prompt",
            "dumpNodes", "getDeviceModel", "getAndroidVersion", "colorToHex", "filesDir", "imagesDir", "scanQR",
            "scanQRFile", "getCurrentPackage", "getCurrentActivity", "getOrientation", "getLocalIP");
    /** Functions that return lists. */
    public static final List<String> ARRAY_RESULTS = Arrays.asList("listFiles", "listImages", "findImages", "findColors",
            "ocrResults", "ocrResultsRegion", "getNodeInfos");
    public static final int MAX_RESULTS = 50;
    /** Application context (MultiCallbackHandler kind 2) for reading the API manual. */
    public static MultiCallbackHandler callback;

    static {
        BUILTIN_MEMBERS.put("Math", new String[]{"abs()", "floor()", "ceil()", "round()", "random()", "max()", "min()",
                "pow()", "sqrt()", "PI"});
        BUILTIN_MEMBERS.put("JSON", new String[]{"stringify()", "parse()"});
        BUILTIN_MEMBERS.put("console", new String[]{"log()", "info()", "warn()", "error()"});
        BUILTIN_MEMBERS.put("Object", new String[]{"keys()", "assign()"});
        BUILTIN_MEMBERS.put("Array", new String[]{"isArray()"});
        BUILTIN_MEMBERS.put("Date", new String[]{"now()"});
        BUILTIN_MEMBERS.put("String", new String[]{"fromCharCode()"});
        BUILTIN_MEMBERS.put("Number", new String[]{"isInteger()", "parseInt()", "parseFloat()"});
        BUILTIN_MEMBERS.put("module", new String[]{"exports"});
    }

    public static final Pattern FUNCTION_DECL = Pattern.compile("\\bfunction\\s+([A-Za-z_$][\\w$]*)\\s*\\(([^)]*)\\)");
    public static final Pattern VAR_DECL = Pattern.compile("\\b(?:var|let|const)\\s+([A-Za-z_$][\\w$]*)\\s*(=\\s*([A-Za-z_$][\\w$.]*)?\\s*([('\"\\[{]?))?");
    public static final Pattern PARAMS = Pattern.compile("\\bfunction\\s*[A-Za-z_$]?[\\w$]*\\s*\\(([^)]*)\\)");

    /**
     * Whether the '/' at pos starts a regex literal rather than a division: true at the start, after
     * an operator or an opening bracket, and after return, typeof and the other words of
     * EditorActivity.JS_KEYWORDS_BEFORE_EXPRESSION; false after a name, a number, a string or a
     * closing bracket.
     */
    public static boolean isRegexStart(int pos, String src) {
        if (pos < 0 || pos >= src.length() || src.charAt(pos) != '/') return false;
        if (pos + 1 < src.length() && (src.charAt(pos + 1) == '/' || src.charAt(pos + 1) == '*')) return false;
        int k = pos - 1;
        while (k >= 0 && (src.charAt(k) == ' ' || src.charAt(k) == '\t')) k--;
        if (k < 0 || src.charAt(k) == '\n') return true;
        char pc = src.charAt(k);
        if (pc == ')' || pc == ']' || pc == '\'' || pc == '"' || pc == '`') return false;
        if (Character.isLetterOrDigit(pc) || pc == '_' || pc == '$') {
            int ws = k;
            while (ws >= 0 && (Character.isLetterOrDigit(src.charAt(ws)) || src.charAt(ws) == '_' || src.charAt(ws) == '$')) ws--;
            return EditorActivity.JS_KEYWORDS_BEFORE_EXPRESSION.contains(src.substring(ws + 1, k + 1));
        }
        return true;
    }

    /**
     * The index just past the regex literal starting at pos, flags included; pos itself when the
     * literal is not closed on its line (or before len).
     */
    public static int findRegexEnd(int pos, int len, String src) {
        int end = Math.min(len, src.length());
        boolean inClass = false;
        int i = pos + 1;
        while (i < end) {
            char c = src.charAt(i);
            if (c == '\\') {
                i += 2;
                continue;
            }
            if (c == '\n') return pos;
            if (c == '[') inClass = true;
            else if (c == ']') inClass = false;
            else if (c == '/' && !inClass) {
                i++;
                while (i < end && Character.isLetter(src.charAt(i))) i++;
                return i;
            }
            i++;
        }
        return pos;
    }

    /**
     * The start of the member chain that ends at the '.' at dotPos: names, dots and balanced
     * (...) or [...] groups, e.g. "text('x').findOne(3000)" for "text('x').findOne(3000).".
     * Returns dotPos when nothing usable stands before the dot.
     */
    public static int findChainStart(int dotPos, String src) {
        int i = dotPos - 1;
        while (i >= 0) {
            char c = src.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.') {
                i--;
            } else if (c == ')' || c == ']') {
                char open = c == ')' ? '(' : '[';
                int depth = 0;
                while (i >= 0) {
                    char d = src.charAt(i);
                    if (d == c) depth++;
                    else if (d == open && --depth == 0) break;
                    i--;
                }
                if (i < 0) return dotPos;
                i--;
            } else {
                break;
            }
        }
        int start = i + 1;
        // The chain must begin with a name, not a dot or a bare group.
        while (start < dotPos && src.charAt(start) == '.') start++;
        if (start >= dotPos || !(Character.isLetter(src.charAt(start)) || src.charAt(start) == '_' || src.charAt(start) == '$')) {
            return dotPos;
        }
        return start;
    }

    /** "text('x').findOne(3000)" → ["text()", "findOne()"]: names, with "()" after calls. */
    public static List<String> chainParts(String chain) {
        ArrayList<String> parts = new ArrayList<>();
        StringBuilder name = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < chain.length(); i++) {
            char c = chain.charAt(i);
            if (c == '(' || c == '[') {
                if (depth == 0 && c == '(') name.append("()");
                depth++;
            } else if (c == ')' || c == ']') {
                depth--;
            } else if (depth == 0) {
                if (c == '.') {
                    parts.add(name.toString());
                    name.setLength(0);
                } else {
                    name.append(c);
                }
            }
        }
        parts.add(name.toString());
        return parts;
    }

    /**
     * Members for "chain.prefix": the fields of what an API call returns (r = httpGet(...) gives
     * ok, status, body), members of built-in objects, string and list members for results that
     * are text or lists, and every "chain.name" already written in the script.
     */
    public static List<CompletionEntry> memberCompletions(String chain, String prefix, int dotPos, String src) {
        LinkedHashMap<String, CompletionEntry> out = new LinkedHashMap<>();
        List<String> parts = chainParts(chain);
        String root = parts.get(0);
        String type = null;
        if (parts.size() == 1 && !root.endsWith("()")) {
            // A variable: what was it assigned from?
            String assigned = assignedFrom(root, src, dotPos);
            if (assigned != null) type = assigned;
        } else {
            String last = parts.get(parts.size() - 1);
            if (last.endsWith("()")) type = last;
        }
        if (parts.size() == 1 && BUILTIN_MEMBERS.containsKey(root)) {
            addMembers(out, BUILTIN_MEMBERS.get(root), prefix, TokenKind.BUILTIN);
        }
        if (type != null) {
            String fn = type.endsWith("()") ? type.substring(0, type.length() - 2) : type;
            if (type.equals("\"") || STRING_RESULTS.contains(fn)) {
                addMembers(out, STRING_MEMBERS, prefix, TokenKind.BUILTIN);
            } else if (type.equals("[") || ARRAY_RESULTS.contains(fn)) {
                addMembers(out, ARRAY_MEMBERS, prefix, TokenKind.BUILTIN);
            } else {
                ApiCatalog.Entry entry = manualEntry(fn);
                if (entry != null) {
                    for (String field : entry.fields) {
                        addMember(out, field, prefix, TokenKind.API, entry.signature);
                    }
                }
            }
        }
        // Names already used after the same chain in this script.
        Matcher m = Pattern.compile(Pattern.quote(chain) + "\\.([A-Za-z_$][\\w$]*)(\\s*\\()?").matcher(src);
        while (m.find()) {
            if (m.start(1) == dotPos + 1) continue;
            addMember(out, m.group(1) + (m.group(2) != null ? "()" : ""), prefix, TokenKind.VARIABLE, null);
        }
        return new ArrayList<>(out.values());
    }

    /**
     * What the variable name was last assigned before pos: a function name ("httpGet"), "\"" for a
     * string literal, "[" for a list, "{" for an object, or null.
     */
    public static String assignedFrom(String name, String src, int pos) {
        Matcher m = Pattern.compile("\\b" + Pattern.quote(name) + "\\s*=\\s*([A-Za-z_$][\\w$]*)?\\s*([('\"\\[{]?)").matcher(src);
        String found = null;
        while (m.find() && m.start() < pos) {
            if (m.start() > 0 && src.charAt(m.start() - 1) == '.') continue;
            // "x == y" compares, it does not assign.
            if (m.end() < src.length() && src.charAt(m.end()) == '=') continue;
            String fn = m.group(1);
            String open = m.group(2);
            if (fn != null && "(".equals(open)) {
                found = fn;
            } else if (fn == null && ("'".equals(open) || "\"".equals(open))) {
                found = "\"";
            } else if (fn == null && ("[".equals(open) || "{".equals(open))) {
                found = open;
            } else {
                found = null;
            }
        }
        return found;
    }

    public static void addMembers(LinkedHashMap<String, CompletionEntry> out, String[] members, String prefix, TokenKind kind) {
        for (String member : members) {
            addMember(out, member, prefix, kind, null);
        }
    }

    public static void addMember(LinkedHashMap<String, CompletionEntry> out, String member, String prefix, TokenKind kind, String source) {
        boolean call = member.endsWith("()");
        String name = call ? member.substring(0, member.length() - 2) : member;
        if (out.containsKey(name) || !name.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) return;
        CompletionEntry item = new CompletionEntry(name, kind);
        item.callable = call;
        item.label = call ? name + "()" : name;
        if (source != null) item.detail = source;
        out.put(name, item);
    }

    /**
     * Candidates for an identifier prefix at cursor: the script's functions and variables first,
     * then the API, built-ins and keywords; exact-case prefix matches before the others.
     */
    public static List<CompletionEntry> identifierCompletions(String prefix, String src, int cursor) {
        LinkedHashMap<String, CompletionEntry> out = new LinkedHashMap<>();
        String lower = prefix.toLowerCase(Locale.ROOT);
        // The script's own functions, with their parameters.
        Matcher fm = FUNCTION_DECL.matcher(src);
        while (fm.find()) {
            String name = fm.group(1);
            if (!matches(name, prefix, lower) || out.containsKey(name)) continue;
            CompletionEntry item = new CompletionEntry(name, TokenKind.FUNCTION);
            item.callable = true;
            item.signature = name + "(" + fm.group(2).trim() + ")";
            item.label = item.signature;
            out.put(name, item);
        }
        // Variables declared with var, let or const; the one being typed right now is left out.
        Matcher vm = VAR_DECL.matcher(src);
        while (vm.find()) {
            String name = vm.group(1);
            if (vm.end(1) == cursor || !matches(name, prefix, lower) || out.containsKey(name)) continue;
            boolean module = "require".equals(vm.group(3));
            out.put(name, new CompletionEntry(name, module ? TokenKind.EXPORT : TokenKind.VARIABLE));
        }
        // Function parameters.
        Matcher pm = PARAMS.matcher(src);
        while (pm.find()) {
            for (String p : pm.group(1).split(",")) {
                String name = p.trim();
                if (name.isEmpty() || !matches(name, prefix, lower) || out.containsKey(name)) continue;
                if (pm.start(1) <= cursor && cursor <= pm.end(1)) continue;
                out.put(name, new CompletionEntry(name, TokenKind.VARIABLE));
            }
        }
        for (String name : new java.util.TreeSet<>(SyntaxHighlighter.API_NAMES)) {
            if (!matches(name, prefix, lower) || out.containsKey(name)) continue;
            CompletionEntry item = new CompletionEntry(name, TokenKind.API);
            item.callable = true;
            ApiCatalog.Entry entry = manualEntry(name);
            if (entry != null) {
                item.signature = entry.signature;
                item.label = entry.signature;
                item.detail = entry.description;
                item.documented = true;
            }
            out.put(name, item);
        }
        for (String name : builtins) {
            if (!matches(name, prefix, lower) || out.containsKey(name)) continue;
            CompletionEntry item = new CompletionEntry(name, TokenKind.BUILTIN);
            item.callable = Character.isLowerCase(name.charAt(0)) && !name.equals("console") && !name.equals("module") && !name.equals("exports");
            out.put(name, item);
        }
        for (String name : keywords) {
            if (!matches(name, prefix, lower) || out.containsKey(name)) continue;
            out.put(name, new CompletionEntry(name, TokenKind.KEYWORD));
        }
        // A word typed in full that is only itself offers nothing.
        ArrayList<CompletionEntry> exact = new ArrayList<>();
        ArrayList<CompletionEntry> rest = new ArrayList<>();
        for (CompletionEntry item : out.values()) {
            if (item.text.startsWith(prefix)) exact.add(item);
            else rest.add(item);
        }
        exact.addAll(rest);
        if (exact.size() == 1 && exact.get(0).text.equals(prefix) && exact.get(0).kind == TokenKind.VARIABLE) {
            exact.clear();
        }
        return exact.size() > MAX_RESULTS ? new ArrayList<>(exact.subList(0, MAX_RESULTS)) : exact;
    }

    public static boolean matches(String name, String prefix, String lowerPrefix) {
        return name.length() >= prefix.length() && name.toLowerCase(Locale.ROOT).startsWith(lowerPrefix);
    }

    /** The manual's entry through the application context, or null. */
    public static ApiCatalog.Entry manualEntry(String name) {
        MultiCallbackHandler cb = callback;
        if (cb == null || !(cb.target instanceof Context)) return null;
        return ApiCatalog.find((Context) cb.target, name);
    }
}
