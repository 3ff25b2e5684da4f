/*
 * Collects a date and then a time from the user through two chained platform dialogs, limiting the
 * date to between midnight today and midnight on the same day one year later in the given time
 * zone. A single Calendar is seeded from the optional starting date, or from now, and each dialog
 * callback updates it. The time dialog is only created and shown once a date has been picked, and
 * its callback hands the result to the listener. getSelectedDate, isValid and isChanged read that
 * same Calendar, so they reflect whatever the dialogs have set so far.
 */
package builders.are.we.keyplan.uitzend.dialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.support.annotation.Nullable;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FutureDateTimePicker {

    private final Context mContext;

    /**
     * Null when no starting date was given, which makes isChanged always true.
     */
    private final Date mOriginalDate;
    /**
     * Shared mutable selection. The dialogs only set date, hour and minute, so seconds and
     * milliseconds keep the values from the seed date (or from now).
     */
    private final Calendar mCalendar;
    private final Calendar mMinDateCalendar;
    private final Calendar mMaxDateCalendar;

    private final OnDateTimeSetListener mOnDateTimeSetListener;

    public FutureDateTimePicker(final Context context,
                                final TimeZone timeZone,
                                final OnDateTimeSetListener onDateTimeSetListener) {

        this(context, timeZone, null, onDateTimeSetListener);
    }

    public FutureDateTimePicker(final Context context,
                                final TimeZone timeZone,
                                @Nullable final Date currentDate,
                                final OnDateTimeSetListener onDateTimeSetListener) {
        mContext = context;
        mOnDateTimeSetListener = onDateTimeSetListener;
        mOriginalDate = currentDate;

        mCalendar = Calendar.getInstance();
        mCalendar.setTimeZone(timeZone);
        mCalendar.setTime(currentDate != null ? currentDate : new Date());

        mMinDateCalendar = Calendar.getInstance();
        mMinDateCalendar.setTimeZone(timeZone);
        // Calendar.getInstance starts at the current moment. Clearing the time fields turns it
        // into the start of today in timeZone, which becomes the earliest selectable day.
        mMinDateCalendar.set(Calendar.HOUR_OF_DAY, 00);
        mMinDateCalendar.set(Calendar.MINUTE, 00);
        mMinDateCalendar.set(Calendar.SECOND, 00);
        mMinDateCalendar.set(Calendar.MILLISECOND, 00);

        mMaxDateCalendar = Calendar.getInstance();
        mMaxDateCalendar.setTimeZone(timeZone);
        // Copies the midnight instant and adds one year. For example, today 00:00 gives the same
        // calendar day next year at 00:00 as the latest selectable day.
        mMaxDateCalendar.setTime(mMinDateCalendar.getTime());
        mMaxDateCalendar.add(Calendar.YEAR, 1);
    }

    /**
     * Pop-up a date picker followed by a time picker
     */
    public void show() {
        DatePickerDialog dateDialog = new DatePickerDialog(mContext, (view, year, month, dayOfMonth) -> {
            // Keeps the previous hour and minute. The month is zero-based, as the picker delivers
            // it and as Calendar expects.
            mCalendar.set(year, month, dayOfMonth);

            // Opened from inside the date callback, so it is prefilled with the current hour and
            // minute and uses the 24-hour layout.
            TimePickerDialog timeDialog = new TimePickerDialog(mContext, (view1, hourOfDay, minute) -> {
                mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                mCalendar.set(Calendar.MINUTE, minute);
                if (mOnDateTimeSetListener != null) {
                    mOnDateTimeSetListener.onDateTimeSet(mCalendar.getTime());
                }
            }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);

            timeDialog.show();

        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));

        // Limits apply only to the day. A time earlier than now on today's date can still be
        // picked, which is why isValid exists.
        dateDialog.getDatePicker().setMinDate(mMinDateCalendar.getTimeInMillis());
        dateDialog.getDatePicker().setMaxDate(mMaxDateCalendar.getTimeInMillis());

        dateDialog.show();
    }

    /**
     * @return The chosen date and time.
     */
    public Date getSelectedDate() {
        return mCalendar.getTime();
    }

    /**
     * @return true if the chosen date and time are in the future.
     */
    public boolean isValid() {
        // A positive difference means the selection lies in the past. For example, now 12:00:00
        // and selection 11:59:00 gives 60000 ms, so the result is false; an exactly equal instant
        // counts as valid.
        long diffInMs = new Date().getTime() - mCalendar.getTime().getTime();

        //Only allow future dates
        return !(diffInMs > 0L);
    }

    /**
     * @return true if the chosen date and time are different from the date and time passed in the constructor.
     */
    public boolean isChanged() {
        // Compares whole milliseconds, so carried-over seconds count. Re-picking the same hour and
        // minute from a given starting date keeps those seconds and reports no change.
        return mOriginalDate == null || mOriginalDate.getTime() != mCalendar.getTime().getTime();
    }

    /**
     * Listener that gets notified when a date and time are selected
     */
    public interface OnDateTimeSetListener {

        void onDateTimeSet(Date date);
    }
}
