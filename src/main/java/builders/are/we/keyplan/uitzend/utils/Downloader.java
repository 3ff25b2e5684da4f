/*
 * Downloads the body of a GET request into a file named fileName in the external cache folder. It
 * then passes a FileProvider Uri for that file, together with the name, to the listener. The
 * listener supplies the Context used for the folder, the authority string and the Uri. The request
 * goes onto the app's shared Volley queue with the API's token and company headers, and failures
 * go to WabApplication::captureException.
 */
package builders.are.we.keyplan.uitzend.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import builders.are.we.keyplan.uitzend.R;
import builders.are.we.keyplan.uitzend.WabApplication;
import builders.are.we.keyplan.uitzend.api.Api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Fetches a file with the API's headers, saves it in the app's external cache folder and hands its
 * FileProvider Uri to the listener on the main thread.
 */
public class Downloader {

    public interface Listener {
        void fileDownloaded(Uri uri, String fileName);

        Context getContext();
    }

    private final Listener mListener;

    private Downloader(Listener listener) {
        mListener = listener;
    }

    public static Downloader newInstance(Listener listener) {
        return new Downloader(listener);
    }

    public void download(Uri uri, final String fileName) {
        final Context context = mListener.getContext();
        // An existing file with the same name is overwritten by the next download.
        final File file = new File(context.getExternalCacheDir(), fileName);

        Request<File> request = new Request<File>(Request.Method.GET, uri.toString(), WabApplication::captureException) {
            @Override
            public Map<String, String> getHeaders() {
                return Api.getInstance().getHeadersWithTokenAndCompany();
            }

            @Override
            protected Response<File> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Volley calls this off the main thread, so the whole body is written there; a
                    // failed write becomes a ParseError for the error listener.
                    FileUtils.writeByteArrayToFile(file, response.data);
                } catch (IOException e) {
                    return Response.error(new ParseError(e));
                }
                return Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(File response) {
                String authority = context.getString(R.string.file_provider_authority);
                // Volley delivers this on the main thread, so the listener may touch views.
                mListener.fileDownloaded(FileProvider.getUriForFile(context, authority, response), fileName);
            }
        };
        // The response is not stored in Volley's cache, so each call fetches the file anew.
        request.setShouldCache(false);
        WabApplication.getRequestQueue().add(request);
    }
}
