/*
 * Exchanges a stored host token for an RP token. request reads the token from the content provider
 * and, when one exists, posts the payload to ServerConfig.rpLoginUrl with bearer and proxy
 * authorization headers. The requester is itself the ResultCallback, so HttpTask's outcome reaches
 * onSuccess or onError and is passed on to the TokenResultCallback. Without a stored token no
 * request is made and requestError(101) is reported, and a null callback silences every outcome.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.idsmanager.ssosublibrary.RpSSOApi;
import com.idsmanager.ssosublibrary.data.RPToken;
import com.idsmanager.ssosublibrary.interfaces.TokenResultCallback;
import com.idsmanager.ssosublibrary.net.response.RPTokenResponse;

import org.apache.http.client.HttpClient;

public class TokenRequester implements ResultCallback {
    private HttpClient httpClient;
    private String payload;
    private String proxyAuth;
    private TokenResultCallback callback;

    private static final String TAG = "a";

    public TokenRequester(String payload, TokenResultCallback callback) {
        this(null, payload, callback);
    }

    public TokenRequester(HttpClient httpClient, String payload, TokenResultCallback callback) {
        this(httpClient, null, payload, callback);
    }

    public TokenRequester(HttpClient httpClient, String proxyAuth, String payload,
                          TokenResultCallback callback) {
        // Only the payload is validated; httpClient, proxyAuth and callback may all be null.
        if (TextUtils.isEmpty(payload)) {
            throw new IllegalArgumentException("payload, can not be null");
        }
        this.proxyAuth = proxyAuth;
        this.payload = payload;
        this.callback = callback;
        this.httpClient = httpClient;
    }

    public void request() {
        String token = readStoredToken();
        if (TextUtils.isEmpty(token)) {
            // no host token stored
            if (null != this.callback) {
                this.callback.requestError(101);
            }
            return;
        }

        // A new JsonHttpClient is built for every call. With a null httpClient it builds its own
        // client from the URL's scheme.
        JsonHttpClient<RPTokenResponse> helper = new JsonHttpClient<RPTokenResponse>(httpClient);
        helper.postWithHeaders(ServerConfig.rpLoginUrl,
                ServerConfig.authHeaders(token, proxyAuth),
                payload,
                this, RPTokenResponse.class);
    }

    /**
     * Returns the "token" column of the first row only, or null when the provider returns no
     * cursor or no rows.
     */
    private String readStoredToken() {
        Context context = RpSSOApi.getApplicationContext();

        Cursor cursor = context.getContentResolver().query(TokenProvider.HOST_TOKEN_URI,
                null, null, null, null);
        String token = null;
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                token = cursor.getString(cursor.getColumnIndex("token"));
            }

            cursor.close();
        }

        return token;
    }

    @Override
    public void onSuccess(Object response) {
        if (null != this.callback) {
            // The cast holds because request passes RPTokenResponse.class, which HttpTask's Gson
            // parse uses.
            RPTokenResponse rpTokenResponse = ((RPTokenResponse) response);
            RPToken rpToken = new RPToken(rpTokenResponse.rpToken, rpTokenResponse.idToken);
            this.callback.requestSuccess(rpToken);
        }
    }

    @Override
    public void onError(int error) {
        if (null != this.callback) {
            this.callback.requestError(error);
        }
    }
}
