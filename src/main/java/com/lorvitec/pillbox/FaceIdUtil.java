/*
 * Builds an identifier string for the running app from its package name and a digest of its
 * signing certificate. getFacetID asks getApkSign for a SHA-1 digest of the first signing
 * certificate, joins the package name and that digest with "-", and Base64-encodes the whole
 * string in URL-safe form. getApkSign returns null when the package lookup or certificate parsing
 * fails, and string concatenation then puts the text "null" in place of the digest.
 */
package com.lorvitec.pillbox;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 求FaceID
 */
public class FaceIdUtil {
    private static String SEPARATOR = "-";

    /**
     * faceID  Base64( 应用包名 + "-" + 应用签名)
     */
    public static String getFacetID(Context context) {
        String signature = getApkSign(context);
        String packageName = context.getPackageName();
        // With URL_SAFE alone, '-' and '_' replace '+' and '/', but padding and line wrapping stay
        // on, so the result can end in '=' and a newline.
        return Base64.encodeToString((packageName + SEPARATOR + signature).getBytes(), Base64.URL_SAFE);
    }

    /**
     * 应用签名
     */
    private static String getApkSign(Context context) {
        ApplicationInfo application = null;
        PackageManager pm = context.getPackageManager();
        try {
            application = pm.getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Every package sharing this app's uid is listed, and the first one is the one whose
        // certificate is hashed.
        String[] allPackages = context.getPackageManager().getPackagesForUid(application.uid);
        if (allPackages == null)
            return null;
        byte[] signature = null;
        try {
            PackageInfo pi = pm.getPackageInfo(allPackages[0],
                    PackageManager.GET_SIGNATURES);
            // Only the first signer is used, even if the package has several signatures.
            signature = pi.signatures[0].toByteArray();
            ByteArrayInputStream input = new ByteArrayInputStream(signature);
            CertificateFactory certFactory = CertificateFactory
                    .getInstance("X509");
            X509Certificate cert = (X509Certificate) certFactory
                    .generateCertificate(input);
            // The hash covers the whole DER-encoded certificate, not just its key. SHA-1 gives 20
            // bytes, which Base64 without padding turns into 27 characters.
            byte[] publicKey = MessageDigest.getInstance("SHA1").digest(
                    cert.getEncoded());
            return Base64.encodeToString(publicKey,
                    Base64.NO_PADDING | Base64.NO_WRAP);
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
