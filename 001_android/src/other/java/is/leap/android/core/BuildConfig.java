package is.leap.android.core;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "is.leap.android.core";
  @Deprecated
  public static final String APPLICATION_ID = "is.leap.android.core";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.3.2";
  public static final String CORE_BASE_URL = "https://api-stage.example/";
  public static final boolean IS_ANDROIDX = true;
  public static final String SDK_VERSION = "unspecified";
}
