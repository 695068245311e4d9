package com.altero.pugpig.products.lib;

public final class BuildConfig {
    @Deprecated
    public static final String APPLICATION_ID = "com.altero.pugpig.products.lib";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1585251843;
    public static final String VERSION_NAME = "2.5.7 (3819afe)";
    public static final boolean DEBUG = false;


    public static final String KG_GIT_HASH = "b9f6122";
    public static final String KG_VERSION_NAME = "2.7.2";
    public static final String LIBRARY_PACKAGE_NAME = "com.altero.pugpig.products.lib";
    public static final String PPFM_GIT_HASH = "3819afe";
    public static final String PPFM_MAJOR_VERSION = "2.5.7";
    public static final Boolean STRICT_MODE = false;
}
