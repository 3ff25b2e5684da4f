/*
 * Reads and writes typed values in one shared preferences file named "PreferencesAbstract", opened
 * in multi-process mode on every call. All members are static, so subclasses add their own keys on
 * top of the same generic getters and setters. The API token and the toast-logging flag are the
 * two keys built in here.
 */
package builders.are.we.waf.libraries;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This abstract class is able to handle all shared preferences functionality. Extend this class to
 * bind shared preferences to an object.
 */
public abstract class PreferencesAbstract {
    private static String API_TOKEN = "api_token";
    private static String TOAST_LOG_ENABLED = "toast_log_enabled";

    protected static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("PreferencesAbstract", Context.MODE_MULTI_PROCESS);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void setString(Context context, String key, String value) {
        // commit writes to storage synchronously and its boolean result is dropped, so the caller
        // waits until the write is done.
        getPrefs(context).edit().putString(key, value).commit();
    }

    public static void setInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static String getApiToken(Context context) {
        // An unset token reads as an empty string rather than null.
        return getString(context, API_TOKEN, "");
    }

    public static void setApiToken(Context context, String value) {
        setString(context, API_TOKEN, value);
    }

    public static void setToastingLoggingEnabled(Context context, boolean value) {
        setBoolean(context, TOAST_LOG_ENABLED, value);
    }

    public static boolean getToastLoggingEnabled(Context context) {
        // Off unless it was enabled earlier through the setter above.
        return getBoolean(context, TOAST_LOG_ENABLED, false);
    }
}
