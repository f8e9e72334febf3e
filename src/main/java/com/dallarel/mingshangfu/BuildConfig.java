package com.dallarel.mingshangfu;

/**
 * Automatic generated BuildConfig.java
 */
public final class BuildConfig {
    /** Application ID of your app. */
    public final static String APPLICATION_ID = "com.dallarel.mingshangfu";
    /** Whether to turn on debug mode */
    public final static boolean DEBUG = false;

    /** The version name of your application. */
    public final static String VERSION_NAME = "2119";
    /** Version number of your application. */
    public final static int VERSION_CODE = 2026042900;

    public final static String UTSVersion = "39333030463742";

    public final static String OAK = "YOUR_OAK";

    /** The current packaging type. */
    public final static String BUILD_TYPE = "release";
}
