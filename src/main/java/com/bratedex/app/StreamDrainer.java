/*
 * Drains one stream of a Process into the shared StringBuilder on whatever thread runs it: mode 0
 * uses ScriptEngine.Bridge.drainProcessOutput, and any other mode uses drainProcessError.
 */
package com.bratedex.app;

public final class StreamDrainer implements Runnable {
    public final int mode;
    public final Process process;
    public final StringBuilder output;

    public StreamDrainer(Process p, StringBuilder s, int i) {
        mode = i;
        process = p;
        output = s;
    }

    @Override
    public final void run() {
        int i = mode;
        StringBuilder s = output;
        Process p = process;
        switch (i) {
            case 0: {
                ScriptEngine.Bridge.drainProcessOutput(p, s);
                break;
            }
            default: {
                ScriptEngine.Bridge.drainProcessError(p, s);
                break;
            }
        }
    }
}
