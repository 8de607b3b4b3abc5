package club.telvilix.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "example.vpnapp.vpn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "public";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.4";
  public static final Boolean ADMIN = false;
  public static final String AUTH_BASE = "https://api.vpnapp.example";
  public static final Boolean EXTERNAL_LOGIN = true;
  public static final Boolean EXTERNAL_PAYMENTS = true;
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";
  public static final String PAYMENT_BACKEND_URL = "https://payments.vpnapp.example";
  public static final String SHIELD_BASE_URL = "https://shield.vpnapp.example:18443/";
  public static final Boolean SELF_UPDATE = true;
  public static final Boolean WALLET_ENABLED = false;
}
