/*
 * Builds an identifier for the running app from its package name and a digest of its signing
 * certificate. buildAppId asks getCertificateHash for a Base64 SHA-1 digest of the first signature
 * of the first package sharing the app's uid. It joins that digest to the package name with
 * SEPARATOR and Base64-encodes the result. When getCertificateHash returns null, the joined string
 * carries the text "null" where the hash would be.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class AppIdentifier {
    private static String SEPARATOR = "-";

    public static String buildAppId(Context context) {

        String certificateHash = getCertificateHash(context);

        String id = context.getPackageName() + SEPARATOR + certificateHash;

        // URL_SAFE uses '-' and '_' in place of '+' and '/' so the id can sit in a URL, and
        // NO_WRAP keeps the output on one line.
        return Base64.encodeToString(id.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static String getCertificateHash(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            // The lookup of the app's own package is made only to learn its uid, which the next
            // lookup needs.
            info = packageManager.getApplicationInfo(context.getApplicationContext().getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // application is not installed in the system
            e.printStackTrace();
        }
        int myUid = info.uid;
        // Several packages can share one uid. Only the first entry returned is used below, and
        // null (no packages) makes the method return null.
        String[] packages = context.getPackageManager().getPackagesForUid(myUid);
        if (packages == null) {
            return null;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packages[0], PackageManager.GET_SIGNATURES);
            // Only the first signer is hashed, so an app with several signers is identified by
            // that one alone.
            Signature signature = packageInfo.signatures[0];
            byte[] certBytes = signature.toByteArray();
            InputStream input = new ByteArrayInputStream(certBytes);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(input);
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // The digest is taken over the certificate's encoding as re-produced by getEncoded,
            // not over the raw signature bytes.
            byte[] digest = md.digest(cert.getEncoded());
            // NO_PADDING drops the trailing '=', so a 20-byte SHA-1 digest gives 27 characters
            // instead of 28.
            return Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }
}
