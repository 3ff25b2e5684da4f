/*
 * Base activity that every screen extends. On creation it sets TAG to the class's simple name,
 * logs a screen view and checks that the application holds a current user. Subclass setup in
 * onCreateExtended runs only if that check passes; otherwise startBootstrapActivity is called. All
 * trackEvent overloads feed one method, which sends a Firebase event and records a Sentry
 * breadcrumb. The remaining helpers show, clear, save and restore optional values and TextView
 * error text in a Bundle, and on restore an absent key and a stored zero both come back as null.
 */
package builders.are.we.waf.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import builders.are.we.waf.AbstractWabApplication;
import builders.are.we.waf.GsonBuilder;

import com.google.gson.reflect.TypeToken;

import io.sentry.Sentry;
import io.sentry.event.BreadcrumbBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * T is the concrete application class. getWabApplication casts getApplication() to T without a
 * check, so T must match the application class the app actually runs with.
 */
public abstract class AbstractActivity<T extends AbstractWabApplication> extends AppCompatActivity {

    /**
     * Stays null until onCreate assigns it. It is the log tag and the default analytics screen
     * name.
     */
    protected String TAG;

    /**
     * Counts back presses since the last onResume, which resets it to zero.
     */
    private int backButtonCount = 0;
    /**
     * Becomes true only when a second back press closes the activity with RESULT_CANCELED.
     */
    private boolean isCanceledByBackButton = false;

    protected abstract String getCloseApplicationNotice();

    protected abstract void startBootstrapActivity();

    protected void onCreateExtended(@Nullable Bundle savedInstanceState) {
    }

    protected void onBackButton() {
        onBackPressed();
    }

    protected String getAnalyticsActivityName() {
        return TAG;
    }

    /**
     * onCreate is final, so subclasses do their setup in onCreateExtended. TAG is assigned first
     * because getAnalyticsActivityName returns TAG by default, and trackScreen needs that name.
     */
    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        TAG = this.getClass().getSimpleName();
        super.onCreate(savedInstanceState);
        if (analyticsShouldTrackScreen()) {
            trackScreen(getAnalyticsActivityName());
        }
        // Subclass setup runs only when verifyValidMe passes; otherwise the app starts again at
        // the bootstrap screen.
        if (verifyValidMe()) {
            onCreateExtended(savedInstanceState);
        } else {
            startBootstrapActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The result is ignored here. On resume a missing user is only logged, with no redirect.
        this.verifyValidMe();
        // A press made before the activity was left and resumed no longer counts toward the two
        // needed to close.
        backButtonCount = 0;
    }

    public final T getWabApplication() {
        return (T) this.getApplication();
    }

    protected boolean analyticsShouldTrackScreen() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // With the warning enabled, the first press shows the notice toast and raises the count to
        // 1. The second press sets RESULT_CANCELED with an empty Intent and then closes through
        // super.onBackPressed().
        if (enableBackButtonWarning()) {
            if (backButtonCount >= 1) {
                isCanceledByBackButton = true;
                setResult(RESULT_CANCELED, new Intent());
                super.onBackPressed();
            } else {
                Toast.makeText(this, getCloseApplicationNotice(), Toast.LENGTH_SHORT).show();
                backButtonCount++;
            }
        } else {
            super.onBackPressed();
        }
    }

    public boolean isCanceledByBackButton() {
        return isCanceledByBackButton;
    }

    protected boolean enableBackButtonWarning() {
        return false;
    }

    /**
     * Activities that implement the bootstrap or login marker interfaces always pass. Every other
     * activity passes only when getMe() on the application is non-null.
     */
    protected boolean verifyValidMe() {
        boolean isValid = true;
        if (!(this instanceof BootstrapActivityInterface) && !(this instanceof LoginActivityInterface)) {
            isValid = getWabApplication().getMe() != null;
            if (!isValid) {
                Log.d(TAG, "verifyValidMe: me is null");
            }
        }

        return isValid;
    }

    public void trackScreen(String screenName) {
        // Sends the event "screenview" with the name under the "screen_name" key.
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        getWabApplication().getFirebaseTracker().logEvent("screenview", params);
        Log.d(TAG, String.format("GA - trackScreen: %s", screenName));
    }

    /**
     * The Firebase event name is action. screenName goes under "category" and the category
     * argument under "label". value appears only in the log line and in the breadcrumb data, keyed
     * by category. Example: ("Home", "tap", "btn", 3) sends event "tap" with category=Home and
     * label=btn, and the breadcrumb carries {btn: "3"}.
     */
    public void trackEvent(String screenName, String action, String category, long value) {
        Bundle params = new Bundle();
        params.putString("category", screenName);
        params.putString("label", category);
        getWabApplication().getFirebaseTracker().logEvent(action, params);
        Log.d(TAG,
                String.format("GA - trackEvent: category: %s, action: %s, label: %s, value: %d ",
                        (screenName != null) ? screenName : "null",
                        (action != null) ? action : "null",
                        (category != null) ? category : "null",
                        value));

        HashMap<String, String> data = new HashMap<>();
        data.put(category, String.valueOf(value));

        Sentry.getContext().recordBreadcrumb(
                new BreadcrumbBuilder()
                        .setCategory(screenName)
                        .setMessage(action)
                        .setData(data)
                        .build());
    }

    public void trackEvent(String screenName, String action, String category) {
        trackEvent(screenName, action, category, 0);
    }

    public void trackEvent(String action, String category, long value) {
        trackEvent(getAnalyticsActivityName(), action, category, value);
    }

    public void trackEvent(String action, String category) {
        trackEvent(getAnalyticsActivityName(), action, category);
    }

    public void trackEvent(String action) {
        // Sends an empty label and a value of 0 under the activity's analytics name.
        trackEvent(getAnalyticsActivityName(), action, "");
    }

    protected void setError(TextInputLayout textInputLayout, String error) {
        textInputLayout.setErrorEnabled(true);
        textInputLayout.setError(error);
    }

    protected void setError(TextView textView, String error) {
        textView.setText(error);
        textView.setVisibility(View.VISIBLE);
    }

    protected void resetError(TextView textView) {
        // Clears the TextView's own error indicator rather than its text. The old text stays but
        // is hidden by GONE until setError replaces it.
        textView.setError(null);
        textView.setVisibility(View.GONE);
    }

    protected void resetError(TextInputLayout textInputLayout) {
        textInputLayout.setErrorEnabled(false);
        textInputLayout.setError(null);
    }

    /**
     * Stores the date as epoch milliseconds, and writes nothing for null. Because restore maps 0
     * to null, a date exactly at epoch zero restores as null.
     */
    protected void saveInstanceDateState(Bundle outState, String key, @Nullable Date date) {
        if (date != null) {
            outState.putLong(key, date.getTime());
        }
    }

    /**
     * A null number writes no key. A stored 0 restores as null, the same as an absent key.
     */
    protected void saveInstanceOptionalNumberState(Bundle outState, String key, @Nullable Integer number) {
        if (number != null) {
            outState.putInt(key, number);
        }
    }

    protected void saveInstanceOptionalNumberState(Bundle outState, String key, @Nullable Long number) {
        if (number != null) {
            outState.putLong(key, number);
        }
    }

    /**
     * Saves under "ERROR_STATE_VIEW_<id>", for example "ERROR_STATE_VIEW_42" for a view with id
     * 42. It saves only when the view has an id, is visible and shows non-empty text.
     */
    @SuppressLint("DefaultLocale")
    protected void saveInstanceErrorState(Bundle outState, TextView textView) {
        if (textView.getId() != View.NO_ID && textView.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(textView.getText().toString())) {
            outState.putString(String.format("ERROR_STATE_VIEW_%d", textView.getId()), textView.getText().toString());
        }
    }

    /**
     * Despite the name, this stores the list as a JSON string made with the shared Gson.
     * getRestoredInstanceOptionalArrayListState reads it back.
     */
    protected <ObjectType> void saveInstanceOptionalNumberState(Bundle outState, String key, @Nullable ArrayList<ObjectType> objectArray) {
        if (objectArray != null) {
            String json = GsonBuilder.getGson().toJson(objectArray);
            outState.putString(key, json);
        }
    }

    @SuppressLint("DefaultLocale")
    protected void restoredInstanceErrorState(Bundle savedInstanceState, TextView textView) {
        String error = null;
        if (textView.getId() != View.NO_ID) {
            error = savedInstanceState.getString(String.format("ERROR_STATE_VIEW_%d", textView.getId()));
        }

        if (error != null) {
            setError(textView, error);
        } else {
            resetError(textView);
        }
    }


    @Nullable
    protected Date getRestoredInstanceOptionalDateState(Bundle savedInstanceState, String key) {
        // Bundle.getLong returns 0 for a missing key, so 0 stands for "no date".
        long dateStamp = savedInstanceState.getLong(key);
        Date date = null;
        if (dateStamp != 0) {
            date = new Date();
            date.setTime(dateStamp);
        }
        return date;
    }

    @Nullable
    protected Integer getRestoredInstanceOptionalIntegerState(Bundle savedInstanceState, String key) {
        // An absent key and a stored 0 both come back as null.
        Integer number = savedInstanceState.getInt(key);
        return number == 0 ? null : number;
    }

    @Nullable
    protected Long getRestoredInstanceOptionalLongState(Bundle savedInstanceState, String key) {
        Long number = savedInstanceState.getLong(key);
        return number == 0 ? null : number;
    }

    @Nullable
    protected <ObjectType> ArrayList<ObjectType> getRestoredInstanceOptionalArrayListState(Class<ObjectType> objectClass, Bundle savedInstanceState, String key) {
        ArrayList<ObjectType> objectArray;
        String json = savedInstanceState.getString(key);
        if (json != null) {
            objectArray = GsonBuilder.getGson().fromJson(json, TypeToken.getParameterized(ArrayList.class, objectClass).getType());
        } else {
            objectArray = null;
        }
        return objectArray;
    }

}
