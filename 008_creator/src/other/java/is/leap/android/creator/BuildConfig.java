package is.leap.android.creator;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "is.leap.android.creator";
  @Deprecated
  public static final String APPLICATION_ID = "is.leap.android.creator";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.3.3";
  public static final boolean IS_ANDROIDX = true;
  public static final String LEAP_CREATOR_BASE_URL = "https://backend.example/";
  public static final String STREAMING_BASE_URL = "wss://stream.example/ws";
}
