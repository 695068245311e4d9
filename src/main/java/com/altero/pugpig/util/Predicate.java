/*
 * A single-method test used to filter values of any type.
 */
package com.altero.pugpig.util;

/**
 * A filter callback; Predicate&lt;Dictionary&gt; tests a page's properties.
 */
public interface Predicate<T> {
    boolean test(T object);
}
