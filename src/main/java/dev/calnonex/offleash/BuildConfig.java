package dev.calnonex.offleash;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "dev.calnonex.offleash.hunt";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "hunt";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "0.10.1-hunt1";
  public static final String EDITION_LABEL = "HUNT BUILD";
}
