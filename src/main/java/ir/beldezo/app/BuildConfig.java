package ir.beldezo.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ir.beldezo.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "play";
  public static final int VERSION_CODE = 60;
  public static final String VERSION_NAME = "1.36.0";
  public static final String BELDEZO_FLAVOR = "play";
  public static final String BELDEZO_CHANNEL = "play";
  public static final String BELDEZO_LIVE_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEoxPAYcmPtKbEuLLcAX3GIJHE2z2NDjDmrsPgo4Ci4AdN0bivyQl1j6JFh8I/3wXXKo4eielnZiGxkRAVd1qT5A==";
  public static final int BELDEZO_NATIVE_API = 3;
}
