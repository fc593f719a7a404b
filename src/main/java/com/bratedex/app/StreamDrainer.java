package com.bratedex.app;

/**
 * Mode 0 drains stdout and any other mode drains stderr into the builder. An unread full pipe can
 * stall the process, so each stream gets its own Runnable.
 */
public final class StreamDrainer implements Runnable {
    public final int mode;
    public final Process process;
    public final StringBuilder output;

    public StreamDrainer(Process process, StringBuilder output, int mode) {
        this.mode = mode;
        this.process = process;
        this.output = output;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ScriptEngine.Bridge.drainProcessOutput(process, output);
                break;
            }
            default: {
                ScriptEngine.Bridge.drainProcessError(process, output);
                break;
            }
        }
    }
}
