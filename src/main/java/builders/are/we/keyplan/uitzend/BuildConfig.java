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

  public static final String SERVER_HOST = "api-host.example";
  public static final String SENTRY_URL = "https://SENTRY_KEY@sentry.io/SENTRY_PROJECT_ID";
  public static final Integer DATABASE_VERSION = 2;
  public static final String SERVER_URL = "https://api-host.example/api/v1/";
  public static final String DATABASE_NAME = "app.db";
  public static final Integer SERVER_PORT = 80;
}
