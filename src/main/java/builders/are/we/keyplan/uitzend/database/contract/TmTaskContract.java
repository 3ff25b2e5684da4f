/*
 * Builds the SQL text for task queries: WHERE fragments for the task list filters and object
 * availability, a text sort key, and the FROM clause and column sets this contract uses for list
 * and single-item reads. QueryHelper methods return plain strings that are nested through
 * WhereConstraints, and values such as "(date('now') || \" 23:59:59\")" go into the SQL unquoted,
 * as expressions. setTablesForGetAll picks its LEFT OUTER JOINs by searching the requested column
 * names for the same prefixes that the getDefaultColumns methods attach to joined-table columns,
 * so a prefix changed in one place must change in the other. The sort key column is selected in
 * list reads only when the sort order names it, which the default ORDER BY from getSortQuery
 * relies on.
 */
package builders.are.we.keyplan.uitzend.database.contract;

import android.database.sqlite.SQLiteQueryBuilder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.database.contract.base.BaseTmTaskContract;
import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;
import builders.are.we.keyplan.uitzend.enums.SubFilterType;
import builders.are.we.waf.database.WabSQLiteHelper;
import builders.are.we.waf.database.query.Columns;
import builders.are.we.waf.database.query.WhereConstraints;

import java.util.ArrayList;

public final class TmTaskContract extends BaseTmTaskContract {

    public final static class QueryHelper {

        /**
         * Correlated subquery that reads PmObject.pm_object_id from the enclosing query, so it
         * only works nested in a query over PmObject; COUNT(*) > 0 yields 1 when the object has at
         * least one task matching getWhereForObjectAvailability and 0 otherwise.
         */
        public static String getSelectForObjectHasBlockingTasksWithinAWeek() {
            WhereConstraints wc = new WhereConstraints();
            wc.add("TmTask.pm_object_id=PmObject.pm_object_id");
            wc.add(getWhereForObjectAvailability());
            return "SELECT COUNT(*) > 0 FROM TmTask WHERE " + wc.build();
        }

        /**
         * Selects every column plus the computed task sort key, newest key first; the caller's
         * where is wrapped in parentheses so an OR inside it cannot bind with anything around it.
         */
        static String getSelectForInnerJoinWithObject(String where) {
            return String.format("SELECT *, %1$s FROM %2$s WHERE (%3$s) ORDER BY %4$s DESC",
                    getSortColumnForTasksQuery(VIRTUAL_COLUMNS.TASK_SORT_KEY),
                    TABLE_NAME,
                    where,
                    VIRTUAL_COLUMNS.TASK_SORT_KEY
            );
        }

        /**
         * Object variant of the sort key, whose last criterion is PmObject.name, so it needs
         * PmObject in the query.
         */
        static String getSortColumnForObjectsQuery(@Nullable String columnName) {
            return getSortColumnQuery(columnName, true);
        }

        /**
         * Task variant of the sort key, whose last criterion is the task title.
         */
        private static String getSortColumnForTasksQuery(@Nullable String columnName) {
            return getSortColumnQuery(columnName, false);
        }

        // Overdue first, then haste, then by deadline (missing deadlines last), then by name/title
        private static String getSortColumnQuery(@Nullable String columnName, boolean forObjects) {
            // Each criterion becomes one text piece and they are concatenated with "." between
            // them, so a single text column sorts by all criteria in turn; a task that is not
            // overdue, not haste and has no deadline gives "1.1.9999-99-99 99:99:99.<title>",
            // which sorts after any task whose pieces start with 0.
            ArrayList<String> sortCriteria = new ArrayList<>();
            // A deadline in the past makes the julianday difference positive and yields 0, so
            // overdue tasks lead in ascending order; a missing deadline yields 1.
            sortCriteria.add("(CASE WHEN (%1$s.deadline_datetime IS NOT NULL AND (julianday('now') - julianday(%1$s.deadline_datetime)) > 0) THEN 0 ELSE 1 END)");
            sortCriteria.add("(CASE WHEN (%1$s.is_haste) THEN 0 ELSE 1 END)");
            // Tasks without a deadline get a placeholder made of 9s, so they sort after dated
            // ones; because the comparison is on text, dated tasks order only as their deadline
            // text orders.
            sortCriteria.add("(CASE WHEN %1$s.deadline_datetime IS NULL THEN \"9999-99-99 99:99:99\" ELSE %1$s.deadline_datetime END)");

            // The "%1$s" placeholders are all filled with TABLE_NAME by the String.format below,
            // while the object criterion names PmObject directly.
            if (forObjects) {
                sortCriteria.add("PmObject.name");
            } else {
                sortCriteria.add("%1$s.title");
            }

            // The joined expression is paired with columnName through Columns.asColumn, which is
            // how the virtual sort key column gets its name.
            return Columns.asColumn(
                    String.format(TextUtils.join("|| \".\" ||", sortCriteria), TABLE_NAME),
                    columnName);
        }

        /**
         * Default ORDER BY on the sort key, the same as passing a null filter type.
         */
        public static String getSortQuery() {
            return getSortQuery(null);
        }

        /**
         * Ascending on the sort key unless the filter is HISTORY, which orders by completion time
         * and then title; the sort key sort only works if that column is selected, which
         * getDefaultColumnsForGetAll does when the sort order names it.
         */
        public static String getSortQuery(FilterType filterType) {

            String sort = String.format("%s ASC", VIRTUAL_COLUMNS.TASK_SORT_KEY);
            if (filterType != null && filterType == FilterType.HISTORY) {
                sort = String.format(
                        "%1$s.completed_datetime ASC, %1$s.title ASC",
                        TABLE_NAME
                );
            }

            return sort;
        }

        /**
         * value is inserted as raw SQL, so it can be an expression such as "(date('now') || \"
         * 23:59:59\")"; a NULL deadline does not satisfy this comparison.
         */
        static String getWhereForDeadlineIsEqualOrBeforeThan(String value) {

            return String.format("%1$s.deadline_datetime <= %2$s",
                    TABLE_NAME,
                    value
            );
        }

        /**
         * The IS NULL branch keeps tasks without a deadline, which the comparison alone would
         * drop.
         */
        private static String getWhereForDeadlineIsNotSetOrEqualOrBeforeThan(String value) {
            return String.format("(%1$s.deadline_datetime IS NULL OR %2$s )",
                    TABLE_NAME,
                    getWhereForDeadlineIsEqualOrBeforeThan(value)
            );
        }

        /**
         * The explicit NOT NULL check ensures tasks without a deadline never count as later.
         */
        private static String getWhereForDeadlineIsSetAndLaterThan(String value) {

            WhereConstraints wc = new WhereConstraints();
            wc.addIsNotNull("TmTask.deadline_datetime");
            wc.add(String.format("%1$s.deadline_datetime > %2$s",
                    TABLE_NAME,
                    value
            ));
            return wc.build();
        }

        /**
         * Tasks completed at or after value; open tasks, with a NULL completion time, are
         * excluded.
         */
        private static String getWhereForCompletedIsSetAndLaterEqualThan(String value) {

            WhereConstraints wc = new WhereConstraints();
            wc.addIsNotNull("TmTask.completed_datetime");
            wc.add(String.format("%1$s.completed_datetime >= %2$s",
                    TABLE_NAME,
                    value
            ));
            return wc.build();
        }

        /**
         * A task blocks its object when it is not deleted, not completed, has an employee, is
         * flagged as blocking occupancy and has a deadline no later than the end of the day seven
         * days from now; a task without a deadline fails the last test.
         */
        static String getWhereForObjectAvailability() {
            WhereConstraints wc = new WhereConstraints();
            wc.add(getWhereForNotDeleted());
            wc.add(getWhereForNotCompleted());
            wc.add(getWhereForEmployeeNotNull());
            wc.add(getWhereForIsBlockingRentableOccupied());
            // date('now', '+7 days') gives only a date, and appending " 23:59:59" makes the bound
            // the last second of that day, so the whole seventh day counts.
            wc.add(getWhereForDeadlineIsEqualOrBeforeThan("(date('now', '+7 days') || \" 23:59:59\")"));
            return wc.build();
        }

        static String getWhereForRentableObjectOverview() {
            // The unqualified pm_object_id belongs to the enclosing object query, which keeps only
            // objects with no blocking task.
            return "pm_object_id NOT IN ( SELECT TmTask.pm_object_id FROM TmTask WHERE " + getWhereForObjectAvailability() + " )";
        }

        /**
         * The id is formatted into the SQL as a number, so it needs no quoting.
         */
        public static String getWhereForObject(int pmObjectId) {
            return String.format("%1$s.pm_object_id = %2$s",
                    TABLE_NAME,
                    String.valueOf(pmObjectId)
            );
        }

        /**
         * Narrows the filter constraint of getWhereEmployeeAndEntryContextAndFilterTypeAndSubType
         * to one object.
         */
        public static String getWhereForObject(
                int pmObjectId, int currentRmEmployeeId,
                FilterType filterType, SubFilterType subFilterType,
                EntryContext entryContext
        ) {
            WhereConstraints wc = new WhereConstraints();
            wc.add(QueryHelper.getWhereEmployeeAndEntryContextAndFilterTypeAndSubType(
                    currentRmEmployeeId,
                    entryContext,
                    filterType,
                    subFilterType
            ));
            wc.add(getWhereForObject(pmObjectId));
            return wc.build();
        }

        public static String getWhereEmployeeAndEntryContextAndFilterTypeAndSubType(
                int currentRmEmployeeId,
                EntryContext entryContext,
                FilterType filterType,
                SubFilterType subFilterType
        ) {

            // Any combination that no branch below handles returns this always-false constraint,
            // so the list comes out empty instead of unfiltered.
            String where = WhereConstraints.getAlwaysFalse();
            // The label goes into the built constraint as an SQL comment.
            String whereName = String.format("%1$s - %2$s - %3$s", filterType, entryContext, subFilterType);
            switch (filterType) {
                case TODO:
                    switch (entryContext) {
                        // TODAY and LATER split open tasks without overlap: a deadline missing or
                        // at most the end of today goes to TODAY, a deadline after the end of
                        // today goes to LATER.
                        case TODAY: {
                            WhereConstraints wc = new WhereConstraints(whereName);
                            wc.add(getWhereForNotDeleted());
                            // isManager is false here, so the department view limits tasks to
                            // departments the employee is a member of.
                            setWhereForEmployeeOrDepartmentsWithoutEmployee(wc, currentRmEmployeeId, subFilterType, false);
                            wc.add(getWhereForNotCompleted());
                            wc.add(
                                    getWhereForDeadlineIsNotSetOrEqualOrBeforeThan("(date('now') || \" 23:59:59\")")
                            );
                            where = wc.build();
                            break;
                        }
                        case LATER: {
                            WhereConstraints wc = new WhereConstraints(whereName);
                            wc.add(getWhereForNotDeleted());
                            setWhereForEmployeeOrDepartmentsWithoutEmployee(wc, currentRmEmployeeId, subFilterType, false);
                            wc.add(getWhereForNotCompleted());
                            wc.add(getWhereForDeadlineIsSetAndLaterThan("(date('now') || \" 23:59:59\")"));
                            where = wc.build();
                            break;
                        }
                        // Unassigned open tasks in departments the current employee manages; the
                        // USER sub-filter has no assign list and gets no rows.
                        case ASSIGN: {
                            if (subFilterType == SubFilterType.USER) {
                                where = WhereConstraints.getAlwaysFalse();
                            } else {
                                WhereConstraints wc = new WhereConstraints(whereName);
                                wc.add(getWhereForNotDeleted());
                                wc.add(getWhereForNotCompleted());

                                // Current employee is department manager
                                wc.add(getWhereForDepartmentEmployeeIsManager(currentRmEmployeeId));
                                wc.add(getWhereForEmployeeIsNull());
                                where = wc.build();
                            }
                            break;
                        }
                    }
                    break;

                // History ignores entryContext, subFilterType and the employee; it keeps tasks
                // completed since the start of the day 14 days ago, so a task completed earlier
                // than that midnight drops out.
                case HISTORY: {
                    Log.d(TAG, "HISTORY");
                    WhereConstraints wc = new WhereConstraints(whereName);
                    wc.add(getWhereForNotDeleted());
                    wc.add(getWhereForCompletedIsSetAndLaterEqualThan("(date('now', '-14 days') || \" 00:00:00\")"));
                    where = wc.build();
                    break;
                }

                case DEPARTMENT: {
                    Log.d(TAG, "DEPARTMENT");
                    switch (entryContext) {
                        case TODAY: {
                            if (subFilterType == SubFilterType.USER) {
                                where = WhereConstraints.getAlwaysFalse();
                            } else {
                                WhereConstraints wc = new WhereConstraints(whereName);
                                wc.add(getWhereForNotDeleted());
                                wc.add(getWhereForDepartmentEmployeeIsMember(currentRmEmployeeId));
                                wc.add(getWhereForNotCompleted());
                                wc.add(
                                        getWhereForDeadlineIsNotSetOrEqualOrBeforeThan(
                                                "(date('now') || \" 23:59:59\")")
                                );

                                // Employee was selected from department
                                if (subFilterType == SubFilterType.ALL) {
                                    // With ALL only assigned tasks remain, while USER_DEPARTMENTS
                                    // also keeps tasks that have no employee.
                                    wc.add(getWhereForEmployeeNotNull());
                                }
                                where = wc.build();
                            }
                            break;
                        }
                        case LATER: {
                            if (subFilterType == SubFilterType.USER) {
                                where = WhereConstraints.getAlwaysFalse();
                            } else {
                                WhereConstraints wc = new WhereConstraints(whereName);
                                wc.add(getWhereForNotDeleted());
                                wc.add(getWhereForDepartmentEmployeeIsMember(currentRmEmployeeId));
                                wc.add(getWhereForNotCompleted());
                                wc.add(
                                        getWhereForDeadlineIsSetAndLaterThan(
                                                "(date('now') || \" 23:59:59\")")
                                );

                                // Employee was selected from department
                                if (subFilterType == SubFilterType.ALL) {
                                    wc.add(getWhereForEmployeeNotNull());
                                }
                                where = wc.build();
                            }
                            break;
                        }

                    }
                    break;
                }

                // USER_DEPARTMENTS gets no rows here; TODAY and LATER build the same constraint,
                // with no employee or deadline condition.
                case MY_OBJECTS: {
                    Log.d(TAG, "MY_OBJECTS");
                    if (subFilterType != null && subFilterType == SubFilterType.USER_DEPARTMENTS) {
                        where = WhereConstraints.getAlwaysFalse();
                    } else {
                        switch (entryContext) {
                            case TODAY: {
                                WhereConstraints wc = new WhereConstraints(whereName);
                                wc.add(getWhereForNotDeleted());
                                wc.add(getWhereForNotCompleted());
                                where = wc.build();
                                break;
                            }
                            case LATER: {
                                WhereConstraints wc = new WhereConstraints(whereName);
                                wc.add(getWhereForNotDeleted());
                                wc.add(getWhereForNotCompleted());
                                where = wc.build();
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            return where;
        }

        private static void setWhereForEmployeeOrDepartmentsWithoutEmployee(
                WhereConstraints wc,
                int rmEmployeeId,
                SubFilterType subFilterType,
                boolean isManager
        ) {
            switch (subFilterType) {
                case USER: {
                    wc.add(getWhereForRmEmployee(rmEmployeeId));
                    break;
                }
                case ALL:{
                    wc.add(getWhereForRmEmployee(rmEmployeeId));
                    break;
                }
                case USER_DEPARTMENTS: {
                    // Department views exclude the employee's own tasks, which appear in the
                    // personal view, and keep the department's tasks without an employee.
                    wc.add(getWhereNotForRmEmployee(rmEmployeeId));
                    // isManager chooses whether the department subquery covers departments the
                    // employee manages or departments they belong to.
                    if (isManager) {
                        wc.add(getWhereForDepartmentEmployeeIsManager(rmEmployeeId));
                    } else {
                        wc.add(getWhereForDepartmentEmployeeIsMember(rmEmployeeId));
                    }
                    break;
                }
            }
        }

        private static String getWhereNotForRmEmployee(int rmEmployeeId) {
            // The IS NULL branch is needed because rm_employee_id != x is not true for a NULL id,
            // which would lose unassigned tasks.
            return String.format("(%1$s.rm_employee_id IS NULL OR %1$s.rm_employee_id!=%2$s)",
                    TABLE_NAME,
                    rmEmployeeId
            );
        }

        private static String getWhereForRmEmployee(int rmEmployeeId) {
            return String.format("%1$s.rm_employee_id=%2$s",
                    TABLE_NAME,
                    rmEmployeeId
            );
        }

        private static String getWhereForDepartmentEmployeeIsMember(int rmEmployeeId) {
            return getWhereForDepartmentUserIsMemberOrOptionalManager(rmEmployeeId, false);
        }

        private static String getWhereForDepartmentEmployeeIsManager(int rmEmployeeId) {
            return getWhereForDepartmentUserIsMemberOrOptionalManager(rmEmployeeId, true);
        }

        /**
         * Restricts tasks to the departments returned by a subquery that
         * RmEmployeeDepartmentContract builds from the employee id and the isManager flag.
         */
        private static String getWhereForDepartmentUserIsMemberOrOptionalManager(
                int rmEmployeeId, boolean isManager
        ) {
            return String.format("%1$s.rm_department_id IN (%2$s)",
                    TABLE_NAME,
                    RmEmployeeDepartmentContract.QueryHelper
                            .getSelectForDepartmentUserIsMemberOrOptionalManager(
                                    rmEmployeeId,
                                    isManager
                            )
            );
        }

        public static String getWhereForEmployeeIsNull() {
            return String.format("%1$s.rm_employee_id IS NULL",
                    TABLE_NAME
            );
        }

        static String getWhereForEmployeeNotNull() {
            return String.format("%1$s.rm_employee_id IS NOT NULL",
                    TABLE_NAME
            );
        }

        /**
         * The blocking flag is stored as an integer, so only the value 1 counts as set.
         */
        static String getWhereForIsBlockingRentableOccupied() {
            return String.format("%1$s.is_blocking_rentable_occupied = 1",
                    TABLE_NAME
            );
        }

        public static String getWhereForNotCompleted() {
            return String.format("%1$s.completed_datetime IS NULL",
                    TABLE_NAME
            );
        }

        static String getWhereForNotDeleted() {
            return String.format("%1$s.is_deleted = 0",
                    TABLE_NAME
            );
        }
    }

    /**
     * Column names that, when found in the selection, make getDefaultColumnsForGetAll add the
     * object columns a list query needs.
     */
    public static class JOIN_COLUMNS {

        public static final String OBJECT_LOCATION = "_OBJECT_pm_location_id";
    }

    /**
     * Prefixes for columns from joined tables; setTablesForGetAll matches them as substrings, and
     * a name with CREATED_USER also contains USER, so it turns on the assigned-user join as well.
     */
    public static class QUERY_SELECT_PREFIX {

        public static final String USER = "_USER_";
        public static final String DEPARTMENT = "_DEPARTMENT_";
        public static final String OBJECT = "_OBJECT_";
        public static final String CREATED_USER = "_CREATED_USER_";
    }

    /**
     * Alias for a second join of the User table, so the creator and the assigned user can be
     * joined in the same query.
     */
    private static final String CREATED_USER_TABLE = "_CREATED_USER_TABLE";

    /**
     * Names of computed columns added by the getDefaultColumns methods; the sort key is private
     * and is only reached through QueryHelper and the column setup.
     */
    public static class VIRTUAL_COLUMNS {

        public static final String TASK_TYPE_NAMES = "taskTypeNames";
        public static final String TOTAL_REGISTERED_TIME_IN_HOURS = "totalRegisteredTimeInHours";
        public static final String USER_HAS_RUNNING_TIMER = "userHasRunningTimer";
        public static final String HAS_RUNNING_TIMER = "hasRunningTimer";
        private static final String TASK_SORT_KEY = "task_sort_key";
    }

    public TmTaskContract(WabSQLiteHelper waHelper) {
        super(waHelper);
    }

    /**
     * Builds the FROM clause from the base table plus only the joins that the requested columns
     * need; every join is a LEFT OUTER JOIN, so tasks without an employee, department or object
     * still appear.
     */
    @Override
    protected void setTablesForGetAll(String where, SQLiteQueryBuilder qb, String[] columnsToReturn) {
        boolean join_USER = false;
        boolean join_CREATED_USER = false;
        boolean join_DEPARTMENT = false;
        boolean join_OBJECT = false;
        boolean join_GROUP = false;
        boolean join_SUBGROUP = false;
        boolean join_LOCATION = false;

        // A plain substring test on each requested column name, so a prefix anywhere in the name
        // turns its join on.
        for (String column : columnsToReturn) {
            if (column.contains(QUERY_SELECT_PREFIX.USER)) {
                join_USER = true;
            }

            if (column.contains(QUERY_SELECT_PREFIX.DEPARTMENT)) {
                join_DEPARTMENT = true;
            }

            if (column.contains(QUERY_SELECT_PREFIX.CREATED_USER)) {
                join_CREATED_USER = true;
            }

            if (column.contains(QUERY_SELECT_PREFIX.OBJECT)) {
                join_OBJECT = true;
            }

            if (column.contains("_GROUP_")) {
                join_GROUP = true;
            }

            if (column.contains("_SUBGROUP_")) {
                join_SUBGROUP = true;
            }

            if (column.contains("_LOCATION_")) {
                join_LOCATION = true;
            }
        }

        ArrayList<String> joins = new ArrayList<>();

        // The base table goes first, and each later join refers to a table already in the list, so
        // the order of additions matters.
        joins.add(getTableName());

        if (join_USER) {
            // The user is reached through RmEmployee, so the RmEmployee join must come before the
            // User join that reads RmEmployee.user_id.
            joins.add(
                    String.format(
                            "LEFT OUTER JOIN %2$s ON (%2$s.%3$s = %1$s.%4$s)"
                            , getTableName()
                            , RmEmployeeContract.TABLE_NAME
                            , RmEmployeeContract.COLUMNS.RM_EMPLOYEE_ID
                            , COLUMNS.RM_EMPLOYEE_ID)
            );
            joins.add(String.format("LEFT OUTER JOIN %2$s ON (%2$s.%3$s = %1$s.%4$s)"
                    , RmEmployeeContract.TABLE_NAME
                    , UserContract.TABLE_NAME
                    , UserContract.COLUMNS.USER_ID
                    , RmEmployeeContract.COLUMNS.USER_ID)
            );
        }

        if (join_CREATED_USER) {
            // The User table is joined again under CREATED_USER_TABLE on created_user_id, so this
            // join does not clash with the assigned-user join.
            joins.add(String.format("LEFT OUTER JOIN %2$s %5$s ON (%5$s.%3$s = %1$s.%4$s)"
                    , getTableName()
                    , UserContract.TABLE_NAME
                    , UserContract.COLUMNS.USER_ID
                    , COLUMNS.CREATED_USER_ID
                    , CREATED_USER_TABLE)
            );
        }

        if (join_DEPARTMENT) {
            joins.add(
                    String.format("LEFT OUTER JOIN %2$s ON (%2$s.%3$s = %1$s.%4$s)"
                            , getTableName()
                            , RmDepartmentContract.TABLE_NAME
                            , RmDepartmentContract.COLUMNS.RM_DEPARTMENT_ID
                            , COLUMNS.RM_DEPARTMENT_ID)
            );
        }

        // Group, subgroup and location are joined through PmObject's columns, so any one of them
        // brings in the PmObject join first.
        if (join_OBJECT || join_GROUP || join_SUBGROUP || join_LOCATION) {
            joins.add(
                    String.format("LEFT OUTER JOIN %2$s ON (%2$s.%3$s = %1$s.%4$s)"
                            , getTableName()
                            , PmObjectContract.TABLE_NAME
                            , PmObjectContract.COLUMNS.PM_OBJECT_ID
                            , COLUMNS.PM_OBJECT_ID)
            );

            if (join_GROUP) {
                joins.add(
                        String.format("LEFT OUTER JOIN %2$s ON (%2$s.%3$s = %1$s.%4$s)"
                                , PmObjectContract.TABLE_NAME
                                , PmGroupContract.TABLE_NAME
                                , PmGroupContract.COLUMNS.PM_GROUP_ID
                                , PmObjectContract.COLUMNS.PM_GROUP_ID)
                );
            }

            if (join_SUBGROUP) {
                joins.add(
                        String.format("LEFT OUTER JOIN %2$s ON (%2$s.%3$s = %1$s.%4$s)"
                                , PmObjectContract.TABLE_NAME
                                , PmSubgroupContract.TABLE_NAME
                                , PmSubgroupContract.COLUMNS.PM_SUBGROUP_ID
                                , PmObjectContract.COLUMNS.PM_SUBGROUP_ID)
                );
            }

            if (join_LOCATION) {
                joins.add(
                        String.format("LEFT OUTER JOIN %2$s ON (%2$s.%3$s = %1$s.%4$s)"
                                , PmObjectContract.TABLE_NAME
                                , PmLocationContract.TABLE_NAME
                                , PmLocationContract.COLUMNS.PM_LOCATION_ID
                                , PmObjectContract.COLUMNS.PM_LOCATION_ID)
                );
            }
        }

        // The pieces are joined with spaces into one FROM clause.
        qb.setTables(TextUtils.join(" ", joins));
    }

    @Override
    protected Columns getDefaultColumnsForSingleItem(String selection, String sortOrder) {
        Columns c = new Columns(FULL_COLUMNS_LIST);
        c.addColumnsWithPrefix(QUERY_SELECT_PREFIX.USER, UserContract.class);
        c.addColumnsWithPrefix(QUERY_SELECT_PREFIX.DEPARTMENT, RmDepartmentContract.class);
        c.addColumnsWithPrefix(QUERY_SELECT_PREFIX.CREATED_USER, UserContract.class, CREATED_USER_TABLE);
        c.addColumnsWithPrefix(QUERY_SELECT_PREFIX.OBJECT, PmObjectContract.class);
        c.addColumnsWithPrefix("_GROUP_", PmGroupContract.class);
        c.addColumnsWithPrefix("_SUBGROUP_", PmSubgroupContract.class);
        c.addColumnsWithPrefix("_LOCATION_", PmLocationContract.class);
        // The running-timer flag is computed for the user returned by
        // WabApplication.getInstance().getMe() when the columns are built.
        c.addVirtualColumn(TmTaskTimeRegistrationContract.QueryHelper.getSelectForUserHasRunningTimer(WabApplication.getInstance().getMe()), VIRTUAL_COLUMNS.USER_HAS_RUNNING_TIMER);
        c.addVirtualColumn(TmTaskTimeRegistrationContract.QueryHelper.getSelectForHasRunningTimers(), VIRTUAL_COLUMNS.HAS_RUNNING_TIMER);
        c.addVirtualColumn(TmTaskTimeRegistrationContract.QueryHelper.getSelectForTotalRegisteredTimeInHours(), VIRTUAL_COLUMNS.TOTAL_REGISTERED_TIME_IN_HOURS);
        c.addVirtualColumn(TmTaskTypeContract.QueryHelper.getTaskTypeNamesQuery(), VIRTUAL_COLUMNS.TASK_TYPE_NAMES);
        c.addVirtualColumn("1", VIRTUAL_COLUMNS.TASK_SORT_KEY);
        return c;
    }

    @Override
    protected Columns getDefaultColumnsForGetAll(String selection, String sortOrder) {
        Columns c = new Columns(FULL_COLUMNS_LIST);
        c.addColumnsWithPrefix(QUERY_SELECT_PREFIX.USER, UserContract.class);
        c.addColumnsWithPrefix(QUERY_SELECT_PREFIX.DEPARTMENT, RmDepartmentContract.class);

        // When the selection mentions the object location column, the object columns are added so
        // the PmObject join gets made and the WHERE can resolve it.
        if (selection != null &&
                selection.contains(JOIN_COLUMNS.OBJECT_LOCATION)
                ) {
            c.addColumnsWithPrefix(QUERY_SELECT_PREFIX.OBJECT, PmObjectContract.class);
        }

        // The sort key column is only computed when the sort order uses it, as the default from
        // getSortQuery does.
        if (sortOrder != null && sortOrder.contains(VIRTUAL_COLUMNS.TASK_SORT_KEY)) {
            c.add(QueryHelper.getSortColumnForTasksQuery(VIRTUAL_COLUMNS.TASK_SORT_KEY));
        }
        return c;
    }

    @Override
    protected String getGroupByForGetAll(String where) {
        return "TmTask.tm_task_id";
    }
}
