/*
 * Binds a location entity's name into the row's content text view; update must run after setEntity
 * for the name to appear.
 */
package builders.are.we.keyplan.uitzend.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.model.PmLocation;

/**
 * ViewHolder for the location entity
 */
public class LocationViewHolder extends EntityViewHolder<PmLocation> {

    private final TextView mTitleView;

    public LocationViewHolder(View view) {
        mTitleView = (TextView) view.findViewById(R.id.content);
    }

    /**
     * Returns null when the layout has no content view.
     */
    protected Context getContext() {
        return (mTitleView != null) ? mTitleView.getContext() : null;
    }

    @Override
    public void update() {
        super.update();

        PmLocation item = getEntity();

        // With no entity set nothing is written, so the previous text stays in place.
        if (item != null && mTitleView.getContext() != null) {
            mTitleView.setText(item.getName());
        }
    }
}
