/*
 * Location row with a check box found in the same layout; the check state is set only through
 * setChecked.
 */
package builders.are.we.keyplan.uitzend.viewholder;

import android.view.View;
import android.widget.CheckBox;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.model.PmLocation;

/**
 * SelectableLocationViewHolder
 */
public class SelectableLocationViewHolder extends LocationViewHolder implements
        CheckableEntityViewHolderInterface<PmLocation> {

    private final CheckBox mCheckbox;

    public SelectableLocationViewHolder(View view) {
        super(view);

        mCheckbox = (CheckBox) view.findViewById(R.id.checkbox);
    }

    /**
     * Kept separate from update, which never touches the check box, so callers set both.
     */
    public void setChecked(boolean isChecked) {
        mCheckbox.setChecked(isChecked);
    }
}
