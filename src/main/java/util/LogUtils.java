package util;

import com.bratedex.app.AppLogger;

/**
 * String helpers for log lines.
 */
public final class LogUtils {

    /** Appends the exception's message to the prefix in sb and logs the line as an error. */
    public static void logException(Throwable e, StringBuilder sb, AppLogger log) {
        sb.append(e.getMessage());
        log.logError(sb.toString());
    }
}
