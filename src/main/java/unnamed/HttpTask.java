/*
 * Runs one POST on a background thread and reports the reply through a ResultCallback on the UI
 * thread. doInBackground passes the URL, header string and payload to the shared JsonHttpClient.
 * onPostExecute then sorts the raw text: empty or null is a network error, the marker "401" is a
 * token error, and otherwise the JSON errorNum chooses between Gson parsing into clazz for
 * onSuccess and onError with the mapped appCode.
 */
package unnamed;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONObject;

class HttpTask<T> extends AsyncTask<String, Integer, String> {
    final JsonHttpClient helper;
    private Class<T> clazz;
    private ResultCallback callback;

    public HttpTask(JsonHttpClient helper, ResultCallback callback, Class<T> clazz) {
        this.helper = helper;
        this.callback = callback;
        this.clazz = clazz;
    }

    /**
     * params must hold at least three entries, in the order URL, flattened header string, payload.
     */
    protected String fetch(String... params) {
        return helper.postJson(params[0], params[1], params[2]);
    }

    protected void handleResponse(String result) {
        // With no callback the reply is discarded without being parsed or logged.
        if (null != callback) {
            if (TextUtils.isEmpty(result)) {
                callback.onError(ErrorCode.NetworkError.appCode);
            } else if ("401".equals(result)) {
                callback.onError(ErrorCode.TokenError.appCode);
            } else {
                int errorNum;
                ErrorCode errorCode = ErrorCode.UnknownError;
                try {
                    LogUtil.log(JsonHttpClient.TAG, result);
                    JSONObject jsonObject = new JSONObject(result);

                    // A body that is not JSON, or has no integer errorNum, throws and is reported
                    // as ServerError (104); errorNum 302, for example, maps to RpUserNotBelongHost
                    // and onError(103).
                    errorNum = jsonObject.getInt("errorNum");
                    errorCode = ErrorCode.fromHttpCode(errorNum);

                    if (errorCode == ErrorCode.Success) {
                        // Gson reads the whole body, errorNum included, into clazz.
                        callback.onSuccess(new Gson().fromJson(result, this.clazz));
                    } else {
                        callback.onError(errorCode.appCode);
                    }
                } catch (Exception e) {
                    callback.onError(ErrorCode.ServerError.appCode);
                }
            }
        }
    }

    /**
     * Subclasses may override this; by default progress values are ignored.
     */
    protected void onProgress(Integer... progresses) {

    }

    @Override
    protected void onProgressUpdate(Integer... progresses) {
        this.onProgress(progresses);
    }

    @Override
    protected String doInBackground(String... params) {
        return fetch(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResponse(result);
    }
}
