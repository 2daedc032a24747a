package calletro.fitall.dk.fitall;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dk.fitall.calletro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 401020;
  public static final String VERSION_NAME = "4.1.2";
}
