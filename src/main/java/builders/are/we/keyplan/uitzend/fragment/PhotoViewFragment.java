/*
 * Shows one TmPhoto full-screen with pinch-zoom and an optional caption. newInstance serialises
 * the photo to JSON in the arguments, and onCreate parses it back. onCreateView binds the views,
 * and onResume calls setupImage, which loads the picture from a local file or over the network.
 * Only after a successful load is a PhotoViewAttacher added for zooming, and onDestroy cleans it
 * up.
 */
package builders.are.we.keyplan.uitzend.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.api.Api;
import builders.are.we.keyplan.uitzend.model.TmPhoto;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.view.ManagedNetworkImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewFragment extends Fragment {

    public static String TAG = PhotoViewFragment.class.getSimpleName();
    private static final String ARG_PHOTO = "photo";

    /**
     * Stays null if the fragment was created without arguments. setupImage then does nothing.
     */
    private TmPhoto mPhoto;

    private ManagedNetworkImageView mNetworkImageView;
    private ProgressBar mProgressBar;
    private TextView mPhotoCaptionTextView;

    /**
     * Created only in the success callback, so it is null when loading fails or never finishes.
     */
    PhotoViewAttacher mPhotoViewAttacher;

    public PhotoViewFragment() {
    }

    public static PhotoViewFragment newInstance(final TmPhoto tmPhoto) {
        PhotoViewFragment fragment = new PhotoViewFragment();
        Bundle args = new Bundle();
        // The photo travels as a Gson JSON string in the arguments and is rebuilt in onCreate.
        args.putString(ARG_PHOTO, GsonBuilder.getGson().toJson(tmPhoto));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPhoto = GsonBuilder.getGson().fromJson(getArguments().getString(ARG_PHOTO), TmPhoto.class);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_view, container, false);
        mNetworkImageView = (ManagedNetworkImageView) view.findViewById(R.id.photoImageView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mPhotoCaptionTextView = (TextView) view.findViewById(R.id.photoCaptionTextView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after onCreateView has bound the views it uses.
        setupImage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup only runs if a load succeeded and attached zoom handling.
        if (mPhotoViewAttacher != null) {
            mPhotoViewAttacher.cleanup();
        }
    }

    protected void setupImage() {
        if (mPhoto == null) {
            return;
        }

        // Both callbacks hide the progress bar, but only a success makes the image zoomable.
        mNetworkImageView.setResponseObserver(new ManagedNetworkImageView.ResponseObserver() {

            @Override
            public void onError() {
                Log.d(TAG, "Error loading Large photo");
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess() {
                mPhotoViewAttacher = new PhotoViewAttacher(mNetworkImageView);
                mPhotoViewAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);

                Log.d(TAG, "Large photo finished loading...");
                mProgressBar.setVisibility(View.GONE);
            }
        });

        mNetworkImageView.setErrorImageResId(R.drawable.ic_image_empty_light_24dp);
        // For a local photo, getUrl is treated as a file path and decoded directly. Otherwise the
        // URL goes through the shared Api image loader.
        if (mPhoto.isLocal()) {
            mNetworkImageView.setLocalImageBitmap(BitmapFactory.decodeFile(mPhoto.getUrl()));
        } else {
            mNetworkImageView.setImageUrl(
                    mPhoto.getUrl(),
                    Api.getInstance().getImageLoader()
            );
        }

        // The caption exists only when a creation time is known. It formats the photo_created_info
        // string with the display date.
        String photoCaption = null;
        if (mPhoto.getCreatedDatetime() != null) {
            photoCaption = String.format(getString(R.string.photo_created_info), mPhoto.getDisplayCreatedDatetime(true));
        }

        // With no caption the text view is hidden, so no empty line takes up space under the
        // photo.
        if (TextUtils.isEmpty(photoCaption)) {
            mPhotoCaptionTextView.setVisibility(View.GONE);
        } else {
            mPhotoCaptionTextView.setText(photoCaption);
        }
    }

    /**
     * Returns the photo parsed from the arguments, or null if none was passed.
     */
    public TmPhoto getPhoto() {
        return mPhoto;
    }
}
