/*
 * Converts between Date values and the forms used by SQL, ISO 8601, GMT timestamps, yyyyMMdd
 * integers and Dutch display text, and does day-level calendar arithmetic and comparisons. Each
 * format is a static SimpleDateFormat built once and shared by all calls. Patterns without a
 * locale use the device default locale and time zone, except the GMT formatter, which is switched
 * to GMT before each use. getDisplayDHMByMinutes builds readable durations from plural and string
 * resources.
 */
package builders.are.we.waf.libraries.utils;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.text.TextUtils;

import builders.are.we.waf.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateTimeUtils {
    /**
     * Durations are counted in seconds, so ONE_DAY is 60 * 60 * 24 = 86400.
     */
    public static final int ONE_SECOND = 1;
    public static final int ONE_MINUTE = ONE_SECOND * 60;
    public static final int ONE_HOUR = ONE_MINUTE * 60;
    public static final int ONE_DAY = ONE_HOUR * 24;
    private static final long ONE_MINUTE_IN_MILLIS = 60000; //millisecs

    private static final SimpleDateFormat simpleDateFormatDutchFullDate = new SimpleDateFormat("EEEE d MMMM yyyy", new Locale("nl", "NL"));
    private static final SimpleDateFormat simpleDateFormatDutchDate = new SimpleDateFormat("E d MMMM", new Locale("nl", "NL"));

    private static final SimpleDateFormat simpleDateFormatSqlDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat simpleDateFormatISODateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final SimpleDateFormat simpleDateFormatSqlDate = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat simpleDateFormatDisplayTime = new SimpleDateFormat("H:mm");
    private static final SimpleDateFormat simpleDateFormatDateInt = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat simpleDateFormatDateGMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat simpleDateFormatDMYDateTime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    public static String getDisplayDutchFullDate(Date javaDate) {
        return simpleDateFormatDutchFullDate.format(javaDate);
    }

    public static String getDisplayDutchDate(Date javaDate) {
        return simpleDateFormatDutchDate.format(javaDate);
    }

    public static String getSqlDate(Date javaDate) {
        return simpleDateFormatSqlDate.format(javaDate);
    }

    public static String getSqlDateTime(Date javaDate) {
        return simpleDateFormatSqlDateTime.format(javaDate);
    }

    public static String getDisplayTimeFromDate(Date javaDate) {
        return simpleDateFormatDisplayTime.format(javaDate);
    }

    public static String getIsoDateFromDate(Date javaDate) {
        return simpleDateFormatISODateTime.format(javaDate);
    }

    public static String getTimeFromDate(Date javaDate) {
        return simpleDateFormatTime.format(javaDate);
    }

    public static Date getDateTimeFromSqlDateTime(String dateTime) throws ParseException {
        return simpleDateFormatSqlDateTime.parse(dateTime);
    }

    public static Date getDateTimeFromSqlDate(String dateTime) throws ParseException {
        // Appending midnight lets a date-only string fit the date-time pattern, giving local
        // midnight of that day.
        return simpleDateFormatSqlDateTime.parse(dateTime + " 00:00:00");
    }

    public static Date getDateTimeFromISODate(String dateTime) throws ParseException {
        if (dateTime == null) {
            return null;
        }

        // Every Z becomes +00:00, so each input carries a numeric offset.
        dateTime = dateTime.replace("Z", "+00:00");
        try {
            // The first 19 characters hold date and time, so index 22 is the colon in an offset
            // such as +02:00; cutting it gives +0200, the form the Z pattern parses. Input shorter
            // than 23 characters is turned into a ParseException.
            dateTime = dateTime.substring(0, 22) + dateTime.substring(23);
        } catch (IndexOutOfBoundsException e) {
            throw new ParseException("Invalid length", 0);
        }
        return simpleDateFormatISODateTime.parse(dateTime);
    }

    public static Date getDateTimeFromDateInt(int dateTime) throws ParseException {
        // parse reads the leading eight yyyyMMdd digits and ignores the appended text, so the
        // result is local midnight of that day.
        return simpleDateFormatDateInt.parse(dateTime + " 00:00:00");
    }

    public static int getDateIntFromDate(Date javaDate) {
        // The eight digits read as one int (year * 10000 + month * 100 + day), so a larger int is
        // always a later day.
        return Integer.parseInt(simpleDateFormatDateInt.format(javaDate));
    }


    public static Date getDateTimeFromTimeString(String time) throws ParseException {
        Calendar now = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        now.setTime(simpleDateFormatTime.parse(time)); // time is now in 1970 !!
        // Only hour and minute are copied onto today's calendar and seconds are cleared;
        // milliseconds keep the current instant's value.
        today.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        today.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
        today.set(Calendar.SECOND, 0);
        return today.getTime();
    }

    public static Date getDateTimeFromDateGMT(String dateTime) throws ParseException {
        if (dateTime == null) {
            return null;
        }
        // The formatter is shared, so the zone is set on every call before parsing or formatting.
        simpleDateFormatDateGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormatDateGMT.parse(dateTime);
    }

    public static String getDateGMTStringFromDate(Date dateTime) {
        if (dateTime == null)
            return null;
        simpleDateFormatDateGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormatDateGMT.format(dateTime);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // Compared in the default time zone by era, year and day of year, so two instants an hour
        // apart across local midnight count as different days.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    public static boolean isThisYear(Date date1) {
        Date date2 = Calendar.getInstance().getTime();

        // date2 is the current time and is never null, so only date1 can fail this check.
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
    }

    public static boolean isToday(Date date1) {
        return isSameDay(date1, Calendar.getInstance().getTime());
    }

    public static Date incrementDateByMinutes(Date date, int minutes) {
        // Adds exactly 60000 ms per minute to the instant, regardless of wall-clock shifts;
        // changeDate works in calendar fields instead.
        return new Date(date.getTime() + (ONE_MINUTE_IN_MILLIS * minutes));
    }

    public static Date decrementDateByMinutes(Date date, int minutes) {
        return new Date(date.getTime() - (ONE_MINUTE_IN_MILLIS * minutes));
    }

    public static Date changeDate(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add carries into larger fields, so adding 1 to DAY_OF_MONTH on a month's last
        // day gives the first day of the next month.
        c.add(field, amount);
        return c.getTime();
    }

    public static String getDisplayDHMByMinutes(Resources resources, int minutes) {
        ArrayList<String> resultStrings = new ArrayList<>();
        // Works in seconds with the constants above. Example: 1505 minutes is 90300 seconds,
        // giving 1 day (rest 3900), 1 hour (rest 300) and 5 minutes. Zero parts are left out, so
        // 1440 minutes gives only the day part.
        int seconds = minutes * ONE_MINUTE;
        String lastSection = null;
        StringBuilder combinedString = new StringBuilder();

        if (seconds >= ONE_MINUTE) {
            int days = seconds / ONE_DAY;
            if (days > 0) {
                seconds -= ONE_DAY * days;
                resultStrings.add(resources.getQuantityString(R.plurals.duration_days, days, days));
            }

            int hours = seconds / ONE_HOUR;
            if (hours > 0) {
                seconds -= ONE_HOUR * hours;
                resultStrings.add(resources.getQuantityString(R.plurals.duration_hours, hours, hours));
            }

            int minutesToShow = seconds / ONE_MINUTE;
            if (minutesToShow > 0) {
                resultStrings.add(resources.getQuantityString(R.plurals.duration_minutes, minutesToShow, minutesToShow));
            }
        } else {
            // Zero or negative minutes end up here and produce the zero-minutes text.
            resultStrings.add(resources.getQuantityString(R.plurals.duration_minutes, 0, 0));
        }

        // With two or more parts, the last one is split off and appended after the localized
        // "and", giving the "days, hours and minutes" shape; a single part is returned on its own.
        if (resultStrings.size() > 1) {
            lastSection = resultStrings.remove(resultStrings.size() - 1);
        }

        combinedString.append(TextUtils.join(", ", resultStrings));

        if (lastSection != null) {
            combinedString.append(" ").append(resources.getString(R.string.duration_and)).append(" ").append(lastSection);
        }

        return combinedString.toString();
    }

    public static Date getDayStartToDateTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Keeps the date and sets 00:00:00 with zero milliseconds, the first instant of that local
        // day.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getDayEndToDateTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // 23:59:59 of the same local day; milliseconds keep the input's value.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        return c.getTime();
    }
}
