/*
 * Base class for the app's Volley-based API clients. Subclasses supply the server host, port and
 * base URL, and getInstance keeps one shared instance per subclass. Each request gets headers with
 * a token (or Basic credentials for login), the company name and the current locale. Asynchronous
 * calls send every result, including a wrapped VolleyError, through ApiResponseTask to the
 * caller's callback. Synchronous calls block on a RequestFuture. Callers set the token, company
 * name and timeout on the instance before making requests. The reachability check opens a plain
 * TCP socket to host:port.
 */
package builders.are.we.waf.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import builders.are.we.waf.AbstractWabApplication;
import builders.are.we.waf.api.responsecallback.ApiResponseCallback;
import builders.are.we.waf.libraries.utils.LocaleUtils;
import builders.are.we.waf.libraries.volley.JSendRequest;
import builders.are.we.waf.libraries.volley.JSendResponse;
import builders.are.we.waf.libraries.volley.VolleyMultipartRequest;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AbstractApi {

    /**
     * Set by the constructor, so each instance keeps the base URL of its own subclass.
     */
    private String SERVER_URL;

    /**
     * With the empty default the header becomes "Token " followed by nothing. isApiTokenSet treats
     * null and empty as unset.
     */
    private String mApiToken = "";
    /**
     * A null value drops the X-Company-Name header. An empty value is still sent.
     */
    private String mCompanyName = "";
    /**
     * Null until the first getTimeout call or a setter, after which it defaults to 60000.
     */
    private Integer timeout = null;

    /**
     * Holds one instance per subclass. Access goes through the synchronized getInstance.
     */
    private final static Map<Class<? extends AbstractApi>, AbstractApi> INSTANCES_MAP = new HashMap<>();

    /**
     * The abstract getServerUrl runs inside the base constructor, before subclass field
     * initializers. It must therefore not rely on subclass instance fields.
     */
    public AbstractApi() {
        SERVER_URL = getServerUrl();
    }

    protected abstract String getServerHost();

    protected abstract int getServerPort();

    protected abstract String getServerUrl();

    /**
     * Creates the instance through its no-argument constructor and caches it. If creation fails,
     * the stack trace is printed and null is returned; nothing is cached, so the next call tries
     * again.
     */
    public synchronized static <E extends AbstractApi> E getInstance(Class<E> classType) {
        E apiInstance = null;
        try {
            if (INSTANCES_MAP.containsKey(classType)) {
                apiInstance = (E) INSTANCES_MAP.get(classType);
            } else {
                apiInstance = classType.newInstance();
                INSTANCES_MAP.put(classType, apiInstance);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return apiInstance;
    }

    public boolean isServerReachableSynchronous() {
        return isServerReachableSynchronous(null);
    }

    public void isServerReachableAsynchronous(@NonNull Runnable runnableSuccess, @NonNull Runnable runnableFailure) {
        isServerReachableAsynchronous(runnableSuccess, runnableFailure, null);
    }

    /**
     * Defaults to a 1000 ms connect timeout. It returns false without a socket when the app
     * reports it is offline. Any exception, such as an unresolvable host, a refused connection or
     * a timeout, also yields false. try-with-resources closes the socket after a successful
     * connect.
     */
    private boolean isServerReachableSynchronous(@Nullable Integer timeout) {
        boolean isReachable = false;
        if (timeout == null) {
            timeout = 1000;
        }
        try {
            if (AbstractWabApplication.getInstance().isOnline()) {
                InetSocketAddress socketAddress = new InetSocketAddress(getServerHost(), getServerPort());
                try (Socket socket = new Socket()) {
                    socket.connect(socketAddress, timeout);
                }
                isReachable = true;
            }
        } catch (Exception e) {
            Log.d("API", "test");
        }
        return isReachable;
    }

    private void isServerReachableAsynchronous(@NonNull Runnable runnableSuccess, @NonNull Runnable runnableFailure, @Nullable Integer timeout) {
        // Both runnables run on this new background thread, not the UI thread.
        new Thread(() -> {
            if (isServerReachableSynchronous(timeout)) {
                runnableSuccess.run();
            } else {
                runnableFailure.run();
            }
        }).start();

    }

    protected String getBaseUrl() {
        return SERVER_URL;
    }

    private RequestQueue getRequestQueue() {
        return AbstractWabApplication.getRequestQueue();
    }

    /**
     * Wraps the error with the method, URL and headers. It is then dispatched through the same
     * ApiResponseTask path as a success, so the callback sees one response type.
     */
    private void onErrorResponseHandler(VolleyError error, ApiResponseCallback responseCallback, int method, String url, Map<String, String> headers) {
        new ApiResponseTask(responseCallback).execute(new JSendResponse(error, method, url, headers));
    }

    protected void performRequestWithTokenAuthentication(int method, @NonNull String url, String jsonData, ApiResponseCallback responseCallback) {
        performRequestWithTokenAuthentication(method, url, jsonData, null, responseCallback);
    }

    /**
     * The headers are built once, from the token and company name at call time, and shared by the
     * request and the error handler. The retry policy uses getTimeout() as Volley's initial
     * timeout in milliseconds, with default retries and backoff.
     */
    protected void performRequestWithTokenAuthentication(int method, @NonNull String url, String jsonData, @Nullable Object requestTag, ApiResponseCallback responseCallback) {
        Map<String, String> headers = getHeadersWithTokenAndCompany();
        JSendRequest request = new JSendRequest(
                method,
                url,
                jsonData,
                headers,
                (JSendResponse response) -> new ApiResponseTask(responseCallback).execute(response),
                (VolleyError error) -> onErrorResponseHandler(error, responseCallback, method, url, headers),
                requestTag
        );
        request.setRetryPolicy(new DefaultRetryPolicy(getTimeout(), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        performRequest(request);
    }

    protected JSendResponse performSynchronousRequestWithTokenAuthentication(int method, @NonNull String url, String jsonData, @Nullable Object requestTag) {
        // The future serves as both the success and the error listener, so the result or error
        // ends up in future.get().
        RequestFuture<JSendResponse> future = RequestFuture.newFuture();
        JSendRequest request = new JSendRequest(
                method,
                url,
                jsonData,
                getHeadersWithTokenAndCompany(),
                future,
                future,
                requestTag
        );
        return performSynchronousRequest(future, request);
    }

    private void setHeaderAuthorization(Map<String, String> headers) {
        // Construct Token Authentication
        String authorization = "Token " + getApiToken();
        headers.put("Authorization", authorization);
    }

    private void setHeaderAuthorizationBasicAuth(Map<String, String> headers, String username, String password) {
        // Construct Basic Authentication
        String credentials = username + ":" + password;
        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        String authorization = "Basic " + base64EncodedCredentials;
        headers.put("Authorization", authorization);
    }

    private void setHeaderCompanyName(Map<String, String> headers) {
        // Construct Company Name
        if (getCompanyName() != null) {
            headers.put("X-Company-Name", getCompanyName());
        }
    }

    private void setHeaderAcceptLanguage(Map<String, String> headers) {
        // Construct locale
        String locale = LocaleUtils.getCurrentLocale(AbstractWabApplication.getContext()).toString();
        headers.put("Accept-Language", locale);
    }

    public Map<String, String> getHeadersWithTokenAndCompany() {
        Map<String, String> headers = new HashMap<>();
        setHeaderAuthorization(headers);
        setHeaderCompanyName(headers);
        setHeaderAcceptLanguage(headers);
        return headers;
    }

    private Map<String, String> getHeadersWithBasicAuthAndCompany(String username, String password) {
        Map<String, String> headers = new HashMap<>();
        setHeaderAuthorizationBasicAuth(headers, username, password);
        setHeaderCompanyName(headers);
        setHeaderAcceptLanguage(headers);
        return headers;
    }

    protected JSendResponse uploadFileSynchronousWithTokenAuthentication(String url, String fileParameterName, String fileName, byte[] fileData, @Nullable Object requestTag) {
        RequestFuture<JSendResponse> future = RequestFuture.newFuture();
        // getHeaders calls getHeadersWithTokenAndCompany when Volley sends the request, so it
        // reads the token and company name at that moment.
        VolleyMultipartRequest request = new VolleyMultipartRequest(url, future, future) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AbstractApi.this.getHeadersWithTokenAndCompany();
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                params.put(fileParameterName, new DataPart(fileName, fileData));
                return params;
            }
        };

        if (requestTag != null) {
            request.setTag(requestTag);
        }

        return performSynchronousRequest(future, request);
    }

    /**
     * The timeout error is reported to captureException and returned as an ERROR response carrying
     * its message. A VolleyError cause is wrapped together with the request. An interruption or
     * any other failure returns null, so callers must handle null.
     */
    private JSendResponse performSynchronousRequest(RequestFuture<JSendResponse> future, JSendRequest request) {
        request.setRetryPolicy(new DefaultRetryPolicy(getTimeout(), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request must be queued before waiting, or the future would never complete.
        performRequest(request);
        JSendResponse result;
        try {
            result = future.get(getTimeout(), TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException e) {
            if (e.getCause() instanceof VolleyError) {
                result = new JSendResponse((VolleyError) e.getCause(), request);
            } else {
                result = null;
            }
        } catch (TimeoutException e) {
            AbstractWabApplication.captureException(e);
            result = new JSendResponse(JSendResponse.Status.ERROR, e.getMessage());
        }
        return result;
    }

    protected void uploadFileWithTokenAuthentication(String url, String fileParameterName, String fileName, byte[] fileData, @Nullable Object requestTag, ApiResponseCallback responseCallback) {
        Map<String, String> headers = getHeadersWithTokenAndCompany();
        // The headers are computed once here and returned from getHeaders. The error handler
        // records POST as the method because this multipart constructor takes no method.
        JSendRequest request = new VolleyMultipartRequest(
                url,
                (JSendResponse response) -> new ApiResponseTask(responseCallback).execute(response),
                (VolleyError error) -> onErrorResponseHandler(error, responseCallback, Request.Method.POST, url, headers)
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                params.put(fileParameterName, new DataPart(fileName, fileData));
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(getTimeout(), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (requestTag != null) {
            request.setTag(requestTag);
        }
        performRequest(request);
    }


    protected void performRequestWithBasicAuthentication(int method, @NonNull String url, String jsonData, String username, String password, ApiResponseCallback responseCallback) {
        // Sends Basic credentials in place of the token header. login uses this to get a token.
        Map<String, String> headers = getHeadersWithBasicAuthAndCompany(username, password);
        JSendRequest request = new JSendRequest(
                method,
                url,
                jsonData,
                headers,
                (JSendResponse response) -> new ApiResponseTask(responseCallback).execute(response),
                (VolleyError error) -> onErrorResponseHandler(error, responseCallback, method, url, headers)
        );
        request.setRetryPolicy(new DefaultRetryPolicy(getTimeout(), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        performRequest(request);
    }

    private void performRequest(JSendRequest request) {
        getRequestQueue().add(request);
    }

    /**
     * The purpose of this method is to authenticate a username/password in exchange of a Token Authorization
     *
     * @param username
     * @param password
     * @param responseCallback
     */
    public void login(String username, String password, ApiResponseCallback responseCallback) {
        // A GET to baseUrl + "authenticate". The stored token is not sent.
        performRequestWithBasicAuthentication(Request.Method.GET, getBaseUrl() + "authenticate", null, username, password, responseCallback);
    }

    /**
     * The purpose of this method is to get the requesting user's information
     *
     * @param responseCallback
     */
    public void me(ApiResponseCallback responseCallback) {
        performRequestWithTokenAuthentication(Request.Method.GET, getBaseUrl() + "me", null, responseCallback);
    }

    /**
     * The purpose of this method is to register the requesting user's FCM token
     *
     * @param token
     * @param responseCallback
     */
    public void registerFcmToken(String token, ApiResponseCallback responseCallback) {
        // Builds the JSON body by formatting the token into a string with a fixed provider name.
        String jsonData = String.format("{\"token\":\"%s\", \"provider\":\"google_firebase_cloud_messaging_provider\"}", token);
        performRequestWithTokenAuthentication(Request.Method.POST, getBaseUrl() + "notification", jsonData, responseCallback);
    }

    /**
     * The purpose of this method is to sign the requesting user out
     *
     * @param responseCallback
     */
    public void logout(ApiResponseCallback responseCallback) {
        performRequestWithTokenAuthentication(Request.Method.GET, getBaseUrl() + "logout", null, responseCallback);
    }

    /**
     * The purpose of this method is to verify the token is valid
     *
     * @param responseCallback
     */
    public void verifyToken(ApiResponseCallback responseCallback) {
        performRequestWithTokenAuthentication(Request.Method.GET, getBaseUrl() + "verifyToken", null, responseCallback);
    }

    protected String getApiToken() {
        return mApiToken;
    }

    public void setApiToken(String mApiToken) {
        this.mApiToken = mApiToken;
    }

    public boolean isApiTokenSet() {
        // Null and empty both count as unset.
        return mApiToken != null && !mApiToken.isEmpty();
    }

    protected String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String mCompanyName) {
        this.mCompanyName = mCompanyName;
    }

    public boolean isCompanyNameSet() {
        return mCompanyName != null && !mCompanyName.isEmpty();
    }

    public void setDefaultTimeout() {
        this.timeout = getDefaultTimeout();
    }

    /**
     * Fills in the default lazily, so a client that never calls a setter gets 60000.
     */
    protected int getTimeout() {
        if (this.timeout == null) {
            setDefaultTimeout();
        }
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    protected static int getDefaultTimeout() {
        // 60 seconds expressed in milliseconds.
        return 60 * 1000;
    }

}
