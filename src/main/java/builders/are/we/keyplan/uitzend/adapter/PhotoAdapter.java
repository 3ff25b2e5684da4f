/*
 * Feeds a RecyclerView with TmPhoto attachments. setPhotos keeps only deployed photos for display
 * but turns the full list into JSON, which a click on a JPEG passes to PhotoViewActivity. Clicks
 * on other types download the file through the Api downloader, and fileDownloaded, the
 * Downloader.Listener callback, opens it in an external viewer. Each row is drawn by MIME type and
 * by whether the file is local. Local JPEGs are decoded from disk, remote ones load through the
 * ImageLoader behind a progress bar, and PDFs and other files show an icon with the file name. The
 * edit-mode flag controls whether the viewer allows deletion.
 */
package builders.are.we.keyplan.uitzend.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import builders.are.we.keyplan.uitzend.Constants;
import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.activity.PhotoViewActivity;
import builders.are.we.keyplan.uitzend.api.Api;
import builders.are.we.keyplan.uitzend.model.TmPhoto;
import builders.are.we.keyplan.uitzend.utils.Downloader;
import builders.are.we.keyplan.uitzend.utils.FileOpener;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.view.ManagedNetworkImageView;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> implements Downloader.Listener {

    /**
     * setPhotos compares this against TmPhoto.getIsDeployed. A photo with any other value is left
     * out of the displayed list.
     */
    public static final String IS_DEPLOYED_VALUE = "1";

    /**
     * JSON of the whole list last given to setPhotos, undeployed photos included. It is handed to
     * the photo viewer on a JPEG click.
     */
    private String mJsonString;
    private final ImageLoader mImageLoader;
    /**
     * Deployed photos only. Adapter positions index into this list, and getItemCount is its size.
     */
    private ArrayList<TmPhoto> mPhotos;
    private final Context mContext;
    /**
     * Read inside the click handler when the click happens, so setEditMode affects later clicks
     * without needing a rebind.
     */
    private boolean mIsEditMode;

    /**
     * Create a new adapter instance.
     *
     * @param context the context.
     * @param imageLoader the imageLoader
     * @param isEditMode set to true when editing is allowed.
     */
    public PhotoAdapter(Context context, ImageLoader imageLoader, boolean isEditMode) {
        mImageLoader = imageLoader;
        mPhotos = new ArrayList<>();
        mContext = context;
        mIsEditMode = isEditMode;
    }

    /**
     * Create a new adapter instance with editing disabled.
     *
     * @param context the context.
     * @param imageLoader the imageLoader
     */
    PhotoAdapter(Context context, ImageLoader imageLoader) {
        // Shortcut constructor, with editing starting out disabled.
        this( context, imageLoader, false);
    }

    /**
     * Set the adapter to present the specified photos.
     *
     * @param photos photos.
     */
    public void setPhotos( ArrayList<TmPhoto> photos) {

        mPhotos = new ArrayList<>();

        // For example, three photos flagged "1", "0" and "1" give a two-item list, while the JSON
        // below still holds all three.
        for( TmPhoto photo : photos){

            if( photo.getIsDeployed().equals( IS_DEPLOYED_VALUE)) {
                mPhotos.add( photo);
            }
        }

        mJsonString = GsonBuilder.getGson().toJson(photos);

        // A full refresh, since the list is replaced as a whole.
        notifyDataSetChanged();
    }

    public void setEditMode( boolean isEditMode) {
        mIsEditMode = isEditMode;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo,parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        final TmPhoto photo = mPhotos.get(position);

        if (photo != null) {

            // This is used as a MIME type. A type other than jpeg or pdf falls to the default
            // case below and shows the document icon.
            String fileTypeToOpen = FileOpener.getMimeType( FilenameUtils.getExtension(photo.getName()), mContext);

            // Set on every bind, so a recycled holder never keeps another photo's new-or-modified
            // marker.
            holder.mImageView.setVisibility( photo.getIsModified() || photo.getIsNew()
                    ? View.VISIBLE
                    : View.GONE
            );

            //If the file is locally available.
            if( photo.isLocal()){

                // Each branch sets the visibility of both the image view and the icon container,
                // because a recycled holder may have shown the other layout. For a local JPEG the
                // URL is used as a file path and decoded directly into the view.
                switch (fileTypeToOpen){

                    case Constants.MIME_TYPES.IMAGE_JPEG:
                        holder.mNetworkImageView.setVisibility(View.VISIBLE);
                        holder.mContainerNoNetworkImage.setVisibility(View.GONE);
                        holder.mNetworkImageView.setLocalImageBitmap(BitmapFactory.decodeFile(photo.getUrl()));
                        holder.mProgressBar.setVisibility(View.GONE);
                        break;
                    case Constants.MIME_TYPES.APPLICATION_PDF:
                        holder.mNetworkImageView.setVisibility(View.GONE);
                        holder.mContainerNoNetworkImage.setVisibility(View.VISIBLE);
                        holder.mNoNetworkImageView.setImageResource(R.drawable.pdf_icon);
                        holder.mFileName.setText(photo.getName());
                        holder.mProgressBar.setVisibility(View.GONE);
                        break;
                    case Constants.MIME_TYPES.APPLICATION_DOC:
                    default:
                        holder.mNetworkImageView.setVisibility(View.GONE);
                        holder.mContainerNoNetworkImage.setVisibility(View.VISIBLE);
                        holder.mNoNetworkImageView.setImageResource(R.drawable.document_icon);
                        holder.mFileName.setText(photo.getName());
                        holder.mProgressBar.setVisibility(View.GONE);
                        break;

                }
            }else{
                // PDFs and other files are drawn the same whether local or remote: an icon and the
                // name, with nothing fetched until the row is clicked.
                switch (fileTypeToOpen){

                    case Constants.MIME_TYPES.IMAGE_JPEG:
                        // hideLoader compares this tag with the holder's current adapter position
                        // and leaves the bar alone when they differ. For example, a tag of 4
                        // against position 9, or against NO_POSITION (-1), keeps the bar as it is.
                        holder.mProgressBar.setTag( position );
                        holder.mNetworkImageView.setVisibility(View.VISIBLE);
                        holder.mContainerNoNetworkImage.setVisibility(View.GONE);
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        // A failed load still leaves this image in place once the bar has been
                        // hidden.
                        holder.mNetworkImageView.setErrorImageResId(R.drawable.ic_image_empty_24dp );
                        holder.mNetworkImageView.setResponseObserver(new ManagedNetworkImageView.ResponseObserver() {
                            @Override
                            public void onError() {
                                hideLoader();
                            }

                            @Override
                            public void onSuccess() {
                                hideLoader();
                            }

                            void hideLoader() {
                                if( (int) holder.mProgressBar.getTag() == holder.getAdapterPosition()){
                                    holder.mProgressBar.setVisibility( View.GONE );
                                }
                            }
                        });

                        // Set last, after the observer and the error image are in place.
                        holder.mNetworkImageView.setImageUrl(photo.getUrl(), mImageLoader);

                        break;
                    case Constants.MIME_TYPES.APPLICATION_PDF:
                        holder.mNetworkImageView.setVisibility(View.GONE);
                        holder.mContainerNoNetworkImage.setVisibility(View.VISIBLE);
                        holder.mNoNetworkImageView.setImageResource(R.drawable.pdf_icon);
                        holder.mFileName.setText(photo.getName());
                        holder.mProgressBar.setVisibility(View.GONE);
                        break;
                    case Constants.MIME_TYPES.APPLICATION_DOC:
                    default:
                        holder.mNetworkImageView.setVisibility(View.GONE);
                        holder.mContainerNoNetworkImage.setVisibility(View.VISIBLE);
                        holder.mNoNetworkImageView.setImageResource(R.drawable.document_icon);
                        holder.mFileName.setText(photo.getName());
                        holder.mProgressBar.setVisibility(View.GONE);
                        break;
                }
            }

            // The listener is replaced on every bind and captures this photo and its MIME type.
            holder.getView().setOnClickListener((View v) -> {

                // A JPEG opens PhotoViewActivity with the full JSON list, the clicked photo's id
                // and the current edit-mode flag as the delete permission. Every other type is
                // downloaded first.
                if (fileTypeToOpen.toLowerCase().equals(Constants.MIME_TYPES.IMAGE_JPEG)){

                    Intent i = new Intent(mContext, PhotoViewActivity.class);
                    i.putExtra(PhotoViewActivity.INTENT_DATA_MODELS_JSON, mJsonString);
                    i.putExtra(PhotoViewActivity.INTENT_DATA_PHOTO_ID, photo.getTmPhotoId());
                    i.putExtra(PhotoViewActivity.INTENT_DATA_ALLOW_DELETE, mIsEditMode);

                    mContext.startActivity(i);

                } else {
                    // The adapter passes itself as the Downloader.Listener, so the finished
                    // download arrives in fileDownloaded.
                    Api.getInstance()
                            .getDownloader( this )
                            .download(
                                    Uri.parse(photo.getUrl()),
                                    photo.getName());
                }

            });
        }
    }

    @Override
    public int getItemCount() {
        return mPhotos.size();
    }

    @Override
    public void fileDownloaded(Uri uri, String fileName) {

        // The MIME type is worked out again from the file name, because the callback receives only
        // the uri and the name.
        String type = FileOpener.getMimeType(FilenameUtils.getExtension(fileName), mContext);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        intent.setDataAndType(uri, type);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The read grant lets the external viewer open a uri that belongs to this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // When no installed app handles the type, startActivity throws ActivityNotFoundException,
        // and the user gets a short toast instead.
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, mContext.getString(R.string.no_application_to_view_file), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Photo view holder
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Views are looked up once per inflated item_photo row. Binding switches between
         * mNetworkImageView and mContainerNoNetworkImage depending on the file type.
         */
        private final View mView;

        final ManagedNetworkImageView mNetworkImageView;
        final ProgressBar mProgressBar;
        final ImageView mImageView;
        final ImageView mNoNetworkImageView;
        final LinearLayout mContainerNoNetworkImage;
        final TextView mFileName;

        ViewHolder( View view) {
            super( view);
            mView = view;
            mNetworkImageView = (ManagedNetworkImageView) view.findViewById(R.id.image);
            mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            mImageView = (ImageView) view.findViewById( R.id.isDirtyImageView);
            mNoNetworkImageView = (ImageView) view.findViewById(R.id.imageNoNetwork);
            mContainerNoNetworkImage =(LinearLayout) view.findViewById(R.id.container_network_image );
            mFileName = (TextView) view.findViewById( R.id.fileName);

            mFileName.setSelected( true);
            mImageView.setVisibility( View.GONE);
        }

        public View getView() {
            return mView;
        }
    }
}
