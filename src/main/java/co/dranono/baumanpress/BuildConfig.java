package co.dranono.baumanpress;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.dranono.cbirus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cbirus";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.0-cbirussia";
}
