package cd.ctccinema.kin;

public final class BuildConfig {
  public static final String APPLICATION_ID = "cd.ctccinema.kin";
  public static final String BUILD_TYPE = "debug";
  public static final String CTC_ORIGIN = "https://cinema.example";
  public static final String CTC_ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
  public static final boolean CTC_FCM_CONFIGURED = true;
  public static final boolean DEBUG = "true".equals("true");
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "4.0.0-rc9.2-internal-camera-terms-updater-ticketing";
}
