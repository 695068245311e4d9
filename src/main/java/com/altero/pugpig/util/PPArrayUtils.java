/*
 * Compares two lists by size and then position by position, with a null element matching only
 * null.
 */
package com.altero.pugpig.util;

import java.util.List;

public class PPArrayUtils {

    /**
     * Null-safe: two nulls are equal; otherwise same size and element-wise equals.
     */
    public static boolean arraysAreEqual(List<?> a, List<?> b) {
        // The same reference, including both null, is equal at once. For example, [1, null] equals
        // [1, null] but not [null, 1].
        if (a == b)
            return true;
        if (a == null || b == null || a.size() != b.size())
            return false;
        for (int i = 0; i < a.size(); i++) {
            Object x = a.get(i);
            Object y = b.get(i);
            if (x == null ? y != null : !x.equals(y))
                return false;
        }
        return true;
    }
}
