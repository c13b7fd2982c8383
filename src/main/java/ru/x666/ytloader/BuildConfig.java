package ru.x666.ytloader;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "ru.x666.ytloader";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.6";
    public static final int VERSION_CODE = 7;
    public static final boolean DEBUG_BUILD = false;
    public static final String API_URL = "https://ytloader.example";
    public static final boolean ADS_DEMO = false;
}
