/*
 * Formats dates for display in the company time zone, read from Preferences together with the
 * current locale when the shared instance is first built. Callers get the instance through
 * getInstance and call formatDateToServerTimeZone, which picks one of four SimpleDateFormat
 * objects, each created on first use, by whether time was asked for and how recent the date is.
 * The locale and time zone stay fixed until reset() drops the instance, so the next getInstance
 * reads them again.
 */
package builders.are.we.keyplan.uitzend.utils;

import android.content.Context;

import builders.are.we.keyplan.uitzend.Preferences;
import builders.are.we.waf.libraries.utils.DateTimeUtils;
import builders.are.we.waf.libraries.utils.LocaleUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeFormatter {

    /**
     * Shared instance; null before the first getInstance call and after reset().
     */
    private static DateTimeFormatter sInstance;

    private Locale mLocale;
    private SimpleDateFormat mDateTodayFormatter;
    private SimpleDateFormat mDateThisYearFormatter;
    private SimpleDateFormat mDateDMYFormatter;
    private SimpleDateFormat mDateDateTimeFormatter;

    /**
     * Set only in the constructor and copied into each formatter when that formatter is created.
     */
    private TimeZone mCurrentServerTimeZone;

    private DateTimeFormatter(Context context) {
        mLocale = LocaleUtils.getCurrentLocale(context);
        mCurrentServerTimeZone = Preferences.getCompanyTimeZoneOrDefault(context);
    }

    public static DateTimeFormatter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DateTimeFormatter(context);
        }
        return sInstance;
    }

    /**
     * The next getInstance builds a fresh instance with the locale and time zone current at that
     * moment.
     */
    public static synchronized void reset() {
        sInstance = null;
    }

    public String formatDateToServerTimeZone(Date date, boolean withTime) {
        if (date == null) {
            return "";
        } else {
            // Order matters: withTime wins, then a date today shows only hours and minutes, a date
            // this year shows weekday, day and short month, and anything older or later shows
            // dd-MM-yyyy.
            return (withTime) ? getDateTimeFormatter().format(date)
                    : (DateTimeUtils.isToday(date)) ? getTodayFormatter().format(date)
                    : (DateTimeUtils.isThisYear(date))
                            ? getThisYearFormatter().format(date)
                            : getDMYFormatter().format(date);
        }
    }

    /**
     * Same as passing withTime false, so today's dates show only the time.
     */
    public String formatDateToServerTimeZone(Date date) {
        return formatDateToServerTimeZone(date, false);
    }

    private SimpleDateFormat getTodayFormatter() {
        if (mDateTodayFormatter == null) {
            // Hour has no leading zero, so a time nine minutes past seven in the morning prints as
            // 7:09.
            mDateTodayFormatter = new SimpleDateFormat("H:mm",
                    mLocale);
            mDateTodayFormatter.setTimeZone(mCurrentServerTimeZone);
        }
        return mDateTodayFormatter;
    }

    private SimpleDateFormat getThisYearFormatter() {

        if (mDateThisYearFormatter == null) {
            mDateThisYearFormatter = new SimpleDateFormat("E d MMM", mLocale);
            mDateThisYearFormatter.setTimeZone(mCurrentServerTimeZone);
        }
        return mDateThisYearFormatter;
    }

    private SimpleDateFormat getDMYFormatter() {

        if (mDateDMYFormatter == null) {
            mDateDMYFormatter = new SimpleDateFormat("dd-MM-yyyy", mLocale);
            mDateDMYFormatter.setTimeZone(mCurrentServerTimeZone);
        }
        return mDateDMYFormatter;
    }

    private SimpleDateFormat getDateTimeFormatter() {

        if (mDateDateTimeFormatter == null) {
            mDateDateTimeFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm", mLocale);
            mDateDateTimeFormatter.setTimeZone(mCurrentServerTimeZone);
        }
        return mDateDateTimeFormatter;
    }

}
