/*
 * Holds a notification's name, the object it concerns and an optional user-info Dictionary. All
 * three are final and set only in the constructor.
 */
package com.altero.pugpig.util;

/**
 * An immutable notification posted through NotificationCenter (NSNotification).
 */
public class Notification {
    private final String name;
    private final Object object;
    private final Dictionary userInfo;

    public Notification(String name, Object object, Dictionary userInfo) {
        this.name = name;
        this.object = object;
        // The Dictionary is kept by reference, so later changes to it by the poster are visible to
        // every receiver.
        this.userInfo = userInfo;
    }

    public String name() {
        return name;
    }

    public Object object() {
        return object;
    }

    /**
     * May be null.
     */
    public Dictionary userInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        return "Notification{" + name + ", " + object + ", " + userInfo + "}";
    }
}
