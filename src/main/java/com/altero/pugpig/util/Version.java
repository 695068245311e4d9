/*
 * Holds fixed product version and build identifiers plus a combined display string.
 */
package com.altero.pugpig.util;

public class Version {
    public static final String productVersion = "2.7.2";
    public static final String build = "b9f6122";
    public static final String displayVersion = "Pugpig 2.7.2 (b9f6122)";
}
