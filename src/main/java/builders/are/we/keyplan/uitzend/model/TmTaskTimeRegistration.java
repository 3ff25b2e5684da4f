/*
 * Starts and stops a user's time registrations on tasks by writing straight through the content
 * resolver. Starting first closes the user's running timers, as matched by the contract's
 * QueryHelper, and then inserts a new open registration. Stopping sets end_datetime to the current
 * time on the rows that the given where selects.
 */
package builders.are.we.keyplan.uitzend.model;

import android.content.ContentValues;
import android.database.Cursor;

import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.database.contract.TmTaskTimeRegistrationContract;
import builders.are.we.keyplan.uitzend.model.base.BaseTmTaskTimeRegistration;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.libraries.utils.DateTimeUtils;

import java.util.Date;

public class TmTaskTimeRegistration extends BaseTmTaskTimeRegistration {

    public TmTaskTimeRegistration() {
        super();
    }

    public TmTaskTimeRegistration(Cursor cursor) {
        super(cursor);
    }

    public static void startTimerForCurrentUserByTask(User currentUser, TmTask tmTask) {
        // This runs before the insert, so the new registration cannot be matched by the where and
        // stopped straight away.
        stopRunningTimersForCurrentUser(currentUser);

        TmTaskTimeRegistration tmTaskTimeRegistration = new TmTaskTimeRegistration();

        tmTaskTimeRegistration.setTmTaskTimeRegistrationId(getNewIdForLocalInsertion());
        // New, modified and not deleted; the null end datetime set below is what leaves this
        // registration open.
        tmTaskTimeRegistration.setIsNew(true);
        tmTaskTimeRegistration.setIsModified(true);
        tmTaskTimeRegistration.setIsDeleted(false);

        tmTaskTimeRegistration.setTmTaskId(tmTask.getTmTaskId());
        tmTaskTimeRegistration.setUserId(currentUser.getId());
        tmTaskTimeRegistration.setStartDatetime(new Date());
        tmTaskTimeRegistration.setEndDatetime(null);

        // The row is written from the object's content values; the object itself is not kept.
        WabApplication.getContext().getContentResolver().insert(WabContentProviderInfo.CONTENT_URI_TM_TASK_TIME_REGISTRATION, tmTaskTimeRegistration.getContentValues());
    }

    public static void stopTimerForCurrentUserByTask(User currentUser, TmTask tmTask) {
        stopRunningTimersByWhere(TmTaskTimeRegistrationContract.QueryHelper.getWhereForRunningTimersAndUserAndTask(currentUser, tmTask));
    }

    private static void stopRunningTimersForCurrentUser(User currentUser) {
        stopRunningTimersByWhere(TmTaskTimeRegistrationContract.QueryHelper.getWhereForRunningTimersAndUser(currentUser));
    }

    private static void stopRunningTimersByWhere(WhereConstraints where) {
        // Set end_datetime to now, using the client time
        ContentValues contentValues = new ContentValues();

        // Mark the stopped registrations as modified
        contentValues.put("is_modified", 1);

        // The end_datetime is stored as a GMT string
        contentValues.put("end_datetime", DateTimeUtils.getDateGMTStringFromDate(new Date()));

        // Every matching row gets the same end time. A where matching nothing changes no rows and
        // raises no error.
        WabApplication.getContext().getContentResolver().update(WabContentProviderInfo.CONTENT_URI_TM_TASK_TIME_REGISTRATION, contentValues, where.build(), null);
    }
}
