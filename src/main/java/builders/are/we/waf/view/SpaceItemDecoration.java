/*
 * Gives each item of a RecyclerView the same space on all four sides.
 */
package builders.are.we.waf.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the given space around every item of a RecyclerView.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public SpaceItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each neighbour adds its own share, so two adjacent items end up 2 × space apart.
        outRect.set(mSpace, mSpace, mSpace, mSpace);
    }
}
