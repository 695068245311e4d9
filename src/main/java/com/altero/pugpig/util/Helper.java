/*
 * Holds static helpers: Log forwards to PPLog, and constructClass builds an object reflectively
 * through its no-argument constructor.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Constructor;

public final class Helper {
    private Helper() {
    }

    public static void Log(String format, Object... args) {
        PPLog.Log(format, args);
    }

    /**
     * Creates an instance through the no-arg constructor; null when cls is null or it fails.
     */
    public static Object constructClass(Class cls) {
        if (cls == null)
            return null;
        try {
            Constructor constructor = cls.getDeclaredConstructor();
            // setAccessible lets a private no-arg constructor be used. Any failure is logged and
            // gives null, such as no such constructor, an abstract class or an exception in the
            // constructor.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            PPLog.Log("Helper.constructClass: cannot construct %s: %s", cls.getName(), e);
            return null;
        }
    }
}
