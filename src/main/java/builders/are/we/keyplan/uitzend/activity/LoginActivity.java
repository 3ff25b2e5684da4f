/*
 * Shows a login form with company name, username and password fields. Each field has a
 * TextInputLayout and a separate line view whose drawable follows the field's error and focus
 * state. On submit, the fields are validated locally. If they pass, the company name is saved, the
 * form is disabled and the server's reachability is checked before the login request is sent. A
 * successful reply stores the user id and token, sets RESULT_OK for BootstrapActivity and
 * finishes. A global layout listener detects the soft keyboard and animates the form's top margin
 * between 0 and its layout value.
 */
package builders.are.we.keyplan.uitzend.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import builders.are.we.keyplan.uitzend.Preferences;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.api.Api;
import builders.are.we.waf.activity.LoginActivityInterface;
import builders.are.we.waf.api.responsecallback.ApiResponseCallback;
import builders.are.we.waf.libraries.utils.InterfaceUtils;
import builders.are.we.waf.libraries.volley.JSendResponse;

public class LoginActivity extends AbstractActivity implements LoginActivityInterface {

    /**
     * Applied to the Api only after the reachability check succeeds, right before the login
     * request.
     */
    private static final int REQUEST_TIMEOUT = 5000;

    private TextInputLayout mCompanyNameTextInputLayout;
    private View mCompanyNameLine;
    private EditText mCompanyNameEditText;

    private TextInputLayout mUsernameTextInputLayout;
    private EditText mUsernameView;
    private View mUsernameLine;

    private TextInputLayout mPasswordTextInputLayout;
    private View mPasswordLine;
    private EditText mPasswordView;

    private Button mSignInButton;

    private LinearLayout mLoginContentView;
    /**
     * The top margin most recently chosen by the keyboard listener. It starts at 0, so the first
     * layout pass always counts as a change.
     */
    private int loginContentViewMarginTop = 0;
    /**
     * The top margin from the layout XML, restored whenever the keyboard is judged closed.
     */
    private int defaultLoginContentViewMarginTop = 0;
    /**
     * Stays false until the keyboard is first detected. Before then, margin changes only update
     * the field and do not animate the view.
     */
    private boolean hasKeyboardOpenedBefore = false;

    ProgressBar mProgressBar;

    @Override
    protected void onCreateExtended(final Bundle savedInstanceState) {
        super.onCreateExtended(savedInstanceState);

        // Set up the login form.
        setContentView(R.layout.activity_login);

        // Company name
        mCompanyNameTextInputLayout = findViewById(R.id.companyNameTextInputLayout);
        mCompanyNameLine = findViewById(R.id.companyNameLine);
        mCompanyNameEditText = findViewById(R.id.companyNameEditText);
        // Prefilled from the last attempt, because attemptLogin saves the company name before the
        // server replies.
        mCompanyNameEditText.setText(Preferences.getCompanyName(this));

        // Each focus change redraws the field's line so it shows the focused or unfocused variant
        // of the current error state.
        mCompanyNameEditText.setOnFocusChangeListener((v, hasFocus) -> updateLineViewState(mCompanyNameTextInputLayout, mCompanyNameEditText, mCompanyNameLine));

        // Username
        mUsernameTextInputLayout = findViewById(R.id.usernameTextInputLayout);
        mUsernameView = findViewById(R.id.username);
        mUsernameLine = findViewById(R.id.usernameLine);

        mUsernameView.setOnFocusChangeListener((v, hasFocus) -> updateLineViewState(mUsernameTextInputLayout, mUsernameView, mUsernameLine));

        // Password
        mPasswordTextInputLayout = findViewById(R.id.passwordTextInputLayout);
        mPasswordLine = findViewById(R.id.passwordLine);
        mPasswordView = findViewById(R.id.password);

        mPasswordView.setOnFocusChangeListener((v, hasFocus) -> updateLineViewState(mPasswordTextInputLayout, mPasswordView, mPasswordLine));
        mPasswordView.setOnEditorActionListener((textView, id, keyEvent) -> {
            // Submits on the custom login action id or on IME_NULL, which is reported for the
            // Enter key.
            if (id == R.id.login || id == EditorInfo.IME_NULL) {
                attemptLogin();
                return true;
            }
            return false;
        });

        mSignInButton = findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(view -> attemptLogin());

        // Keyboard movement :)
        mLoginContentView = findViewById(R.id.login_content);
        // The margin from the layout file is remembered here and becomes the target while the
        // keyboard is closed; with the keyboard open the form moves up to the top.
        defaultLoginContentViewMarginTop = ((FrameLayout.LayoutParams) mLoginContentView.getLayoutParams()).topMargin;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mLoginContentView.getLayoutParams();
        // setMargins also sets the left, right and bottom margins to 0, leaving the top margin
        // from the layout as the only margin.
        layoutParams.setMargins(0, defaultLoginContentViewMarginTop, 0, 0);
        mLoginContentView.setLayoutParams(layoutParams);

        // Login visual feedback
        mProgressBar = findViewById(R.id.login_progress);
        InterfaceUtils.changeIndeterminateColor(mProgressBar, Color.WHITE);

        mLoginContentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            //r will be populated with the coordinates of your view that area still visible.
            mLoginContentView.getWindowVisibleDisplayFrame(r);

            // The root height minus the bottom of the visible frame is the part hidden by the
            // keyboard. For example, with a root height of 2000 and a visible bottom of 1200, the
            // difference is 800, above the threshold of 300, so the form moves to margin 0.
            int heightDiff = mLoginContentView.getRootView().getHeight() - r.bottom;
            int margin;

            // if more than 15% of the screen, its probably a keyboard...
            if (heightDiff > mLoginContentView.getRootView().getHeight() * 0.15) {
                margin = 0;
                hasKeyboardOpenedBefore = true;
            } else {
                margin = defaultLoginContentViewMarginTop;
            }

            // The layout listener fires on every layout pass, including those caused by the
            // animation itself. Acting only on a change in the target stops repeated restarts.
            if (margin != loginContentViewMarginTop) {
                loginContentViewMarginTop = margin;

                // only animate once the keyboard has been opened
                if (hasKeyboardOpenedBefore) {
                    Animation myAnimation = new TopMarginAnimation(mLoginContentView, loginContentViewMarginTop);
                    myAnimation.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                    mLoginContentView.startAnimation(myAnimation);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the company name is already filled in from Preferences, the cursor starts in the
        // username field.
        if (mCompanyNameEditText.getText().length() > 0) {
            mUsernameView.requestFocus();
        }
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid or missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {

        // Reset errors.
        resetError(mCompanyNameTextInputLayout, mCompanyNameEditText, mCompanyNameLine);
        resetError(mUsernameTextInputLayout, mUsernameView, mUsernameLine);
        resetError(mPasswordTextInputLayout, mPasswordView, mPasswordLine);

        // Store values at the time of the login attempt.
        final String companyName = mCompanyNameEditText.getText().toString();
        final String username = mUsernameView.getText().toString();
        final String password = mPasswordView.getText().toString();

        // cancel records that any check failed; focusView ends up on the field that should receive
        // focus.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            setError(mPasswordTextInputLayout, mPasswordView, mPasswordLine, getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            setError(mPasswordTextInputLayout, mPasswordView, mPasswordLine, getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            setError(mUsernameTextInputLayout, mUsernameView, mUsernameLine, getString(R.string.error_field_required));
            focusView = mUsernameView;
            cancel = true;
        } else if (!isUsernameValid(username)) {
            setError(mUsernameTextInputLayout, mUsernameView, mUsernameLine, getString(R.string.error_invalid_username));
            focusView = mUsernameView;
            cancel = true;
        }

        // Check for valid company name
        if (TextUtils.isEmpty(companyName)) {
            setError(mCompanyNameTextInputLayout, mCompanyNameEditText, mCompanyNameLine, getString(R.string.error_field_required));
            focusView = mCompanyNameEditText;
            cancel = true;
        } else if (!isCompanyNameValid(companyName)) {
            setError(mCompanyNameTextInputLayout, mCompanyNameEditText, mCompanyNameLine, getString(R.string.error_invalid_company_name));
            focusView = mCompanyNameEditText;
            cancel = true;
        }

        // Either all errors are shown with no request sent, or the form is valid and the request
        // goes out.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {

            // The company name is saved and given to the Api before the server replies, so it
            // persists even if the login fails.
            Preferences.setCompanyName(this, companyName);
            Api.getInstance().setCompanyName(companyName);

            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgressAndDisabledForm(true);

            //check if server is reachable, then log in via API
            Api.getInstance().isServerReachableAsynchronous(
                    () -> {
                        // The timeout is set only once the server has answered as reachable; the
                        // login reply arrives in LoginActivityResponseCallback.
                        Api.getInstance().setTimeout(REQUEST_TIMEOUT);
                        Api.getInstance().login(username, password, new LoginActivityResponseCallback());
                    },
                    () -> runOnUiThread(() -> {
                        // On an unreachable server the form is enabled again and a dialog is
                        // shown; no login request is made.
                        showProgressAndDisabledForm(false);

                        new AlertDialog.Builder(this)
                                .setMessage(R.string.message_unable_to_connect)
                                .setPositiveButton(R.string.core_ok, null).show();
                    })
            );
        }
    }

    /**
     * Picks one of four drawables from two inputs: whether an error is enabled on the layout, and
     * whether the field has focus.
     */
    private void updateLineViewState(final TextInputLayout textInputLayout, final EditText editText, View lineView) {
        if (textInputLayout.isErrorEnabled()) {
            lineView.setBackground(ContextCompat.getDrawable(this, editText.hasFocus() ? R.drawable.layer_focus_form_input_error : R.drawable.layer_no_focus_form_input_error));
        } else {
            lineView.setBackground(ContextCompat.getDrawable(this, editText.hasFocus() ? R.drawable.layer_focus_form_input : R.drawable.layer_no_focus_form_input));
        }
    }

    /**
     * Error state is cleared before the line is redrawn, because updateLineViewState reads
     * isErrorEnabled.
     */
    private void resetError(final TextInputLayout textInputLayout, final EditText editText, View lineView) {
        textInputLayout.setErrorEnabled(false);
        textInputLayout.setError(null);
        updateLineViewState(textInputLayout, editText, lineView);
    }

    /**
     * Enables the error before redrawing so the line switches to an error drawable.
     */
    private void setError(final TextInputLayout textInputLayout, final EditText editText, View lineView, String errorMessage) {
        textInputLayout.setErrorEnabled(true);
        textInputLayout.setError(errorMessage);
        updateLineViewState(textInputLayout, editText, lineView);
    }

    /**
     * More than 2 characters are required, so ab fails and abc passes.
     */
    private boolean isUsernameValid(String username) {
        //TODO: Replace this with your own logic
        return username.length() > 2;
    }

    private boolean isPasswordValid(String password) {
        //TODO: Replace this with your own logic
        return password.length() > 2;
    }

    /**
     * The same minimum of 3 characters as the other fields.
     */
    private boolean isCompanyNameValid(String companyName) {
        return companyName.length() > 2;
    }

    // Our own method to enable and disabled all the widgets + show a progress bar.
    private void showProgressAndDisabledForm(final boolean show) {

        // Disabled stuff
        mUsernameView.setEnabled(!show);
        mPasswordView.setEnabled(!show);
        mSignInButton.setEnabled(!show);
        mCompanyNameEditText.setEnabled(!show);

        // Progress
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean enableBackButtonWarning() {
        return true;
    }

    @Override
    protected String getAnalyticsActivityName() {
        return "Login";
    }

    /**
     * Receives the login reply. When the user has already left with the back button, a success
     * only finishes the screen and a failure does nothing.
     */
    class LoginActivityResponseCallback implements ApiResponseCallback {

        @Override
        public void onSuccess(final JSendResponse response) {
            // finish runs on every success, whether or not the login was cancelled. Only a login
            // that was not cancelled stores the user id and token and sets RESULT_OK, which
            // BootstrapActivity takes as a signal to restart.
            if (!isCanceledByBackButton()) {
                try {
                    // Both values come from the response's data object; a missing key throws and
                    // is captured below.
                    Preferences.setUserId(LoginActivity.this, response.getData().getInt("user_id"));
                    Preferences.setApiToken(LoginActivity.this, response.getData().getString("token"));
                } catch (final Exception e) {
                    WabApplication.captureException(e);
                    LoginActivity.this.finish();
                }
                final Intent intent = new Intent();
                setResult(RESULT_OK, intent);
            }

            // Finished
            finish();
        }

        @Override
        public void onFailure(final JSendResponse response) {
            this.onFailureAndError(response);
        }

        @Override
        public void onError(final JSendResponse response) {
            this.onFailureAndError(response);
        }

        /**
         * A 401 code whose message exactly matches the inactive-company text marks the company
         * field. Any other 401 marks the password field as incorrect. Any other code shows a toast
         * and passes a null message to the password field.
         */
        private void onFailureAndError(final JSendResponse response) {
            if (!isCanceledByBackButton()) {
                if (response.getCode() != null && response.getCode() == 401) {
                    if (response.getMessage() != null && response.getMessage().equals("company does not exists or is not active")) {
                        this.displayError(getString(R.string.error_incorrect_company_name), true);
                    } else {
                        this.displayError(getString(R.string.error_incorrect_password));
                    }
                } else {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.bootstrap_unable_to_verify_token), Toast.LENGTH_SHORT).show();
                    this.displayError(null);
                }
            }
        }

        // display special error
        private void displayError(final String errorMessage) {
            this.displayError(errorMessage, false);
        }

        /**
         * Re-enables the form and puts the error on the company field when the flag is true, or on
         * the password field otherwise. It then focuses that field and asks for the keyboard so
         * the user can retype at once.
         */
        private void displayError(final String errorMessage, boolean showForCompanyNameField) {
            showProgressAndDisabledForm(false);
            Log.d(TAG, String.format("Thread: %s", Thread.currentThread().toString()));

            EditText realFocus = null;
            TextInputLayout textInputLayout = null;
            View lineView = null;

            if (!showForCompanyNameField) {
                realFocus = mPasswordView;
                textInputLayout = mPasswordTextInputLayout;
                lineView = mPasswordLine;
            } else {
                realFocus = mCompanyNameEditText;
                textInputLayout = mCompanyNameTextInputLayout;
                lineView = mCompanyNameLine;
            }

            if (realFocus != null) {
                // The error is set before the field takes focus, so the focus listener redraws the
                // line using the error drawable.
                setError(textInputLayout, realFocus, lineView, errorMessage);
                realFocus.requestFocus();
                final InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (keyboard != null) {
                    keyboard.showSoftInput(realFocus, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }


    /**
     * Animates the view's top margin in a straight line from its value when the animation is built
     * to the target. For example, going from 120 to 0 gives 60 at interpolated time 0.5.
     */
    private class TopMarginAnimation extends Animation {
        final View view;
        final int targetTopMargin;
        final int currentTopMargin;

        TopMarginAnimation(View view, int targetTopMargin) {
            this.view = view;
            this.targetTopMargin = targetTopMargin;
            // Captured at construction, so an animation started mid-way through another one
            // continues from the margin the view has at that moment.
            this.currentTopMargin = ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.view.getLayoutParams();
            // The int cast truncates the step; at interpolated time 1 the result is exactly the
            // target.
            lp.topMargin = currentTopMargin + (int) ((targetTopMargin - currentTopMargin) * interpolatedTime);
            view.setLayoutParams(lp);
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the animation framework that this animation changes the view's layout bounds.
            return true;
        }
    }

}
