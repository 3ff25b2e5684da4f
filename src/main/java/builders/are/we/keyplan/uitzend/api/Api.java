/*
 * Gives the app one shared connection to its backend on top of AbstractApi. The server host, port
 * and URL come from BuildConfig, and requests authenticate with an API token. It exposes
 * synchronous calls to push or fetch synchronization data and to upload a task photo. It also
 * builds an image loader, once, whose requests carry the same token and company headers. When the
 * inherited token is empty, getApiToken reports the event, reloads the token from Preferences and
 * stores it back on the instance.
 */
package builders.are.we.keyplan.uitzend.api;

import android.graphics.Bitmap;
import android.widget.ImageView;

import builders.are.we.keyplan.uitzend.BuildConfig;
import builders.are.we.keyplan.uitzend.Preferences;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.model.SynchronizationDataRequest;
import builders.are.we.keyplan.uitzend.utils.Downloader;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.api.AbstractApi;
import builders.are.we.waf.libraries.volley.BitmapLruCache;
import builders.are.we.waf.libraries.volley.JSendResponse;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

/**
 * Wrapper for an API connection.
 *
 * All API methods are implemented as synchronous requests.
 */
public class Api extends AbstractApi {
    public static final String TAG = "Api";

    /**
     * Built on the first getImageLoader call and reused after that; the null check has no lock
     * around it.
     */
    private ImageLoader mImageLoader;

    /**
     * Hands the concrete class to AbstractApi.getInstance, so every caller shares one Api instance
     * through the base class.
     */
    public static synchronized Api getInstance() {
        return AbstractApi.getInstance(Api.class);
    }

    /**
     * Each image request goes through the application's image request queue and a BitmapLruCache,
     * and makeImageRequest is overridden so every request is authenticated.
     */
    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            BitmapLruCache bitmapLruCache = new BitmapLruCache();

            mImageLoader = new ImageLoader(WabApplication.getRequestImageQueue(), bitmapLruCache) {
                @Override
                protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
                    // Bitmaps decode as RGB_565, two bytes per pixel with no alpha channel. Both
                    // outcomes go back to ImageLoader under the same cacheKey so the cache and
                    // waiting callers are served.
                    return new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            onGetImageSuccess(cacheKey, response);
                        }
                    }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onGetImageError(cacheKey, error);
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // Headers are built when the request runs, so the token current at
                            // that moment is used.
                            return Api.this.getHeadersWithTokenAndCompany();
                        }
                    };
                }
            };
        }

        return mImageLoader;
    }

    public Downloader getDownloader(Downloader.Listener listener) {
        return Downloader.newInstance(listener);
    }

    public JSendResponse synchronization(SynchronizationDataRequest synchronizationDataRequest) {
        // The shared Gson serializes the whole request object, and the result is sent as a PUT
        // body.
        String data = GsonBuilder.getGson().toJson(synchronizationDataRequest);

        return performSynchronousRequestWithTokenAuthentication(
            Request.Method.PUT,
            getBaseUrl() + "synchronization",
            data,
            null
        );
    }

    /**
     * Fetches one synchronization by id; for example, id 42 becomes getBaseUrl() +
     * "synchronization/42".
     */
    public JSendResponse synchronization(int id) {
        return performSynchronousRequestWithTokenAuthentication(
            Request.Method.GET,
            getBaseUrl() + "synchronization/" + id,
            null,
            null
        );
    }

    public JSendResponse uploadPhotoForTask(int taskId, byte[] data) {
        // For example, taskId 7 gives getBaseUrl() + "tasks/7/photo". The bytes go up as form
        // field "attachment" with file name "file.jpg" and type tag "TASK_PHOTO".
        String url = getBaseUrl() + "tasks/" + taskId + "/photo";
        return uploadFileSynchronousWithTokenAuthentication(url, "attachment", "file.jpg", data, "TASK_PHOTO");
    }

    @Override
    protected String getApiToken() {
        String apiToken = super.getApiToken();

        // An empty token is reported and replaced from Preferences. setApiToken stores the
        // replacement so later calls read it directly.
        if (apiToken.length() == 0) {
            WabApplication.captureException(new Exception("Api token is empty"));
            apiToken = Preferences.getApiToken(WabApplication.getContext());
            setApiToken(apiToken);
        }

        return apiToken;
    }

    /**
     * Port, host and URL are constants from BuildConfig, so they are fixed at build time.
     */
    @Override
    protected int getServerPort() {
        return BuildConfig.SERVER_PORT;
    }

    @Override
    protected String getServerHost() {
        return BuildConfig.SERVER_HOST;
    }

    @Override
    protected String getServerUrl() {
        return BuildConfig.SERVER_URL;
    }
}
