package builders.are.we.waf.api.responsecallback;

import builders.are.we.waf.libraries.volley.JSendResponse;

/**
 * Receives the outcome of an API request, split by JSend status into success, failure and error.
 */
public interface ApiResponseCallback {

    /**
     * Online implementation after the API request has succeeded. Override this to implement your actual business logic.
     *
     * @param result the JSend result from the API request.
     */
    void onSuccess(JSendResponse result);

    /**
     * Called when the API request has failed.
     *
     * @param result the JSend result with status code from the API request.
     */
    void onFailure(JSendResponse result);

    /**
     * Called when the API request has resulted in an error.
     *
     * @param result the JSend result from the API request.
     */
    void onError(JSendResponse result);
}
