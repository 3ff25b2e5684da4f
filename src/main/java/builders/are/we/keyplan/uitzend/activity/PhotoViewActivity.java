/*
 * Shows a swipeable pager of photos that arrive as JSON in the intent and opens it on the photo
 * whose id matches. When the intent allows it, a menu item deletes the photo on screen. The
 * activity and its pager adapter share one list instance. Deleting removes the photo from that
 * list, rebuilds the adapter so the pager picks up the new count, and starts synchronization so
 * the server learns of the removal. The screen closes itself once the list is empty.
 */
package builders.are.we.keyplan.uitzend.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.fragment.PhotoViewFragment;
import builders.are.we.keyplan.uitzend.model.TmPhoto;
import builders.are.we.waf.libraries.view.HackyViewPager;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewActivity extends AbstractActivity {
    /**
     * Intent keys a caller uses to pass the starting photo id, the delete permission and the
     * serialized photo list.
     */
    public static final String INTENT_DATA_PHOTO_ID = "photoId";
    public static final String INTENT_DATA_ALLOW_DELETE = "allowDelete";
    public static final String INTENT_DATA_MODELS_JSON = "modelsJson";

    public static String TAG = PhotoView.class.getSimpleName();

    private HackyViewPager mPhotoPager;
    private ArrayList<TmPhoto> mPhotos;
    private boolean mAllowDelete;

    @Override
    protected final void onCreateExtended(@Nullable Bundle savedInstanceState) {
        super.onCreateExtended(savedInstanceState);

        setContentView(R.layout.activity_photo_view);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        View appBarLayout = findViewById(R.id.appbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        // From KitKat on, the app bar is padded by the status bar height so the toolbar sits below
        // the status bar rather than under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            appBarLayout.setPadding(0, getStatusBarHeight(), 0, 0);
        }

        // Stays 0 when the extra is missing. It is boxed so it can be compared with equals against
        // getTmPhotoId.
        Integer photoId = getIntent().getIntExtra(INTENT_DATA_PHOTO_ID, 0);
        mAllowDelete = getIntent().getBooleanExtra(INTENT_DATA_ALLOW_DELETE, false);

        // Convert modelsJSON back to Photo objects
        String modelsJSON = getIntent().getStringExtra(INTENT_DATA_MODELS_JSON);

        if (modelsJSON != null) {
            mPhotos = TmPhoto.createMany(modelsJSON);
        } else {
            mPhotos = new ArrayList<>();
        }

        mPhotoPager = (HackyViewPager) findViewById(R.id.view_pager);

        loadPager();

        // Keeps two pages on each side of the current one alive, so short swipes do not rebuild
        // fragments.
        mPhotoPager.setOffscreenPageLimit(2);
        mPhotoPager.setPageMargin((int) getResources().getDimension(R.dimen.margin));

        // Linear search for the requested id. With no match the pager stays on page 0. Passing
        // false jumps without animation.
        for (int i = 0; i < mPhotos.size(); i++) {
            if (mPhotos.get(i).getTmPhotoId().equals(photoId)) {
                mPhotoPager.setCurrentItem(i, false);
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_activity_actions, menu);

        // Only the delete item's visibility is touched, and it stays hidden unless the intent
        // allowed deletion.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_delete_photo) {
                menu.getItem(i).setVisible(mAllowDelete);
                break;
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The close icon set as the home indicator behaves exactly like the back key.
                onBackPressed();
                return true;
            case R.id.action_delete_photo:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.task_details_confirm_dialog_title)
                        .setMessage(R.string.task_details_delete_photo_dialog_message)
                        .setPositiveButton(R.string.core_yes, (dialog, which) -> {
                            // Any exception from deleting or starting synchronization is reported
                            // and swallowed. The dialog still closes, and the screen stays open.
                            try {
                                deletePhoto();
                                // start synchronization service so delete will be
                                // synchronized with
                                // server
                                getWabApplication().startSynchronizationService(true);
                                // After the last photo is removed the pager would be empty, so the
                                // screen closes itself.
                                if (mPhotos.size() == 0) {
                                    finish();
                                }
                            } catch (Exception e) {
                                WabApplication.captureException(e);
                            }
                        })
                        .setNegativeButton(R.string.core_no, null)
                        .show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean shouldSetStatusBackgroundColor() {
        return false;
    }

    /**
     * A fresh adapter is set each time so the pager re-reads getCount and rebuilds its pages after
     * the shared list changes.
     */
    protected void loadPager() {
        mPhotoPager.setAdapter(new PhotosPageAdapter(getSupportFragmentManager(), mPhotos));
    }

    public void deletePhoto() {
        // Removes the photo at the pager's current index. For example, with three photos and page
        // 1 showing, the middle photo goes, two remain, and the pager is rebuilt. The removed
        // model is then passed to deleteWhenNewOrMarkForDeletion.
        TmPhoto photo = mPhotos.remove(mPhotoPager.getCurrentItem());
        loadPager();

        // delete photo from device when needed
        if (photo != null) {
            photo.deleteWhenNewOrMarkForDeletion();
        }
    }

    /**
     * Creates one PhotoViewFragment per photo. FragmentStatePagerAdapter keeps only saved state
     * for pages that leave the offscreen range.
     */
    private class PhotosPageAdapter extends FragmentStatePagerAdapter {
        private final ArrayList<TmPhoto> mPhotos;

        PhotosPageAdapter(FragmentManager fragmentManager, ArrayList<TmPhoto> photos) {
            super(fragmentManager);
            // Stores the caller's list reference, not a copy, so removals made by deletePhoto are
            // what the adapter counts.
            mPhotos = photos;
        }

        @Override
        public Fragment getItem(int position) {
            return PhotoViewFragment.newInstance(mPhotos.get(position));
        }

        @Override
        public int getCount() {
            return mPhotos.size();
        }
    }
}
