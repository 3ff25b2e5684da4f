/*
 * Object model read from a cursor that can also carry its next task, its task titles, a
 * blocking-tasks flag and its group, subgroup and location when the query joined those columns.
 * fillBy reads these extras after the base fields, using prefixed column names. The two
 * getDisplayTasks methods build per-user summary text about the object's tasks by querying the
 * task content provider. Each result is cached by user id, entry context and filter type until
 * clearCacheResults empties both caches.
 */
package builders.are.we.keyplan.uitzend.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.contentprovider.WabContentProviderInfo;
import builders.are.we.keyplan.uitzend.database.contract.TmTaskContract;
import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;
import builders.are.we.keyplan.uitzend.enums.SubFilterType;
import builders.are.we.keyplan.uitzend.model.base.BasePmObject;
import builders.are.we.waf.database.query.WhereConstraints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class PmObject extends BasePmObject
{
    /**
     * Cache of getDisplayTasksStringForUser results keyed by "userId_entryContext_filterType"; it
     * is created on first use, and the object id is not part of the key because each object has
     * its own cache.
     */
    private HashMap<String, String> mDisplayTasksStringForUser;
    /**
     * Same keying as the cache above, for getDisplayTasksSubStringForUser.
     */
    private HashMap<String, String> mDisplayTasksSubStringForUser;
    /**
     * Set in fillBy only when the cursor has the matching column; otherwise it stays null.
     */
    private Boolean mHasBlockingTasksComingWeek;
    private String mTaskTitles;
    private TmTask mNextTask;

    public PmObject(Cursor cursor, String alias)
    {
        super(cursor, alias);
    }

    public PmObject(Cursor cursor)
    {
        super(cursor);
    }

    @Override
    public String toString()
    {
        return getName();
    }

    public String getDisplayName(Context context)
    {
        String name = getName();
        if (this.getArchivedDatetime() != null)
        {
            name += " " + context.getString(R.string.core_archived_suffix);
        }
        return name;
    }

    @Override
    protected void fillBy(Cursor cursor, String alias)
    {
        super.fillBy(cursor, alias);

        // An extra column is read only when getColumnIndex gives an index above 0; a missing
        // column gives -1.
        int taskTitlesIndex = cursor.getColumnIndex(alias + "TaskTitles");
        if (taskTitlesIndex > 0)
        {
            // The next task is read from the same cursor row with the "_TASK_" prefix, so the
            // query must supply the task columns under that prefix.
            setNextTask(new TmTask(cursor, "_TASK_"));
            setTaskTitlesReversed(cursor.getString(taskTitlesIndex));
        }

        int hasBlockingTasksIndex = cursor.getColumnIndex(alias + "HasBlockingTasksComingWeek");
        if (hasBlockingTasksIndex > 0)
        {
            mHasBlockingTasksComingWeek = cursor.getInt(hasBlockingTasksIndex) > 0;
        }

        // A related model is built only when its foreign key is set and the row has that model's
        // prefixed id column; otherwise the setter is not called here.
        if (this.getPmGroupId() != null && cursor.getColumnIndex("_GROUP__id") > 0)
        {
            this.setPmGroup(new PmGroup(cursor, "_GROUP_"));
        }

        if (this.getPmSubgroupId() != null && cursor.getColumnIndex("_SUBGROUP__id") > 0)
        {
            this.setPmSubgroup(new PmSubgroup(cursor, "_SUBGROUP_"));
        }

        if (this.getPmLocationId() != null && cursor.getColumnIndex("_LOCATION__id") > 0)
        {
            this.setPmLocation(new PmLocation(cursor, "_LOCATION_"));
        }
    }

    /*
     * This is the function you should use to get your tasks string in UI
     * It will make sure to get the correct Task Count.
     */
    public String getDisplayTasksStringForUser(Context context, User user, FilterType filterType, EntryContext entryContext)
    {
        if (mDisplayTasksStringForUser == null)
        {
            mDisplayTasksStringForUser = new HashMap<String, String>();
        }

        // Two calls share a cached result only when the user id, entry context and filter type all
        // match.
        final String cacheKey = String.format(Locale.getDefault(), "%d_%s_%s", user.getId(), entryContext.toString(), filterType.toString());
        String result = mDisplayTasksStringForUser.get(cacheKey);
        // Only a missing key runs the work below; a cached empty string is returned as it is.
        if (result == null)
        {
            if (filterType == FilterType.TODO && mTaskTitles != null && mTaskTitles.length() > 0)
            {
                result = mTaskTitles;
            }
            else
            {
                int taskCount;
                WhereConstraints whereConstraints = new WhereConstraints();
                // Restricts tasks by employee, entry context and filter (sub filter ALL), and then
                // to this object.
                whereConstraints.add(TmTaskContract.QueryHelper.getWhereEmployeeAndEntryContextAndFilterTypeAndSubType(user.getRmEmployeeId(), entryContext, filterType, SubFilterType.ALL));
                whereConstraints.add(TmTaskContract.QueryHelper.getWhereForObject(this.getPmObjectId()));

                //only tasks with an employee at manager's my objects view
                if (filterType == FilterType.MY_OBJECTS && user.isManager())
                {
                    whereConstraints.add("TmTask.rm_employee_id IS NOT NULL");
                }

                String whereClause = whereConstraints.build();
                String sortQuery = TmTaskContract.QueryHelper.getSortQuery();

                String limitClause = "";

                if (filterType == FilterType.TODO)
                {
                    limitClause = " LIMIT 10";
                }

                Cursor cursor = context.getContentResolver().query(WabContentProviderInfo.CONTENT_URI_TM_TASK, null, whereClause, null, sortQuery + limitClause);
                ArrayList<TmTask> tasks = TmTask.createMany(cursor);

                taskCount = tasks.size();
                if (filterType == FilterType.MY_OBJECTS)
                {
                    // For MY_OBJECTS the text is empty when there are no tasks or the context is
                    // TODAY; otherwise it names the distinct departments.
                    if (taskCount == 0 || entryContext == EntryContext.TODAY)
                    {
                        result = "";
                    }
                    else
                    {
                        ArrayList<String> departments = new ArrayList<>();

                        for (TmTask task : tasks)
                        {
                            if (task.getRmDepartmentId() != null)
                            {
                                RmDepartment department = task.getRmDepartment();

                                if (department != null)
                                {
                                    String departmentTitle = department.toString();
                                    // Departments are deduplicated by title and keep the order in
                                    // which the sorted tasks first name them.
                                    if (!departments.contains(departmentTitle))
                                    {
                                        departments.add(departmentTitle);
                                    }
                                }
                            }
                        }

                        // Example: 3 tasks in departments A and B give the plural format with 3
                        // and "A, B", and 3 tasks with no loaded department give the
                        // unknown-departments format with 3; a single task uses the single-task
                        // variant.
                        if (departments.size() == 0)
                        {
                            if (taskCount == 1)
                            {
                                result = context.getString(R.string.object_content_tasks_format_unknown_departments_single_title);
                            }
                            else
                            {
                                result = String.format(context.getString(R.string.object_content_tasks_format_unknown_departments_title), taskCount);
                            }
                        }
                        else
                        {
                            if (taskCount == 1)
                            {
                                result = String.format(context.getString(R.string.object_content_tasks_format_single_title), TextUtils.join(", ", departments));
                            }
                            else
                            {
                                result = String.format(context.getString(R.string.object_content_tasks_format_title), taskCount, TextUtils.join(", ", departments));
                            }
                        }
                    }
                }
                else if (filterType == FilterType.DEPARTMENT && entryContext != EntryContext.ASSIGN)
                {
                    // DEPARTMENT outside ASSIGN lists each employee as "name (count)", counted by
                    // employee id.
                    SparseArray<RmEmployee> employeesIndexedById = new SparseArray<>();
                    SparseIntArray tasksPerEmployeeIndexedById = new SparseIntArray();
                    ArrayList<String> countedTaskStrings = new ArrayList<>();

                    for (TmTask task : tasks)
                    {
                        // The first task seen for each employee id supplies the employee object
                        // used for the name.
                        if (employeesIndexedById.indexOfKey(task.getRmEmployeeId()) < 0)
                        {
                            employeesIndexedById.put(task.getRmEmployeeId(), task.getRmEmployee());
                        }
                        // Example: tasks for employees 4, 9 and 4 leave counts 4 to 2 and 9 to 1.
                        int taskCounter = 1;
                        if (tasksPerEmployeeIndexedById.indexOfKey(task.getRmEmployeeId()) >= 0)
                            taskCounter = tasksPerEmployeeIndexedById.get(task.getRmEmployeeId()) + 1;
                        tasksPerEmployeeIndexedById.put(task.getRmEmployeeId(), taskCounter);
                    }

                    // add employee names and count to the array
                    for (int i = 0; i < tasksPerEmployeeIndexedById.size(); i++)
                    {
                        int key = tasksPerEmployeeIndexedById.keyAt(i);

                        int taskCounter = tasksPerEmployeeIndexedById.get(key);
                        RmEmployee employee = employeesIndexedById.get(key);
                        // An employee id whose employee object is null is counted above but left
                        // out of the text.
                        if (employee != null)
                        {
                            String taskString = String.format(Locale.getDefault(), "%s (%d)", employee.toString(), taskCounter);
                            countedTaskStrings.add(taskString);
                        }
                    }

                    // sort names in a case insensitive manner
                    Collections.sort(countedTaskStrings, String.CASE_INSENSITIVE_ORDER);
                    // create a comma separated list
                    result = TextUtils.join(", ", countedTaskStrings);
                }
                else
                {
                    // Any other filter, or DEPARTMENT in the ASSIGN context, gives the task titles
                    // in query order.
                    ArrayList<String> taskTitles = new ArrayList<>();

                    for (TmTask task : tasks)
                    {
                        taskTitles.add(task.getTitle());
                    }

                    result = TextUtils.join(", ", taskTitles);
                }
            }
            // Later calls with the same key skip the query until clearCacheResults runs.
            mDisplayTasksStringForUser.put(cacheKey, result);
        }

        return result;
    }

    /**
     * For a manager with the MY_OBJECTS filter, counts this object's tasks that have no employee;
     * in every other case, and when the count is 0, the result is null.
     */
    public String getDisplayTasksSubStringForUser(Context context, User user, FilterType filterType, EntryContext entryContext)
    {
        if (mDisplayTasksSubStringForUser == null)
        {
            mDisplayTasksSubStringForUser = new HashMap<String, String>();
        }

        final String cacheKey = String.format(Locale.getDefault(), "%d_%s_%s", user.getId(), entryContext.toString(), filterType.toString());
        String result = mDisplayTasksSubStringForUser.get(cacheKey);
        if (result == null)
        {
            if (user.isManager())
            {
                WhereConstraints whereConstraints = new WhereConstraints();
                if (filterType == FilterType.MY_OBJECTS)
                {
                    // all not assigned tasks at objects
                    whereConstraints.add(TmTaskContract.QueryHelper.getWhereEmployeeAndEntryContextAndFilterTypeAndSubType(user.getRmEmployeeId(), entryContext, filterType, SubFilterType.ALL));
                    whereConstraints.add(TmTaskContract.QueryHelper.getWhereForObject(this.getPmObjectId()));
                    // The employee-is-null constraint makes only unassigned tasks count.
                    whereConstraints.add(TmTaskContract.QueryHelper.getWhereForEmployeeIsNull());

                    String whereClause = whereConstraints.build();
                    String sortQuery = TmTaskContract.QueryHelper.getSortQuery();

                    Cursor cursor = context.getContentResolver().query(WabContentProviderInfo.CONTENT_URI_TM_TASK, null, whereClause, null, sortQuery);
                    ArrayList<TmTask> tasks = TmTask.createMany(cursor);

                    int taskCount = tasks.size();

                    // Example: 1 task gives the single-task text and 4 tasks give the plural
                    // format with 4; 0 tasks leave the result null.
                    if (taskCount == 1)
                    {
                        result = context.getString(R.string.object_content_unassigned_tasks_format_single_title);
                    }
                    else if (taskCount > 1)
                    {
                        result = String.format(context.getString(R.string.object_content_unassigned_tasks_format_title), taskCount);
                    }
                }
            }

            mDisplayTasksSubStringForUser.put(cacheKey, result);
        }

        return result;
    }

    /**
     * Empties both caches so the next display call queries again; call it when this object's tasks
     * may have changed.
     */
    public void clearCacheResults()
    {
        if (mDisplayTasksStringForUser != null)
        {
            mDisplayTasksStringForUser.clear();
        }
        if (mDisplayTasksSubStringForUser != null)
        {
            mDisplayTasksSubStringForUser.clear();
        }
    }

    public TmTask getNextTask()
    {
        return mNextTask;
    }

    public void setNextTask(TmTask nextTask)
    {
        mNextTask = nextTask;
    }

    public void setTaskTitles(String taskTitles)
    {
        mTaskTitles = taskTitles;
    }

    /**
     * Splits on ", ", reverses the list and joins it again, so "a, b, c" becomes "c, b, a"; a
     * title that itself contains ", " is split as well.
     */
    public void setTaskTitlesReversed(String taskTitles)
    {
        ArrayList<String> wordList = new ArrayList<>(Arrays.asList(TextUtils.split(taskTitles, ", ")));
        Collections.reverse(wordList);
        setTaskTitles(TextUtils.join(", ", wordList));
    }
}
