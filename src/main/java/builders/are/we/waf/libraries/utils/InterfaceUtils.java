package builders.are.we.waf.libraries.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import java.lang.reflect.Field;

/*
 * Various user interface utils
 */
public class InterfaceUtils
{

    /**
     * Tints the overscroll glow of a list view with the color resource id, resolved to its color on
     * every release.
     */
    public static void changeEdgeEffect(Context context, View listView, int id)
    {
        String[] fieldNames = {"mEdgeGlowTop", "mEdgeGlowBottom", "mEdgeGlowLeft", "mEdgeGlowRight"};

        // The reflective lookup is only done on Lollipop and later. Older releases tint the shared
        // system glow drawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            for (String fieldName : fieldNames)
            {
                // look the field up in the view's class hierarchy
                Class<?> clazz = listView.getClass();
                // Each field is searched for from the view's own class upward. A subclass of the
                // list view still finds the field declared in a framework superclass.
                while (clazz != null)
                {
                    try
                    {
                        Field field = clazz.getDeclaredField(fieldName);
                        field.setAccessible(true);
                        EdgeEffect edgeEffect = (EdgeEffect) field.get(listView);
                        edgeEffect.setColor(ContextCompat.getColor(context, id));
                        // Stops at the first class that declares the field, so each edge is tinted
                        // at most once.
                        break;
                    } catch (Exception e)
                    {
                        // Any failure moves the search to the superclass, including a missing
                        // field or a null or non-EdgeEffect value. A name that no class declares
                        // ends the loop at null without tinting.
                        clazz = clazz.getSuperclass();
                    }
                }
            }
        } else {

            // getIdentifier returns 0 when the system drawable is not found.
            int glowDrawableId = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");
            Drawable androidGlow = ContextCompat.getDrawable(context, glowDrawableId);
            // This mutates the drawable returned for this resource without calling mutate(). The
            // filter is applied to that shared drawable, not to a copy held by one view.
            androidGlow.setColorFilter(ContextCompat.getColor(context, id), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /** * Changes the color of the indeterminate spinner  */
    public static void changeIndeterminateColor(ProgressBar progressBar, int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {

            // On Lollipop and later the tint list replaces the drawable's colors.
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));

        } else {

            // On older releases MULTIPLY darkens the existing spinner colors instead of replacing
            // them.
            progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    /** * When using an expandableListView with a swipeRefreshLayout can cause the swipeRefreshLayout to pull down the list to refresh when it should actually be able to scroll down the list items  */
    public static void fixSwipeRefreshLayoutWithExpandableListView(final SwipeRefreshLayout swipeRefreshLayout, final ExpandableListView expandableListView)
    {
        // This replaces any scroll listener already set on the list.
        expandableListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

                // With no children the top counts as 0, so an empty list still allows
                // pull-to-refresh.
                int topRowVerticalPosition =
                        (expandableListView == null || expandableListView.getChildCount() == 0) ?
                                0 : expandableListView.getChildAt(0).getTop();
                // Refresh is enabled only when the first item is shown and its top edge is not
                // scrolled above the list. Example: firstVisibleItem 0 with top -12 keeps refresh
                // off.
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
    }

    /** * Move the arrow indicator on an expandablelist view to the right hand side using setIndicatorBounds */
    public static void moveExpandableListViewIndicatorToTheRight(Context context, ExpandableListView expandableListView)
    {
        // Screen width is used, not the list's own width, so the bounds assume a full-width list.
        final int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        final int indicatorWidth = 40; // this is a width estimate
        final int padding = 10;
        // Example at density 2 on a 1080 px wide screen: left is 1080-100=980 and right is
        // 1080-20=1060.
        expandableListView.setIndicatorBounds(widthPixels - InterfaceUtils.getDipsFromPixel(context, indicatorWidth + padding),
                widthPixels - InterfaceUtils.getDipsFromPixel(context, padding));
    }

    /** * This method converts density independent pixels to device specific pixels. * * @param pixels the value that needs to be converted * @return the value in device pixels */
    public static int getDipsFromPixel(Context context, float pixels)
    {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels * scale + 0.5f);
    }
}
