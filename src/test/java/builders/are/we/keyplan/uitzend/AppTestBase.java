package builders.are.we.keyplan.uitzend;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import builders.are.we.keyplan.uitzend.activity.LoginActivity;
import builders.are.we.keyplan.uitzend.activity.MainActivity;
import builders.are.we.keyplan.uitzend.api.Api;
import builders.are.we.keyplan.uitzend.utils.DateTimeFormatter;
import builders.are.we.waf.database.WabSQLiteHelper;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubApiServer;

/**
 * Runs the app under Robolectric against the stand-in API server from stubs/, which starts once
 * and gets its seed data back before every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String COMPANY = "acme";

    protected static StubApiServer server;
    protected final Platform platform = new Platform();

    /** Starts the stand-in once and points the app at it, before the app reads its settings. */
    @BeforeClass
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            server = StubApiServer.start(0, Paths.get("stubs/seed.json"));
            System.setProperty("keyplan.server.url", server.getBaseUrl());
        }
    }

    @Before
    public void setUpServer() throws Exception {
        server.reset();
        forgetProcessStatics();
    }

    /**
     * The app keeps its Api (with the token), its database helper and its date formatter (with the
     * company's time zone) in statics; a new process of the app starts them fresh.
     */
    protected static void forgetProcessStatics() {
        Api.getInstance().setApiToken("");
        Api.getInstance().setCompanyName("");
        WabSQLiteHelper.clearInstance();
        DateTimeFormatter.reset();
    }

    /** Starts the app, logs in through the login screen and waits for the main screen. */
    protected MainActivity logIn(String username, String password) {
        LoginActivity login = typeLogin(COMPANY, username, password);
        login.findViewById(R.id.sign_in_button).performClick();
        return platform.waitForActivity(MainActivity.class);
    }

    /** Starts the app and fills the login form. */
    protected LoginActivity typeLogin(String company, String username, String password) {
        platform.launch();
        return fillLogin(platform.waitForActivity(LoginActivity.class), company, username, password);
    }

    protected static LoginActivity fillLogin(LoginActivity login, String company, String username, String password) {
        ((EditText) login.findViewById(R.id.companyNameEditText)).setText(company);
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    protected static void assertTop(Platform platform, Class<? extends Activity> expected) {
        assertEquals(expected, platform.top().getClass());
    }

    @After
    public void stopSynchronization() {
        platform.stopSynchronizationService();
    }
}
