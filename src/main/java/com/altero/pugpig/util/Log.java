/*
 * Forwards printf-style log calls to PPLog.Log unchanged.
 */
package com.altero.pugpig.util;

public final class Log {
    private Log() {
    }

    public static void log(String format, Object... args) {
        PPLog.Log(format, args);
    }
}
