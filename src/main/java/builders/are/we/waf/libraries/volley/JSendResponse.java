package builders.are.we.waf.libraries.volley;

import builders.are.we.waf.AbstractWabApplication;
import builders.are.we.waf.GsonBuilder;
import builders.are.we.waf.libraries.utils.DebugUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for a JSend response.
 *
 * The response can be in three different states described in the
 * {@link Status} enum.
 *
 * Additional parameters:
 *
 * - Optional message describing the response.
 * - An optional code for errors.
 * - Data is set if provided in the response.
 */
public class JSendResponse extends JSONObject
{

    private static final String TAG = "JSendResponse";

    private static final String KEY_STATUS = "status";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_CODE = "code";
    private static final String KEY_DATA = "data";

    /**
     * Captures the object after "data" only when it is immediately followed by a trailing numeric
     * "code" closing the response. Any other key order leaves the match empty. Because of the
     * greedy .*, a match runs to the last "}" before that ending.
     */
    private static final Pattern JSON_DATA_STRIP_PATTERN = Pattern.compile("\"data\"\\s*:\\s*(\\{.*\\})\\s*,\\s*\"code\"\\s*:\\s*[0-9]*\\}$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);

    protected static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * Enum for the possible response states.
     */
    public enum Status
    {
        SUCCESS("success"),
        FAIL("fail"),
        ERROR("error");

        public final String mParameterName;

        Status(String name)
        {
            mParameterName = name;
        }

        public static Status fromString(String field)
        {
            Status status = null;
            if (field != null)
            {
                for(Status s : Status.values())
                {
                    // Status names are matched ignoring case. Unknown text gives null, which
                    // fillBy rejects.
                    if (field.equalsIgnoreCase(s.mParameterName))
                    {
                        status = s;
                        break;
                    }
                }
            }

            return status;
        }

        @Override
        public String toString()
        {
            return mParameterName;
        }
    }

    private Status mStatus;
    private String mDataJson;
    private JSONObject mData;
    private String mMessage;
    private Integer mCode;

    private Integer mRequestMethod;
    private String mRequestUrl;
    private Map<String, String> mRequestHeaders;

    /**
     * Default constructor.
     */
    public JSendResponse()
    {
    }

    /**
     * Constructor with arguments to set status and message.
     */
    public JSendResponse(Status status, String message)
    {
        this();
        mStatus = status;
        mMessage = message;
    }

    /**
     * Construct a response from a Volley error.
     *
     * @param error : the low level VolleyError object
     * @param request : the request that caused the VolleyError
     */
    public JSendResponse(VolleyError error, JSendRequest request)
    {
        // The request headers are read after the error has been parsed. An auth failure while
        // reading them only clears the headers.
        this(error);
        Map<String, String> requestHeaders;
        try
        {
            requestHeaders = request.getHeaders();
        }
        catch (AuthFailureError e)
        {
            AbstractWabApplication.captureException(e);
            requestHeaders = null;
        }

        mRequestMethod = request.getMethod();
        mRequestUrl = request.getUrl();
        mRequestHeaders = requestHeaders;
    }

    /**
     * Construct a response from a Volley error.
     *
     * @param error : the low level VolleyError object
     * @param requestMethod : the HTTP method of the request
     * @param requestUrl : the full request url
     * @param requestHeaders : the request headers
     */
    public JSendResponse(VolleyError error, int requestMethod, String requestUrl, Map<String, String> requestHeaders)
    {
        this(error);
        mRequestMethod = requestMethod;
        mRequestUrl = requestUrl;
        mRequestHeaders = requestHeaders;
    }

    public JSendResponse(VolleyError error)
    {
        this();
        try
        {
            // A VolleyError without a network response, such as a timeout, has no body to parse,
            // so the status is set to ERROR directly.
            if (error.networkResponse != null)
            {
                this.fillBy(error.networkResponse);
            }
            else
            {
                // we don't have a server response so this is a strange case
                mStatus = Status.ERROR;
                mMessage = error.getMessage();
            }
        }
        catch(JSendException ex)
        {
            AbstractWabApplication.captureException(ex);
            mStatus = Status.ERROR;
            // When the server body is not valid JSend, the status becomes ERROR and both messages
            // are kept.
            mMessage = error.getMessage() + " - " + ex.getMessage();
        }
    }

    public JSendResponse(NetworkResponse response) throws JSendException
    {
        this();
        this.fillBy(response);
    }

    protected void fillBy(NetworkResponse response) throws JSendException
    {
        // The HTTP status is stored first. If the body holds a "code" key, that value replaces it;
        // otherwise the HTTP status stays.
        mCode = response.statusCode;

        try
        {
            long timer = DebugUtils.startTimer();
            // The charset comes from the response headers and falls back to utf-8.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            this.fillBy(jsonString);
            DebugUtils.logDuration(TAG, "parsed from NetworkResponse", timer);
        }
        catch (JSONException | UnsupportedEncodingException e)
        {
            AbstractWabApplication.captureException(e);
            throw new JSendException(e.getMessage());
        }
    }

    protected void fillBy(String jsonResponse) throws JSONException
    {
        long timer = DebugUtils.startTimer();
        try
        {
            // mDataJson will keep the string representation of the data object,
            // this is a workaround for the types of JSend support the SDK,
            // so instead of getting parsing the data node as a JSONObject it will remain as a string
            // and in the end of the processing this value will be tested again
            // if we have a data values she we will query the Gson to parse this string as a Java object

            // strip the "data" from the JSON response and fill mDataJson
            Matcher jsonDataNodeMatcher = JSON_DATA_STRIP_PATTERN.matcher(jsonResponse);
            if (jsonDataNodeMatcher.find())
            {
                mDataJson = jsonDataNodeMatcher.group(1);
                // Every occurrence of the captured text is replaced, not just the data node. The
                // remaining JSON then parses with "data": null, leaving the raw data string in
                // mDataJson for Gson.
                jsonResponse = jsonResponse.replace(mDataJson, "null");
            }
        }
        catch(PatternSyntaxException e)
        {}
        DebugUtils.logDuration(TAG, "strip data json string", timer);

        timer = DebugUtils.startTimer();
        // This must run after the data is stripped, so that fillBy(JSONObject) sees mDataJson
        // already set and skips parsing "data".
        fillBy(new JSONObject(jsonResponse));
        DebugUtils.logDuration(TAG, "parsed from jsonResponse", timer);
    }

    protected void fillBy(JSONObject json) throws JSendException
    {
        long timer = DebugUtils.startTimer();
        try
        {
            mCode   = json.has(KEY_CODE) ? Integer.valueOf(json.getInt(KEY_CODE)) : mCode;
            mMessage= json.has(KEY_MESSAGE) ? json.getString(KEY_MESSAGE) : null;
            // getString throws when "status" is missing, and the catch below turns that into a
            // JSendException.
            mStatus = Status.fromString(json.getString(KEY_STATUS));

            if (mDataJson == null)
            {
                // Only used when the data was not stripped out as a raw string. A "data" value
                // that is not an object makes the parse fail.
                mData   = (json.has(KEY_DATA) && !json.isNull(KEY_DATA)) ? json.getJSONObject(KEY_DATA) : null;
            }

            if (mStatus == null)
            {
                throw new JSendException(String.format("Cannot parse the JSend request, invalid status %s", json.getString(KEY_STATUS)));
            }
        }
        catch (Exception e)
        {
            // The exception thrown above for an unknown status is also caught here and wrapped
            // again.
            throw new JSendException(String.format("Response did not contain valid JSend or JSON %1$s (%2$s)", e.toString(), json.toString()));
        }
        DebugUtils.logDuration(TAG, "parsed from JSONObject", timer);
    }

    /**
     * Whether the server responded with a success status.
     */
    public boolean isSuccess()
    {
        return mStatus == Status.SUCCESS;
    }

    /**
     * Whether the server responded with a failure status.
     */
    public boolean isFailure()
    {
        return mStatus == Status.FAIL;
    }

    /**
     * Whether the server responded with a error status.
     */
    public boolean isError()
    {
        return mStatus == Status.ERROR;
    }

    /**
     * Get the message.
     *
     * @return  optionally provided message describing the response
     */
    public String getMessage()
    {
        return mMessage;
    }

    /**
     * Set the message.
     */
    public void setMessage(String message)
    {
        mMessage = message;
    }

    /**
     * Get the data.
     */
    public JSONObject getData()
    {
        // Lazily parses the stripped data string the first time it is asked for. A parse failure
        // is only reported, and null is returned.
        if (mData == null && mDataJson != null)
        {
            try
            {
                mData = new JSONObject(mDataJson);
            }
            catch (JSONException e)
            {
                AbstractWabApplication.captureException(e);
            }
        }
        return mData;
    }

    /**
     * Set the data.
     */
    public void setData(JSONObject data)
    {
        // The raw string is cleared so that getData(Class) uses the new object and not the stale
        // text.
        mDataJson   = null;
        mData       = data;
    }

    /**
     * Get the numeric code.
     *
     * @return : the code or null in case this is unused
     */
    public Integer getCode()
    {
        return mCode;
    }

    /**
     * Set the code.
     */
    public void setCode(Integer code)
    {
        mCode = code;
    }

    /**
     * Parse this objects data into a model based on the type given as an argument.
     *
     * @param clazz The Java type to deserialize this object to
     * @return the resulting Java type, or null when there is no data
     * @throws com.google.gson.JsonSyntaxException when the mData does not match the type of clazz
     */
    public <T> T getData(Class<T> clazz) throws JsonSyntaxException
    {
        String data = null;
        // The raw string takes precedence over mData, so Gson parses the server's original text.
        if (mDataJson != null)
        {
            data = mDataJson;
        }
        else if (mData != null)
        {
            data = mData.toString();
        }
        else
        {
            // no data to parse
            return null;
        }

        return GsonBuilder.getGson().fromJson(data, clazz);
    }

    public boolean isUnAuthorized()
    {
        // Checks the stored code, which is the body's "code" if present, otherwise the HTTP status,
        // or null when there was no network response.
        return this.getCode() != null && this.getCode() == 401;
    }

    public Status getStatus()
    {
        return mStatus;
    }

    public Integer getRequestMethod()
    {
        return mRequestMethod;
    }

    public String getRequestUrl()
    {
        return mRequestUrl;
    }

    public Map<String, String> getRequestHeaders()
    {
        return mRequestHeaders;
    }

    /**
     * Copy the method, url and headers of the given request into this response.
     */
    public void setRequestInfo(JSendRequest request)
    {
        mRequestMethod = request.getMethod();
        mRequestUrl = request.getUrl();
        try
        {
            mRequestHeaders = request.getHeaders();
        }
        catch (AuthFailureError e)
        {
            mRequestHeaders = null;
        }
    }

    /**
     * Get this response as a regular JSONObject
     *
     * @return JSON holding the message, code, status and data of this response
     */
    public JSONObject toJSONObject()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("message", this.getMessage());
            json.put("code"   , this.getCode());
            json.put("status" , this.getStatus());
            json.put("data"   , this.getData());
        }
        catch (JSONException ex)
        {
            // should be very very unlikely when creating a json object like this,
            // the exception is only reported and the object built so far is returned
            AbstractWabApplication.captureException(ex);
        }
        return json;
    }

    /**
     * Utility method for recreating any JSend response as an HttpResponse
     *
     * @return an HTTP/1.1 response with this response's code and JSON as reason phrase
     */
    public HttpResponse toHttpResponse()
    {
        // A response without a code, such as a timeout, gets status 0.
        return new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1), getCode() != null ? getCode() : 0, this.toJSONObject().toString());
    }
}
