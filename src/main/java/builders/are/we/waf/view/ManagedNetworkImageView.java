/*
 * Reports image load outcomes to a single registered observer by watching which image the parent
 * view sets. An error is detected when the resource being set equals the remembered error resource
 * id. Success is detected when a non-null bitmap is set.
 */
package builders.are.we.waf.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * Extended {@link CustomNetworkImageView} that notifies an observer when the
 * error image or a non-null bitmap is set.
 */
public class ManagedNetworkImageView extends CustomNetworkImageView {

    public interface ResponseObserver {

        public void onError();

        public void onSuccess();
    }

    private ResponseObserver mObserver;
    /**
     * Remembered so that setImageResource can tell the error image apart from any other resource.
     */
    private int mErrorResId;

    /* Construction */
    public ManagedNetworkImageView(Context context) {
        super(context);
    }

    public ManagedNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManagedNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /* Actions */
    public void setResponseObserver(ResponseObserver observer) {
        mObserver = observer;
    }

    @Override
    public void setErrorImageResId(int errorResId) {
        mErrorResId = errorResId;
        super.setErrorImageResId(errorResId);
    }

    @Override
    public void setImageResource(int resId) {
        // The observer hears onError before the parent view actually sets the image.
        if (resId == mErrorResId) {
            onError();
        }

        super.setImageResource(resId);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap notifies nothing, and onSuccess fires only after the parent view has set
        // the bitmap.
        super.setImageBitmap(bitmap);

        if (mObserver != null) {
            if (bitmap != null) {
                mObserver.onSuccess();
            }
        }
    }

    private void onError() {
        if (mObserver != null) {
            mObserver.onError();
        }
    }
}
