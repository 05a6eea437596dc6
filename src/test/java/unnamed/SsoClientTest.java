/*
 * Tests the SSO client against a local StandInServer. A token request reads the host token from a
 * content provider, posts it with the payload, and hands the issued tokens or an error code to a
 * TokenResultCallback. setUp gives each test a fresh server on a free port and resets the
 * provider's token. Other tests check that the layered TLS factory verifies host names and that
 * the app id encodes the package and a certificate hash.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.idsmanager.ssosublibrary.RpSSOApi;
import com.idsmanager.ssosublibrary.data.RPToken;
import com.idsmanager.ssosublibrary.interfaces.TokenResultCallback;
import com.lorvitec.pillbox.FaceIdUtil;
import com.lorvitec.pillbox.net.http.SSLSocketFactoryEx;
import com.lorvitec.pillbox.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
public class SsoClientTest {
    /** The host app's token provider, as that app would register it. */
    public static class HostTokenProvider extends ContentProvider {
        static String token;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"token"});
            if (token != null) c.addRow(new Object[]{token});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Collects a request's outcome; done turns true once either callback has fired.
     */
    static class Result implements TokenResultCallback {
        RPToken token;
        Integer error;
        @Override public void requestSuccess(RPToken t) { token = t; }
        @Override public void requestError(int e) { error = e; }
        boolean done() { return token != null || error != null; }
    }

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RpSSOApi.init(app);
        // Registered at the host library's authority before any request is made, so the client can
        // read the host token.
        Robolectric.setupContentProvider(HostTokenProvider.class, "com.idsmanager.ssohostlibrary.provider");
        HostTokenProvider.token = "host-token-1";
        // Port 0 lets the server take a free port, and the client is pointed at its base URL.
        server = new StandInServer(0);
        ServerConfig.setServerUrl(app, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to ten seconds of wall time, idling the main looper every 10 ms so that
     * anything the request posts there runs. A request that never finishes returns a Result with
     * both fields null.
     */
    private Result request(String payload) throws InterruptedException {
        Result r = new Result();
        new TokenRequester(payload, r).request();
        long end = System.currentTimeMillis() + 10000;
        while (!r.done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return r;
    }

    @Test
    public void requestPostsHostTokenAndReturnsTheIssuedTokens() throws Exception {
        Result r = request("{\"appId\":\"a1\"}");
        assertNull(r.error);
        // The server records the host token and payload it was sent for each issued rp token. The
        // id token echoes them as sub and rp, with the payload escaped as a JSON string.
        assertArrayEquals(new String[]{"host-token-1", "{\"appId\":\"a1\"}"}, server.issuedFor(r.token.rpToken));
        assertEquals("{\"sub\":\"host-token-1\",\"rp\":\"{\\\"appId\\\":\\\"a1\\\"}\"}", r.token.idToken);
    }

    @Test
    public void payloadKeepsCharactersBeyondLatin1() throws Exception {
        // The name's characters lie outside Latin-1, so the payload the server received must equal
        // the one sent, character for character.
        String payload = "{\"appId\":\"a1\",\"name\":\"\u5f20\u4f1f\"}";
        Result r = request(payload);
        assertNull(r.error);
        assertEquals(payload, server.issuedFor(r.token.rpToken)[1]);
    }

    @Test
    public void layeredTlsSocketChecksTheHostName() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("localhost.p12")) {
            keys.load(in, pass); // a self-signed certificate for localhost
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        // The client's trust store holds only the localhost certificate. The server context gets
        // the key but keeps default trust.
        trust.setCertificateEntry("localhost", keys.getCertificate("localhost"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket listener = tls.getServerSocketFactory().createServerSocket(0, 2, loopback)) {
            // Accepts connections until the listener is closed, completing each handshake and
            // reading one byte. It is a daemon thread, so it never keeps the JVM running.
            Thread tlsServer = new Thread(() -> {
                while (true) {
                    try (Socket s = listener.accept()) {
                        ((SSLSocket) s).startHandshake();
                        s.getInputStream().read();
                    } catch (IOException e) {
                        if (listener.isClosed()) return;
                    }
                }
            });
            tlsServer.setDaemon(true);
            tlsServer.start();
            SSLSocketFactoryEx factory = new SSLSocketFactoryEx(trust);
            try (Socket tunnel = new Socket(loopback, listener.getLocalPort())) {
                // Layered over a plain socket with the host name localhost, the handshake
                // succeeds. The same certificate presented for another host name must throw
                // SSLException.
                factory.createSocket(tunnel, "localhost", listener.getLocalPort(), true).close();
            }
            try (Socket tunnel = new Socket(loopback, listener.getLocalPort())) {
                factory.createSocket(tunnel, "pillbox.example", listener.getLocalPort(), true);
                fail("a certificate for another host was taken");
            } catch (SSLException expected) {
            }
        }
    }

    @Test
    public void noHostTokenGives101WithNothingSent() throws Exception {
        // With no token and the server stopped, a 101 shows the client gave up before sending: a
        // sent request would have met a network error instead.
        HostTokenProvider.token = null;
        server.stop();
        Result r = request("{}");
        assertEquals(Integer.valueOf(101), r.error);
    }

    @Test
    public void serverErrorsMapToAppCodes() throws Exception {
        // A revoked token (errorNum 301) and a blank token (HTTP 401) both map to TokenError, and
        // an unreachable server maps to NetworkError. Each assertion's first argument only labels
        // it.
        server.revokeHostToken("host-token-1");
        assertEquals("errorNum 301", Integer.valueOf(ErrorCode.TokenError.appCode), request("{}").error);
        HostTokenProvider.token = " ";
        assertEquals("HTTP 401", Integer.valueOf(ErrorCode.TokenError.appCode), request("{}").error);
        HostTokenProvider.token = "host-token-1";
        server.stop();
        assertEquals("no answer", Integer.valueOf(ErrorCode.NetworkError.appCode), request("{}").error);
    }

    @Test
    public void emptyPayloadIsRefused() {
        try {
            // The constructor itself refuses an empty payload.
            new TokenRequester("", new Result());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void appIdIsPackageAndCertificateHashInBase64() throws Exception {
        byte[] cert;
        try (InputStream in = getClass().getResourceAsStream("test_cert.der")) {
            cert = in.readAllBytes();
        }
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The test certificate becomes the package's signature, and the uid is mapped to the
        // package so a lookup by uid finds it.
        info.signatures = new Signature[]{new Signature(cert)};
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        // SHA-1 gives 20 bytes, which is 27 Base64 characters without padding. The app id is the
        // package, a hyphen and the hash, Base64 encoded again in the URL-safe alphabet with no
        // line break. The face id must be the same.
        String hash = Base64.encodeToString(MessageDigest.getInstance("SHA1").digest(cert), Base64.NO_PADDING | Base64.NO_WRAP);
        String expected = app.getPackageName() + "-" + hash;

        String appId = AppIdentifier.buildAppId(app);
        assertEquals(expected, new String(Base64.decode(appId, Base64.URL_SAFE)));
        assertTrue(appId.indexOf('\n') < 0);
        assertEquals(expected, new String(Base64.decode(FaceIdUtil.getFacetID(app), Base64.URL_SAFE)));
    }
}
