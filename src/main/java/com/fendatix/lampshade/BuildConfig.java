package com.fendatix.lampshade;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.fendatix.lampshade";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 94;
    public static final String VERSION_NAME = "0.4.90";
    public static final boolean LOCAL_PERFORMANCE_PROFILE = false;
    public static final String UPDATE_ENDPOINT = "https://updates.example/v1/app-updates/check";
    public static final String UPDATE_APP_KEY = "lampshade-tablet";
    public static final String UPDATE_CHANNEL = "production";
}
