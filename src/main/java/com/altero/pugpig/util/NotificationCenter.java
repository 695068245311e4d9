/*
 * Broadcasts named notifications to observers registered by name and sender, calling each matching
 * observer's method through reflection. All state is static, so every caller shares one dispatch
 * table. postNotification tracks how many posts are running at once, and addObserver and
 * removeObserver use that count to replace the table with a copy before changing it, so a loop
 * still walking the old table is not disturbed. As a result, observers added during a post are not
 * called by that post, and observers removed during it may still be.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class NotificationCenter {
    
    /**
     * Replaced rather than changed while a post is iterating; see cloneTableIfIterating.
     */
    private static ArrayList<DispatchEntry> dispatchTable = new ArrayList<DispatchEntry>();
    /**
     * Current nesting depth of postNotification calls, 0 when none is running.
     */
    private static int                      activeTableVersion;
    /**
     * Depth at which the table was last copied; when it equals the current depth, no running loop
     * holds this list, so it may be changed in place.
     */
    private static int                      clonedTableVersion;
    
    public static void postNotification(String name, Object object) {
        postNotification(name, object, null);
    }

    public static void postNotification(String name, Object object, Dictionary userInfo) {
        Notification note = new Notification(name, object, userInfo);
        try {
            // Raised before iterating, so an observer that adds or removes observers from inside
            // this loop causes the table to be copied first.
            activeTableVersion++;
            for (DispatchEntry entry : dispatchTable) {
                if (entry.matches(note)) {
                    entry.invoke(note);
                }
            }        
        } finally {
            activeTableVersion--;
            if (clonedTableVersion > activeTableVersion) {
                // A copy made by a deeper post is not iterated by any post still running, so the
                // next change at this depth need not copy the table.
                clonedTableVersion = activeTableVersion;
            }
        }
    }
    
    public static void addObserver(Object observer, String observeMethod, String name, Object object) {
        Method dispatchMethod = Dispatch.method(observer.getClass(), observeMethod, Notification.class, true);
        cloneTableIfIterating();
        DispatchEntry entry = new DispatchEntry(observer, dispatchMethod, name, object);
        dispatchTable.add(entry);
    }

    public static void removeObserver(Object observer, String name, Object object) {
        cloneTableIfIterating();
        // Walks backwards so removing index i does not shift entries not yet visited; every
        // matching entry is removed, not just the first.
        for (int i = dispatchTable.size()-1;i >= 0; i--) {
            DispatchEntry entry = dispatchTable.get(i);
            if (entry.matches(observer, name, object)) {
                dispatchTable.remove(i);
            }
        }
    }

    private static void cloneTableIfIterating() {
        if (activeTableVersion != clonedTableVersion) {
            dispatchTable = (ArrayList) dispatchTable.clone();
            clonedTableVersion = activeTableVersion;
        }
    }
    
    private static class DispatchEntry {
        private Object      observer;
        private String      name;
        private Object      object;
        private Method      method;

        private DispatchEntry(Object observer, Method method, String name, Object object) {
            this.observer = observer;
            this.method = method;
            this.name = name;
            this.object = object;
        }
        
        private boolean matches(Object observer, String name, Object object) {
            // The observer must be the very same instance, while a null name or object argument
            // matches any registered value, so removeObserver(o, null, null) drops all of o's
            // entries.
            if (this.observer != observer) {
                return false;
            }
            if (name != null && !name.equals(this.name)) {
                return false;
            }
            if (object != null && object != this.object) {
                return false;
            }
            return true;
        }
        
        private boolean matches(Notification note) {
            // A null name or object on the entry acts as a wildcard, e.g. an entry registered with
            // name null receives every notification from its object.
            if (name != null && !name.equals(note.name())) {
                return false;
            }
            if (object != null && object != note.object()) {
                return false;
            }
            return true;
        }
        
        private void invoke(Notification note) {
            // The observer method may take no argument, or one that receives the Notification.
            if (method.getParameterTypes().length == 0) {
                Dispatch.invokeMethod(method, observer);
            } else {
                Dispatch.invokeMethod(method, observer, note);
            }
        }
    }
}
