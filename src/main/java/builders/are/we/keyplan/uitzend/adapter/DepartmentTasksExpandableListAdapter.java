/*
 * Shows PmObject rows for department task groups, with the deadline and haste text hidden on each
 * new row. Each row shows the object's name and location. When the group has an entry context, it
 * also shows the object's department task text, computed in the background through
 * TextViewSetterAsync with the object id as tag.
 */
package builders.are.we.keyplan.uitzend.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import builders.are.we.keyplan.uitzend.enums.EntryContext;
import builders.are.we.keyplan.uitzend.enums.FilterType;
import builders.are.we.keyplan.uitzend.model.PmObject;
import builders.are.we.keyplan.uitzend.model.User;

public class DepartmentTasksExpandableListAdapter extends AbstractObjectExpandableListAdapter {


    public DepartmentTasksExpandableListAdapter(Context context, User me, Group.GroupList listGroupCursor) {
        super(context, me, listGroupCursor);
    }

    @Override AbstractObjectExpandableListAdapter.ViewHolder onCreateViewHolder(final View convertView) {
        ViewHolder  viewHolder=super.onCreateViewHolder(convertView);
        viewHolder.objectDeadlineTextView.setVisibility(View.GONE);
        viewHolder.objectHasteTextView.setVisibility(View.GONE);
        return viewHolder;
    }

    @SuppressLint("StaticFieldLeak") @Override
    void onBindViewHolder(final AbstractObjectExpandableListAdapter.ViewHolder viewHolder, final Group group,
                          final PmObject model, final int groupPosition, final int childPosition, final boolean isLastChild) {
        final EntryContext entryContext = group.getEntryContext();
        viewHolder.objectNameTextView.setText(String.valueOf(model));
        viewHolder.objectLocationTextView.setText(String.valueOf(model.getPmLocation()));
        // The task text is cleared first so the row does not show the previous object's text while
        // the new one loads. The object id becomes the tag that the background result must still
        // match before it is applied.
        if (entryContext != null) {
            viewHolder.objectTasksTitleView.setText("");
            // getText runs in doInBackground, so getDisplayTasksStringForUser is called off the
            // main thread.
            new TextViewSetterAsync(model.getPmObjectId(), viewHolder.objectTasksTitleView) {
                @Override String getText() {
                    return model.getDisplayTasksStringForUser(getContext(),getMe(), FilterType.DEPARTMENT,
                            entryContext);
                }
            };
        } else {
            // Clearing the tag keeps a task still loading for the row's previous object out.
            viewHolder.objectTasksTitleView.setTag(null);
            viewHolder.objectTasksTitleView.setText("---");
        }
    }

}
