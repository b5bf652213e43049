package za.co.solrovel.ofm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "za.co.solrovel.ofm";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.296";
  public static final int VERSION_CODE = 102296;
}
