package config;

/**
 * Public static fields, so any class can read or change these values at run time.
 */
public final class Settings {
  public static boolean recommendImagesEnabled = true;
  
  /**
   * Kept as strings, so leading zeros such as in "016" survive.
   */
  public static String versionCode = "64";
  
  public static String buildCode = "016";
  
  public static String channelCode = "Z600";
  
  public static boolean debugMode = false;
}
