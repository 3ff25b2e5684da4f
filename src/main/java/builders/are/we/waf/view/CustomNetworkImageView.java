package builders.are.we.waf.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageView that shows an image from a URL, loaded through Volley's ImageLoader, or a bitmap
 * that is already on the device. A failed load shows the error image.
 */
public class CustomNetworkImageView extends AppCompatImageView {

    private int mErrorImageResId;
    private ImageLoader.ImageContainer mImageContainer;

    public CustomNetworkImageView(Context context) {
        super(context);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setErrorImageResId(int errorImageResId) {
        mErrorImageResId = errorImageResId;
    }

    /**
     * Loads the image at url; a request still running for an earlier url is cancelled.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        cancelRequest();
        mImageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An immediate answer without a bitmap only says the request has started.
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (mErrorImageResId != 0) {
                    setImageResource(mErrorImageResId);
                }
            }
        });
    }

    public void setLocalImageBitmap(Bitmap bitmap) {
        cancelRequest();
        setImageBitmap(bitmap);
    }

    private void cancelRequest() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
    }
}
