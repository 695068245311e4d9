/*
 * Logs debug messages under one fixed tag. It formats printf-style only when arguments are given,
 * and falls back first to plain joining and then to stderr, so logging itself never raises.
 */
package com.altero.pugpig.util;

/**
 * The one debug logger: printf-style, written to android.util.Log. Helper.Log and Log.log call it.
 */
public final class PPLog {
    public static final String TAG = "Pugpig";

    private PPLog() {
    }

    /**
     * Never throws: it is called inside catch blocks, so a bad format or null args still log.
     */
    public static void Log(String format, Object... args) {
        String message;
        try {
            // With no arguments the format is used as the literal message, so a '%' in plain text
            // cannot throw; a null format prints as "null".
            message = (args == null || args.length == 0) ? String.valueOf(format) : String.format(format, args);
        } catch (Exception e) {
            // On a bad pattern or an argument mismatch, the raw format and each argument are
            // joined with spaces instead, so the logged values are kept.
            StringBuilder sb = new StringBuilder(String.valueOf(format));
            if (args != null) {
                for (Object arg : args)
                    sb.append(' ').append(arg);
            }
            message = sb.toString();
        }
        try {
            android.util.Log.d(TAG, message);
        } catch (Throwable t) {
            // No android.util.Log at hand (plain JVM): fall back to stderr.
            System.err.println(TAG + ": " + message);
        }
    }
}
