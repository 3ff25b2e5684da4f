/*
 * Task row that adds a check box plus the name and location of the task's object to what
 * TaskViewHolder shows; setChecked works apart from update.
 */
package builders.are.we.keyplan.uitzend.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.model.PmObject;
import builders.are.we.keyplan.uitzend.model.TmTask;

/**
 * SelectableTaskViewHolder
 */
public class SelectableTaskViewHolder extends TaskViewHolder implements
        CheckableEntityViewHolderInterface<TmTask> {

    private final CheckBox mCheckbox;

    private final TextView mObjectNameTextView;
    private final TextView mLocationTextView;

    public SelectableTaskViewHolder(View view) {
        super(view);

        mCheckbox = (CheckBox) view.findViewById(R.id.checkbox);

        mObjectNameTextView = (TextView) view.findViewById(R.id.objectNameTextView);
        mLocationTextView = (TextView) view.findViewById(R.id.locationTextView);
    }

    @Override
    public void update() {
        // Base update first fills title, haste label, change marker and deadline; this method then
        // adds the object and location text.
        super.update();

        TmTask task = getEntity();

        // getContext comes from TaskViewHolder's title view; the object and its location are shown
        // through their toString results.
        if (task != null && getContext() != null) {
            PmObject object = task.getPmObject();
            mObjectNameTextView.setText(object.toString());
            mLocationTextView.setText(object.getPmLocation().toString());
        }
    }

    public void setChecked(boolean isChecked) {
        mCheckbox.setChecked(isChecked);
    }
}
