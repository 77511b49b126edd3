package in.weldano.operator;

public final class BuildConfig {
    public static final String APPLICATION_ID = "in.weldano.operator";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String PORTAL_URL = "https://fleet-web.example";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "1.1.6";
}
