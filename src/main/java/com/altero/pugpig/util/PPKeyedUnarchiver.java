/*
 * Two static pass-throughs that forward archiving and unarchiving of an object graph at a file
 * path straight to Scrapbook, with no checks of their own.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.scrapbooking.Scrapbook;

/**
 * Archives object graphs to files with Java serialization; the code lives in Scrapbook.
 */
public class PPKeyedUnarchiver {

    /**
     * Null for a missing, unreadable or incompatible archive.
     */
    public static Object unarchiveObjectWithFile(String path) {
        return Scrapbook.unarchiveObjectWithFile(path);
    }

    public static boolean archiveRootObject(Object rootObject, String path) {
        return Scrapbook.archiveRootObject(rootObject, path);
    }
}
