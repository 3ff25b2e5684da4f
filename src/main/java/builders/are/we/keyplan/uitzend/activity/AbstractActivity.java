/*
 * Base activity for the app's screens. On creation it colors the status bar, and on every
 * base-context attach it applies the language stored in Preferences. Between onResume and onPause
 * it listens through LocalBroadcastManager for the user-unauthorized and server-timezone-changed
 * broadcasts; each ends in a dialog that clears stored data and restarts at BootstrapActivity. It
 * also has helpers that launch NewTaskActivity with optional extras, and one permission flow that
 * reports through PermissionResultCallback. That flow only completes because
 * onRequestPermissionsResult forwards results to PermissionManager.
 */
package builders.are.we.keyplan.uitzend.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;

import builders.are.we.keyplan.uitzend.Constants;
import builders.are.we.keyplan.uitzend.Preferences;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.enums.FilterType;
import builders.are.we.keyplan.uitzend.utils.DateTimeFormatter;
import builders.are.we.waf.libraries.utils.LocaleUtils;

import rebus.permissionutils.AskAgainCallback;
import rebus.permissionutils.PermissionEnum;
import rebus.permissionutils.PermissionManager;
import rebus.permissionutils.PermissionUtils;

public abstract class AbstractActivity extends builders.are.we.waf.activity.AbstractActivity<WabApplication> {

    /**
     * Created on the first onResume and reused afterwards, so the instance unregistered in onPause
     * is the same one that was registered.
     */
    private BroadcastReceiver mBroadcastReceiver = null;
    /**
     * Stays null while the layout has no view with that id, so getCoordinatorLayout repeats the
     * lookup until one is found.
     */
    private CoordinatorLayout mCoordinatorLayout;
    /**
     * Session-expired dialog, built once and reused so repeated unauthorized broadcasts never
     * stack several dialogs.
     */
    private AlertDialog mAlertDialog;

    /* --------------------------------------------------------------------------------------------
     *** Startup
     * ------------------------------------------------------------------------------------------*/

    /**
     * This hook is called whenever an activity is being started.
     * It can be used in order to apply certain parameters or settings to every activity.
     *
     * This method will call its super, meaning that you can override this method in order to apply
     * default settings or parameters in your activities without having to create an abstract activity.
     *
     * @param savedInstanceState the default save instance state.
     */
    @Override
    protected void onCreateExtended(@Nullable Bundle savedInstanceState) {
        super.onCreateExtended(savedInstanceState);

        // setStatusBarColor exists only from Lollipop on, and the window paints that color only
        // when it draws system bar backgrounds and the status bar is not translucent, hence the
        // two flag changes first.
        if (shouldSetStatusBackgroundColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            try {
                // This is to make sure the label in the app settings is applied.
                ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
                // If the manifest lookup throws, the exception is captured and the title the
                // superclass set stays.
                supportActionBar.setTitle(activityInfo.labelRes);
            } catch (PackageManager.NameNotFoundException e) {
                WabApplication.captureException(e);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before the activity reads any resource, so strings resolve
        // in the language from Preferences rather than the system locale.
        super.attachBaseContext(LocaleUtils.adjustLanguageToBaseContext(newBase, Preferences.getLanguage(newBase)));
    }

    @Override
    protected String getCloseApplicationNotice() {
        return getString(R.string.close_application_notice);
    }

    /**
     * Only layouts with a view of id fab get the listener; a tap logs a tracking event and opens
     * NewTaskActivity with no extras.
     */
    protected void setupAddNewTaskFloatingButton() {
        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);

        if (floatingActionButton != null) {
            floatingActionButton.setOnClickListener(view -> {
                trackEvent("float_button", "new_task");

                startNewTaskActivity();
            });
        }
    }

    protected void startNewTaskActivity() {
        startNewTaskActivity(null, null);
    }

    /**
     * Each extra is put only for a non-null argument. For example,
     * startNewTaskActivity(FilterType) passes a null attachedTo, so only the filter type extra is
     * sent.
     */
    protected void startNewTaskActivity(Integer attachedTo, FilterType filterType) {
        Intent intent = new Intent(this, NewTaskActivity.class);

        if (filterType != null) {
            intent.putExtra(Constants.INTENT_DATA.FILTER_TYPE, filterType);
        }

        if (attachedTo != null) {
            intent.putExtra(Constants.INTENT_DATA.OBJECT_ID, attachedTo);
        }

        startActivity(intent);
    }

    protected void startNewTaskActivity(FilterType filterType) {
        startNewTaskActivity(null, filterType);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The anonymous receiver holds a reference to this activity and is kept for its lifetime
        // instead of being rebuilt on each resume.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction() != null) {
                        switch (intent.getAction()) {
                            // The OK button clears the database and user info, then opens
                            // BootstrapActivity with CLEAR_TOP and finishes this activity. The
                            // dialog is not cancelable, so OK is the only way out of it.
                            case Constants.BROADCASTS.USER_UNAUTHORIZED:
                                WabApplication.logToast("User unauthorized");

                                if (mAlertDialog == null) {
                                    mAlertDialog = new AlertDialog.Builder(AbstractActivity.this)
                                            .setCancelable(false)
                                            .setMessage(R.string.core_session_expired_message)
                                            .setPositiveButton(getString(R.string.core_ok), (dialog, which) -> {
                                                if (mAlertDialog != null) {
                                                    mAlertDialog.dismiss();
                                                }

                                                getWabApplication().resetDatabaseAndUserInfo();

                                                Intent i = new Intent(AbstractActivity.this, BootstrapActivity.class);
                                                startActivity(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                                finish();
                                            }).create();
                                }

                                // A second unauthorized broadcast while the dialog is already
                                // visible does nothing more.
                                if (!mAlertDialog.isShowing()) {
                                    mAlertDialog.show();
                                }
                                break;
                            case Constants.BROADCASTS.TIMEZONE_CHANGED:
                                // A new dialog is built for every timezone broadcast. OK resets
                                // DateTimeFormatter and the database but keeps user info, then
                                // restarts like the unauthorized case. The dialog is cancelable,
                                // so dismissing it skips both resets.
                                new AlertDialog.Builder(AbstractActivity.this)
                                        .setMessage(R.string.core_server_timezone_changed)
                                        .setPositiveButton(R.string.core_ok, (dialog, which) -> {
                                            DateTimeFormatter.reset();
                                            getWabApplication().resetDatabase();

                                            Intent i = new Intent(AbstractActivity.this, BootstrapActivity.class);
                                            startActivity(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                            finish();
                                        }).show();
                                break;
                        }
                    }
                }
            };
        }

        // Registration is repeated on every resume and undone in onPause, so broadcasts are
        // handled only while the activity is in the foreground.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.BROADCASTS.USER_UNAUTHORIZED);
        intentFilter.addAction(Constants.BROADCASTS.TIMEZONE_CHANGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * getIdentifier returns 0 when the platform has no status_bar_height dimension, and the method
     * then reports 0 pixels.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    protected boolean shouldSetStatusBackgroundColor() {
        // Subclasses return false to keep the theme's status bar color and skip the window flag
        // changes.
        return true;
    }

    public CoordinatorLayout getCoordinatorLayout() {
        if (mCoordinatorLayout == null) {
            mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        }

        return mCoordinatorLayout;
    }

    public void checkOrAskCameraPermission(final PermissionResultCallback callback) {
        checkOrAskPermission(PermissionEnum.CAMERA, R.string.permission_camera_rationale, callback);
    }

    public void checkOrAskCallPhonePermission(final PermissionResultCallback callback) {
        checkOrAskPermission(PermissionEnum.CALL_PHONE, R.string.permission_call_phone_rationale, callback);
    }

    /**
     * PermissionManager requests the permission. When a rationale is due, the askAgain callback
     * shows it, and response.result tells the manager to request again (true) or to give up
     * (false).
     */
    private void checkOrAskPermission(PermissionEnum permissionEnum, @StringRes int rationaleId, final PermissionResultCallback callback) {
        PermissionManager.Builder()
                .permission(permissionEnum)
                .askAgain(true)
                .askAgainCallback(new AskAgainCallback() {
                    @Override
                    public void showRequestPermission(final AskAgainCallback.UserResponse response) {
                        // For example, a tap on Retry answers true and dismisses with
                        // DISMISS_EVENT_ACTION. Any other dismissal, such as a timeout or a swipe,
                        // answers false, so every Snackbar yields exactly one answer. The callback
                        // is removed on dismiss so it cannot fire twice.
                        if (getCoordinatorLayout() != null) {
                            Snackbar.make(getCoordinatorLayout(), rationaleId, Snackbar.LENGTH_LONG)
                                    .setAction(R.string.core_retry, view -> response.result(true))
                                    .addCallback(new Snackbar.Callback() {
                                        @Override
                                        public void onDismissed(Snackbar snackbar, int event) {
                                            super.onDismissed(snackbar, event);
                                            snackbar.removeCallback(this);

                                            if (event != DISMISS_EVENT_ACTION) {
                                                response.result(false);
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            // With no coordinator layout, a non-cancelable dialog forces an
                            // explicit OK (ask again) or Cancel (give up).
                            new AlertDialog.Builder(AbstractActivity.this)
                                    .setTitle(R.string.permission_needed)
                                    .setMessage(rationaleId)
                                    .setPositiveButton(R.string.core_ok, (dialog, which) -> response.result(true))
                                    .setNegativeButton(R.string.core_cancel, (dialog, which) -> response.result(false))
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                })
                .callback((granted, neverAsk) -> {
                    // Exactly one callback method runs. A grant takes precedence; otherwise
                    // neverAsk selects foreverDenied over denied.
                    if (granted) {
                        callback.granted();
                    } else if (neverAsk) {
                        callback.foreverDenied();
                    } else {
                        callback.denied();
                    }

                    // After a never-ask-again denial, the user is also offered this app's system
                    // settings page, where the permission can still be granted. Cancel only closes
                    // the dialog.
                    if (neverAsk) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.permission_needed)
                                .setMessage(R.string.permission_needed_settings)
                                .setPositiveButton(
                                        R.string.core_ok,
                                        (dialog, which) -> PermissionUtils.openApplicationSettings(this, R.class.getPackage().getName())
                                )
                                .setNegativeButton(R.string.core_cancel, null)
                                .setCancelable(false)
                                .show();
                    }
                })
                .ask(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // PermissionManager matches the request code and runs the callbacks set up in
        // checkOrAskPermission; without this forwarding those callbacks never fire.
        PermissionManager.handleResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void startBootstrapActivity() {
        // CLEAR_TOP removes activities above BootstrapActivity in the task, and finishing this one
        // keeps it off the back stack.
        startActivity(new Intent(this, BootstrapActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    protected boolean verifyValidMe() {
        // Unconditionally true for every subclass that does not override it.
        return true;
    }

    /**
     * Receives the outcome of checkOrAskPermission; each request ends in exactly one of these
     * methods.
     */
    public interface PermissionResultCallback {
        void granted();

        void denied();

        void foreverDenied();
    }

    /**
     * Both denial outcomes are ignored here, so callers only implement granted().
     */
    public abstract static class SimpleGrantedPermissionGrantedCallback implements PermissionResultCallback {
        @Override
        public void foreverDenied() {

        }

        @Override
        public void denied() {

        }
    }
}
