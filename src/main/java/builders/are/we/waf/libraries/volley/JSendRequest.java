package builders.are.we.waf.libraries.volley;

import android.support.annotation.Nullable;
import android.text.format.Formatter;
import android.util.Log;

import builders.are.we.waf.AbstractWabApplication;
import builders.are.we.waf.libraries.utils.DebugUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.util.Map;

/**
 * Volley request whose body is sent as JSON and whose response is parsed into a JSendResponse.
 */
public class JSendRequest extends JsonRequest<JSendResponse> {

    private static final String TAG = "JSendRequest";

    private Map<String, String> mHeaders;

    /**
     * Creates a new JSendRequest.
     *
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param requestBody request body to send to the server as JSON at
     * @param headers Map of request headers
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     * @param tag : for example the Activity or Fragment in which the Request is running
     */
    public JSendRequest(int method, String url, String requestBody, Map<String, String> headers, Response.Listener<JSendResponse> listener, Response.ErrorListener errorListener, @Nullable Object tag) {
        this(method, url, requestBody, headers, listener, errorListener);
        // A tag is only set when one is given, so a null tag leaves Volley's default tag in place.
        if (tag != null) this.setTag(tag);
    }

    /**
     * Creates a new JSendRequest.
     *
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param requestBody request body to send to the server as JSON at
     * @param headers Map of request headers
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public JSendRequest(int method, String url, String requestBody, Map<String, String> headers, Response.Listener<JSendResponse> listener, Response.ErrorListener errorListener)
    {
        this(method, url, requestBody, listener, errorListener);
        // A null map here makes getHeaders fall back to Volley's defaults.
        mHeaders = headers;
    }

    /**
     * Creates a new JSendRequest.
     *
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param requestBody request body to send to the server as JSON at
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public JSendRequest(int method, String url, String requestBody, Response.Listener<JSendResponse> listener, Response.ErrorListener errorListener)
    {
        super(method, url, requestBody, listener, errorListener);
    }

    /**
     * Returns the headers given to this request.
     *
     * @return the given headers, or the default ones when none were given.
     * @throws com.android.volley.AuthFailureError In the event of auth failure
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        // The given map is returned as-is and is not merged with the defaults.
        return (null != mHeaders) ? mHeaders : super.getHeaders();
    }

    /**
     * Parses a JSend response and returns a Response object.
     */
    @Override
    protected Response<JSendResponse> parseNetworkResponse(NetworkResponse response)
    {
        // The placeholders are numbered, so the arguments can be given in a different order from
        // the one they appear in the message. Slot %5 holds the HTTP status code.
        Log.d(TAG, String.format("Response: [%1$d] %2$s -> status: %5$d size:%3$s time:%4$dms",
                getMethod(),
                getUrl(),
                Formatter.formatShortFileSize(AbstractWabApplication.getContext(), response.data.length),
                response.networkTimeMs,
                response.statusCode));

        Response<JSendResponse> parsedResponse;
        long startTime = DebugUtils.startTimer();

        // Any exception thrown while parsing, including a runtime one, becomes a ParseError.
        // Volley then delivers it to the error listener instead of throwing.
        try
        {
            parsedResponse = Response.success(new JSendResponse(response), HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (Exception e)
        {
            parsedResponse = Response.error(new ParseError(e));
        }
        finally
        {
            // The parsing time is logged whether the parse succeeds or fails.
            DebugUtils.logDuration(TAG, "parseNetworkResponse", startTime);
        }

        return parsedResponse;
    }

}
