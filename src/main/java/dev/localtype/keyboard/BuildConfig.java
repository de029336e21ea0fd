package dev.localtype.keyboard;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dev.localtype.keyboard";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "0.5.60";
  public static final boolean MODEL_LAB = false;
  public static final boolean DIRECT_UPDATES = true;
  public static final boolean INCLUDES_GEMMA = true;
  public static final boolean INCLUDES_NANO = true;
}
