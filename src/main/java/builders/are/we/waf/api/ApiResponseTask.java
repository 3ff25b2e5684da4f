/*
 * Delivers an API response to its callback on the UI thread through AsyncTask. doInBackground just
 * returns its first argument. onPostExecute then calls one of onSuccess, onError or onFailure
 * according to the response status.
 */
package builders.are.we.waf.api;

import android.os.AsyncTask;

import builders.are.we.waf.api.responsecallback.ApiResponseCallback;
import builders.are.we.waf.libraries.volley.JSendResponse;

public class ApiResponseTask extends AsyncTask<JSendResponse, Integer, JSendResponse> {

    final ApiResponseCallback responseCallback;

    public ApiResponseTask(ApiResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    @Override
    protected JSendResponse doInBackground(JSendResponse... params) {
        return params[0];
    }

    @Override
    protected void onPostExecute(JSendResponse jSendResponse) {
        // The checks run in order, so at most one callback fires. A response that matches none of
        // the three statuses triggers no callback.
        if (jSendResponse.isSuccess()) {
            responseCallback.onSuccess(jSendResponse);
        } else if (jSendResponse.isError()) {
            responseCallback.onError(jSendResponse);
        } else if (jSendResponse.isFailure()) {
            responseCallback.onFailure(jSendResponse);
        }
    }

}
