/*
 * Holds the server base URL and the login endpoint derived from it in static fields. When the
 * class is first used, the static initializer loads the URL from the "ids_http_url" preferences
 * under key "http". If none is stored, the exception is printed and rpLoginUrl becomes
 * "null/api/agent/rp_login". setServerUrl stores a new URL and recomputes rpLoginUrl.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.idsmanager.ssosublibrary.RpSSOApi;

import java.util.Map;

public class ServerConfig {
    public static String serverUrl;
    public static String rpLoginUrl;

    static {
        initUrls(RpSSOApi.getApplicationContext());
    }

    private static void initUrls(Context context) {
        try {
            getServerUrl(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ServerConfig.rpLoginUrl = ServerConfig.serverUrl + "/api/agent/rp_login";
    }

    /**
     * Once the field is set, the preference is not read again, so later changes to the stored
     * value go unseen until setServerUrl is called.
     */
    public static String getServerUrl(Context context) throws Exception {
        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = context.getSharedPreferences("ids_http_url", Context.MODE_PRIVATE).getString("http", null);
            if (TextUtils.isEmpty(serverUrl)) {
                throw new Exception("you must config ids server in you string.xml");
            }
        }

        return serverUrl;
    }

    public static void setServerUrl(Context context, String httpUrl) {
        SharedPreferences sp = context.getSharedPreferences("ids_http_url", Context.MODE_PRIVATE);
        // serverUrl is assigned first so that initUrls finds it set and skips the preference read.
        // apply writes to disk asynchronously.
        serverUrl = httpUrl;
        sp.edit().putString("http", serverUrl).apply();
        initUrls(context);
    }

    /**
     * A null password is still added; when flattened it becomes the text
     * "Proxy-Authorization:null".
     */
    public static Map<String, String> authHeaders(String token, String password) {
        Map<String, String> headers = new ArrayMap<String, String>();
        headers.put("Authorization", "bearer " + token);
        headers.put("Proxy-Authorization", password);
        return headers;
    }
}
