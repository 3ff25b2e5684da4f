/*
 * Typed static accessors over stored preferences, each pairing a fixed key with a getter and a
 * setter; the reading and writing itself is done by the inherited getString, setInt and similar
 * methods. When nothing is stored, getters return a default: an empty string, -1 for the user ID,
 * false, or "default" for the language. resetUserInfo clears the login values together, collapse
 * state is kept as JSON under one entry per caller key, and the company time zone is checked
 * against the known zone IDs before use.
 */
package builders.are.we.keyplan.uitzend;

import android.content.Context;
import android.support.annotation.NonNull;

import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.libraries.PreferencesAbstract;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TimeZone;

public class Preferences extends PreferencesAbstract {

    private static final String USER_ID = "mUserId";
    private static final String COMPANY_NAME = "companyName";
    private static final String FCM_TOKEN = "fcmToken";
    private static final String IS_FCM_TOKEN_SENT_TO_SERVER = "isFcmTokenSentToServer";
    private static final String COMPANY_TIME_ZONE = "companyTimezone";
    private static String LAST_SYNC_VERSION = "lastSyncVersion";
    /**
     * Joined to the caller's key, so each key gets its own entry; the key "tasks" is stored as
     * "oollapseState_tasks".
     */
    private static final String COLLAPSE_STATE_PREFIX = "oollapseState_";

    private static final String LANGUAGE = "language";

    public static String getCompanyName(@NonNull Context context) {
        return getString(context, COMPANY_NAME, "");
    }

    public static void setCompanyName(@NonNull Context context, String companyName) {
        setString(context, COMPANY_NAME, companyName);
    }

    /**
     * -1 stands for no stored user, and resetUserInfo writes the same value back.
     */
    public static int getUserId(@NonNull Context context) {
        return getInt(context, USER_ID, -1);
    }

    public static void setUserId(@NonNull Context context, int userId) {
        setInt(context, USER_ID, userId);
    }

    public static String getFcmToken(@NonNull Context context) {
        return getString(context, FCM_TOKEN, "");
    }

    public static void setFcmToken(@NonNull Context context, String fcmToken) {
        setString(context, FCM_TOKEN, fcmToken);
    }

    public static boolean getIsFcmTokenSentToServer(@NonNull Context context) {
        return getBoolean(context, IS_FCM_TOKEN_SENT_TO_SERVER, false);
    }

    public static void setIsFcmTokenSentToServer(@NonNull Context context, boolean isFcmTokenSentToServer) {
        setBoolean(context, IS_FCM_TOKEN_SENT_TO_SERVER, isFcmTokenSentToServer);
    }

    public static String getCompanyTimeZone(@NonNull Context context) {
        return getString(context, COMPANY_TIME_ZONE, "");
    }

    /**
     * Falls back to the device zone when the stored name is not a known ID. A stored
     * "Europe/Amsterdam" returns that zone; a stored "" returns the device zone without a report;
     * a stored "Mars/Base" returns the device zone and is reported through captureException.
     */
    public static TimeZone getCompanyTimeZoneOrDefault(@NonNull Context context) {
        String timeZoneName = getCompanyTimeZone(context);
        // TimeZone.getTimeZone answers GMT for a name it does not know, so the name is looked up first.
        TimeZone timeZone = Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZoneName) ? TimeZone.getTimeZone(timeZoneName) : null;

        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
            // An empty name only means nothing was stored, so it is not reported.
            if (timeZoneName.length() > 0) {
                WabApplication.captureException(new Exception(String.format("Unsupported timezone '%1$s'", timeZoneName)));
            }
        }

        return timeZone;
    }

    public static void setCompanyTimeZone(@NonNull Context context, String companyTimeZone) {
        setString(context, COMPANY_TIME_ZONE, companyTimeZone);
    }

    /**
     * Only the API token, the FCM-sent flag and the user ID are cleared; the company name, FCM
     * token, time zone and language are kept.
     */
    public static void resetUserInfo(@NonNull Context context) {
        setApiToken(context, "");
        setIsFcmTokenSentToServer(context, false);
        setUserId(context, -1);
    }

    /**
     * An empty or missing entry gives an empty map. The class is passed to Gson without type
     * arguments, so the value types come from the JSON itself.
     */
    public static HashMap<String, Boolean> getCollapseState(@NonNull Context context, @NonNull String key) {
        HashMap<String, Boolean> collapseState = new HashMap<>();

        String collapseStateJson = getString(context, COLLAPSE_STATE_PREFIX + key, "");
        if (!collapseStateJson.isEmpty()) {
            collapseState = GsonBuilder.getGson().fromJson(collapseStateJson, collapseState.getClass());
        }

        return collapseState;
    }

    public static void setCollapseState(@NonNull Context context, @NonNull String key, @NonNull HashMap<String, Boolean> collapsedState) {
        setString(context, COLLAPSE_STATE_PREFIX + key, GsonBuilder.getGson().toJson(collapsedState));
    }

    public static String getLanguage(@NonNull Context context) {
        // "default" is returned when no language was stored; attachBaseContext in WabApplication
        // passes this value to LocaleUtils.
        return getString(context, LANGUAGE, "default");
    }

    public static void setLanguage(@NonNull Context context, String language) {
        setString(context, LANGUAGE, language);
    }
}
