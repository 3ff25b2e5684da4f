/*
 * Binds a task to a list row: title, a haste label, a marker for unsaved local changes, and a
 * deadline text whose color reflects the task's state. update reads everything from the entity
 * given to setEntity, and every branch sets both visibility and color so a row bound to another
 * task keeps nothing from before.
 */
package builders.are.we.keyplan.uitzend.viewholder;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.model.TmTask;

/**
 * ViewHolder for the task entity
 */
public class TaskViewHolder extends EntityViewHolder<TmTask> {

    private final TextView mTitleView;
    private final TextView mHasteTextView;
    private final TextView mDeadlineTextView;
    private final ImageView mIsDirtyImageView;

    public TaskViewHolder(View view) {
        mTitleView = (TextView) view.findViewById(R.id.content);
        mHasteTextView = (TextView) view.findViewById(R.id.hasteTextView);
        mDeadlineTextView = (TextView) view.findViewById(R.id.deadlineTextView);
        mIsDirtyImageView = (ImageView) view.findViewById(R.id.isDirtyImageView);
        // Marker starts hidden, so a row shows no change marker before its first update.
        mIsDirtyImageView.setVisibility(View.GONE);
    }

    protected Context getContext() {
        return (mTitleView != null) ? mTitleView.getContext() : null;
    }

    @Override
    public void update() {
        // Does not call EntityViewHolder.update, which is empty.
        TmTask item = getEntity();

        if (item != null && mTitleView.getContext() != null) {
            mTitleView.setText(item.getTitle());
            mHasteTextView.setVisibility((item.getIsHaste()) ? View.VISIBLE : View.GONE);
            // Shown when the task is new or modified, hidden otherwise.
            mIsDirtyImageView.setVisibility(
                    (item.getIsModified() || item.getIsNew()) ? View.VISIBLE : View.GONE);

            if (item.getDeadlineDatetime() != null) {
                mDeadlineTextView.setText(item.getDisplayDeadLineDatetime(false));
                // Precedence: a completed task gets deadlineNone even if its deadline passed,
                // otherwise a passed deadline gets deadlineBeyond, otherwise deadlineDefault; for
                // example a task finished late shows the neutral color.
                if (item.getCompletedDatetime() != null) {
                    mDeadlineTextView.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.deadlineNone));
                } else if (item.isBeyondDeadline()) {
                    mDeadlineTextView.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.deadlineBeyond));
                } else {
                    mDeadlineTextView.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.deadlineDefault));
                }
            } else {
                // Without a deadline the text comes from a string resource and uses the same color
                // as completed tasks.
                mDeadlineTextView.setText(getContext().getString(R.string.my_tasks_deadline_none));
                mDeadlineTextView.setTextColor(
                        ContextCompat.getColor(getContext(), R.color.deadlineNone));
            }
        }
    }
}
