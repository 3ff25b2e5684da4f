/*
 * Builds SQL for task time registrations: correlated subqueries that TmTaskContract uses as
 * computed columns on each task row, and WhereConstraints for finding running timers. A
 * registration is running while its end_datetime is NULL, and every condition here is built on
 * that rule. The subqueries read TmTask.tm_task_id from the enclosing query, so they only work
 * nested in a query over TmTask.
 */
package builders.are.we.keyplan.uitzend.database.contract;

import android.support.annotation.Nullable;

import builders.are.we.keyplan.uitzend.database.contract.base.BaseTmTaskTimeRegistrationContract;
import builders.are.we.keyplan.uitzend.model.TmTask;
import builders.are.we.keyplan.uitzend.model.User;
import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.query.WhereConstraints;
import builders.are.we.waf.model.MeInterface;

public final class TmTaskTimeRegistrationContract extends BaseTmTaskTimeRegistrationContract {

    public TmTaskTimeRegistrationContract(WabSQLiteHelper waHelper) {
        super(waHelper);
    }

    public final static class QueryHelper {

        /**
         * With a null me the flag covers running timers of any user; otherwise only those of me.
         * COUNT(*) > 0 yields 1 or 0.
         */
        private static String getSelectForHasRunningTimersOptionalForUser(@Nullable MeInterface me) {
            WhereConstraints wc = new WhereConstraints();
            wc.add("TmTask.tm_task_id=TmTaskTimeRegistration.tm_task_id");
            wc.add(getWhereForIsRunning());
            if (me != null) {
                wc.add(getWhereForUser(me.getId()));
            }
            return "SELECT COUNT(*) > 0 FROM TmTaskTimeRegistration WHERE " + wc.build();
        }

        public static String getSelectForUserHasRunningTimer(MeInterface me) {
            return getSelectForHasRunningTimersOptionalForUser(me);
        }

        public static String getSelectForHasRunningTimers() {
            return getSelectForHasRunningTimersOptionalForUser(null);
        }

        public static String getSelectForTotalRegisteredTimeInHours() {
            WhereConstraints wc = new WhereConstraints();
            wc.add("TmTask.tm_task_id=TmTaskTimeRegistration.tm_task_id");
            // Hours from start to end, with a running timer measured up to now, summed over the
            // task's registrations and rounded to two decimals: 1.5 days gives 36.0.
            return "SELECT ROUND(SUM(JULIANDAY(COALESCE(TmTaskTimeRegistration.end_datetime, 'now')) - JULIANDAY(TmTaskTimeRegistration.start_datetime))* 24 ,2) " +
                    "FROM TmTaskTimeRegistration " +
                    "WHERE " + wc.build();
        }

        /**
         * Returns the builder instead of a string so callers can add further constraints; tmTask
         * supplies only its id.
         */
        public static WhereConstraints getWhereForRunningTimersAndUserAndTask(User user, TmTask tmTask) {
            WhereConstraints wc = getWhereForRunningTimersAndUser(user);
            wc.add(getWhereForTask(tmTask.getTmTaskId()));
            return wc;
        }

        public static WhereConstraints getWhereForRunningTimersAndUser(User user) {
            WhereConstraints wc = new WhereConstraints();
            wc.add(getWhereForIsRunning());
            wc.add(getWhereForUser(user.getId()));
            return wc;
        }

        /**
         * A registration counts as running exactly when it has no end time.
         */
        private static String getWhereForIsRunning() {
            WhereConstraints wc = new WhereConstraints();
            wc.addIsNull("TmTaskTimeRegistration.end_datetime");
            return wc.build();
        }

        private static String getWhereForTask(int tmTaskId) {
            WhereConstraints wc = new WhereConstraints();
            wc.add("TmTaskTimeRegistration.tm_task_id", tmTaskId);
            return wc.build();
        }

        private static String getWhereForUser(int userId) {
            WhereConstraints wc = new WhereConstraints();
            wc.add("TmTaskTimeRegistration.user_id", userId);
            return wc.build();
        }

    }
}
