package com.bratedex.app;

/**
 * Converts each ScriptManager.ScriptInfo input through ScriptEngine.mapScriptInfo.
 */
public final class ScriptInfoMapper implements java.util.function.Function {
    @Override public final Object apply(Object input) {
        return ScriptEngine.mapScriptInfo((ScriptManager.ScriptInfo) input);
    }
}
