package com.velnovex;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velnovex";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "2.4.1";
    public static final boolean DEV_BACKEND = false;
    public static final boolean SHOW_QA_MODE_EXTRA = false;
}
