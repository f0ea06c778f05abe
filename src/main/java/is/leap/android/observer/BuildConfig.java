package is.leap.android.observer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "is.leap.android.observer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final String CORE_BASE_URL = "https://api.vendor.example/";
  public static final String OBSERVER_SDK_VERSION = "1.0.3";
}
