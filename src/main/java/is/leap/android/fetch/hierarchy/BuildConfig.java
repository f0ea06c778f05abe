package is.leap.android.fetch.hierarchy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "is.leap.android.fetch.hierarchy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
}
