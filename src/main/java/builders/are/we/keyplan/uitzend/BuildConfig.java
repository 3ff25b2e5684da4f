package builders.are.we.keyplan.uitzend;

public final class BuildConfig {

  public static final String ENV = "prod_prod";
  public static final String ENV_DISPLAY_NAME = "";

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "builders.are.we.keyplan.uitzend";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod_prod";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.3";

  /** One setting points the app at another server: -Dkeyplan.server.url=http://127.0.0.1:8089/api/v1/ */
  private static final String SERVER_URL_SETTING = System.getProperty("keyplan.server.url");

  public static final String SERVER_HOST = SERVER_URL_SETTING == null ? "api-host.example" : java.net.URI.create(SERVER_URL_SETTING).getHost();
  public static final String SENTRY_URL = "https://SENTRY_KEY@sentry.io/SENTRY_PROJECT_ID";
  public static final Integer DATABASE_VERSION = 2;
  public static final String SERVER_URL = SERVER_URL_SETTING == null ? "https://api-host.example/api/v1/" : SERVER_URL_SETTING;
  public static final String DATABASE_NAME = "app.db";
  public static final Integer SERVER_PORT = SERVER_URL_SETTING == null ? 80 : java.net.URI.create(SERVER_URL_SETTING).getPort();
}
