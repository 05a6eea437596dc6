/*
 * Sends JSON POST requests through Apache HttpClient and returns the response body as text.
 * postWithHeaders flattens a header map into "name:value" entries joined by "---", after the JSON
 * content-type and accept headers, and postAsync hands the result to an HttpTask. On the worker
 * thread postJson splits that string back apart and postRequest sends the request. One HttpClient
 * is created lazily from the first URL's scheme, unless one was supplied, and reused afterwards.
 * Failures yield null and a 401 status yields the text "401", which HttpTask treats as separate
 * outcomes.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class JsonHttpClient<T> {

    private HttpClient client;
    /**
     * HttpTask uses this tag when logging response bodies.
     */
    static final String TAG = "d";

    public JsonHttpClient() {
    }

    public JsonHttpClient(HttpClient httpClient) {
        client = httpClient;
    }


    /**
     * The 401 check comes before the entity is touched, so a 401 body is never read. Every other
     * status, 500 included, returns its body. Each line gets "\n" appended, so a non-empty body
     * always ends with a newline, and any read failure returns null.
     */
    public static String readResponseBody(HttpResponse httpResponse) {

        if (httpResponse.getStatusLine().getStatusCode() == 401) {
            return "401";
        }

        InputStream inputStream = null;
        String result = null;
        try {
            HttpEntity entity = httpResponse.getEntity();
            inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inputStream.close();
            result = sb.toString();
        } catch (Exception e) {
        }
        return result;
    }

    public void postWithHeaders(String url, Map<String, String> headers, String payload,
                                ResultCallback callback, Class<T> cls) {
        // postJson splits on "---" and postRequest splits each entry on ":", so header names and
        // values must contain neither.
        String headerStr = "Content-Type:Application/json---Accept:Application/json---";
        headerStr += buildHeaderString(headers);
        postAsync(url, headerStr, payload, callback, cls);
    }

    /**
     * headers must already be in the flattened "name:value---" form. AsyncTask.execute is meant to
     * be called from the UI thread.
     */
    public void postAsync(String url, String headers, String payload,
                          ResultCallback callback, Class<T> cls) {
        HttpTask<T> httpTask = new HttpTask<T>(this, callback, cls);
        httpTask.execute(url, headers, payload);
    }

    /**
     * Entries follow the map's key iteration order, and each one, the last included, ends with
     * "---".
     */
    private String buildHeaderString(Map<String, String> headers) {
        StringBuilder sb = new StringBuilder();
        Set<String> keys = headers.keySet();
        for (String key :
                keys) {
            sb.append(key);
            sb.append(":");
            sb.append(headers.get(key));
            sb.append("---");
        }
        return sb.toString();
    }

    public String postJson(String url, String headerStr, String payload) {

        // String.split drops trailing empty strings, so the final "---" adds no empty header;
        // "A:1---B:2---" becomes ["A:1", "B:2"].
        return postRequest(url, headerStr.split("---"), payload);
    }

    public String postRequest(String url, String[] headers, String payload) {
        try {
            // The first URL's scheme decides which client is built, and later URLs reuse that
            // client whatever their scheme.
            if (client == null) {
                client = createClient(url);
            }

            HttpPost post = new HttpPost(url);
// add headers
            if (headers != null) {
                for (String header :
                        headers) {
                    // Only the text between the first and second colon becomes the value. An entry
                    // with no colon throws, which the catch below turns into a null result.
                    String[] temp = header.split(":");
                    post.addHeader(temp[0], temp[1]);
                }
            }

            // The payload is sent as UTF-8 text.
            StringEntity se = new StringEntity(payload, "UTF-8");
            post.setEntity(se);

            HttpResponse response = client.execute(post);
            return readResponseBody(response);
        } catch (Exception e) {
        }
        return null;
    }

    private static HttpClient createClient(String url) {
        HttpClient client = null;
        // The scheme test ignores case, and both branches use a 5 s connect timeout and a 10 s
        // read timeout.
        if (url.toLowerCase().startsWith("https")) {
            client = createHttpsClient();
        } else {
            HttpParams httpParameters = new BasicHttpParams();
            //  set the timeout in milliseconds until a connection is established
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            //  set the socket timeout in milliseconds
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);
            //  set the http client
            client = new DefaultHttpClient(httpParameters);
        }
        return client;
    }

    private static HttpClient createHttpsClient() {
        X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        SchemeRegistry registry = new SchemeRegistry();
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier(hostnameVerifier);
        // Only https on port 443 is registered, so a client built here handles https URLs alone.
        registry.register(new Scheme("https", socketFactory, 443));

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established. The default value is zero, that means the timeout is not used.
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // This first client only carries the params into the connection manager and the returned
        // client. SingleClientConnManager holds one connection at a time.
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        SingleClientConnManager singleClientConnManager = new SingleClientConnManager(httpClient.getParams(), registry);
        return new DefaultHttpClient(singleClientConnManager, httpClient.getParams());
    }

}
