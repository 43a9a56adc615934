package app.syralix;

public final class BuildConfig {
    public static final boolean PUBLIC = true;
    public static final java.lang.String APPLICATION_ID = "app.syralix.phone";
    public static final java.lang.String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final java.lang.String FLAVOR = "phone";
    public static final long LICENSE_DAY_MS = 86400000L;
    public static final java.lang.String LICENSE_PUB = "MFkwEwKCSiGXcw4BATXLMfJShm1DOViSJoTEdBRWQnUydh877NpJaaq7xDJ3WnXRdF41hT2xy7lPKk8zEYS0hHZOTP+O2V4Bxf+UfVAHGttcsD45BHW+Av3IRQ==";
    public static final boolean PHONE = true;
    public static final boolean WEB_DEBUG = false;
    public static final int VERSION_CODE = 27;
    public static final java.lang.String VERSION_NAME = "2.2.4";
}
