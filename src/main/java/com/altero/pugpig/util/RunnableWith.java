/*
 * A callback that takes one value and returns nothing.
 */
package com.altero.pugpig.util;

/**
 * A one-argument callback.
 */
public interface RunnableWith<T> {
    void run(T object);
}
