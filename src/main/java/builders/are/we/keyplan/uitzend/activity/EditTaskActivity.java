/*
 * Reuses the new-task form to edit an existing task. The task id is taken from the intent's
 * TASK_ID extra. When that id is 0 or missing, loading and saving both fall back to the parent's
 * new-task behaviour.
 */
package builders.are.we.keyplan.uitzend.activity;

import android.app.LoaderManager;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import builders.are.we.keyplan.uitzend.Constants;
import builders.are.we.keyplan.uitzend.model.TmTask;

public class EditTaskActivity extends NewTaskActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /* Tracking */
    public static final String TRACK_SCREEN = "EditTask";

    @Override
    protected TmTask loadOrCreateNewTask() {

        // A missing extra yields 0, which is treated the same as no task to edit.
        int taskID = getIntent().getIntExtra(Constants.INTENT_DATA.TASK_ID, 0);

        TmTask task;
        if (taskID != 0) {
            task = TmTask.getById(this, taskID);
        } else {
            task = super.loadOrCreateNewTask();
        }

        return task;
    }

    @Override
    protected void saveTask() throws RemoteException, OperationApplicationException {
        // Updates the task together with its selected task types; a task built new without an id
        // is inserted as in the parent screen.
        if (getIntent().getIntExtra(Constants.INTENT_DATA.TASK_ID, 0) != 0) {
            getTask().updateWithRelatedTaskTypes(getContentResolver(), mSelectedTaskTypes);
        } else {
            super.saveTask();
        }
    }

    @Override
    protected String getAnalyticsActivityName() {
        return TRACK_SCREEN;
    }

}
