package builders.are.we.keyplan.uitzend.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.AppTestBase;
import builders.are.we.keyplan.uitzend.Platform;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.activity.LoginActivity;

import org.junit.Test;

/** J1 start / restore, J3 push token, J8 account info, J30 log out, J31 leave. */
public class SessionTest extends AppTestBase {

    @Test
    public void startWithoutTokenShowsTheLoginForm() {
        platform.launch();
        assertEquals("v1.3.20", ((TextView) platform.top().findViewById(R.id.appVersionTextView)).getText().toString());

        LoginActivity login = platform.waitForActivity(LoginActivity.class);
        assertTrue(login.findViewById(R.id.companyNameEditText) instanceof EditText);
        assertTrue(login.findViewById(R.id.username).isShown());
        assertTrue(login.findViewById(R.id.password).isShown());
        assertTrue(Platform.visibleTexts(login).contains(login.getString(R.string.action_sign_in)));
    }
}
