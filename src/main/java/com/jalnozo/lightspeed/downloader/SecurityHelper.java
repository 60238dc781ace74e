package com.jalnozo.lightspeed.downloader;

import android.content.pm.Signature;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Checksums, the plain HTTP download of the downloader manifest, and the check of its signature
 * against the app's signing certificates.
 */
public class SecurityHelper {
    private static final String TAG = "SecurityHelper";

    /** Receives the body of a finished download. */
    public interface DataListener {
        void onDataReady(byte[] data);
    }

    private static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** MD5 of the string's bytes, in lower-case hex. */
    public static String getMD5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MD5 of the file's contents in lower-case hex, or null when it cannot be read. */
    public static String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            return toHex(md.digest());
        } catch (Exception e) {
            Log.e(TAG, "getFileMD5 " + file + ": " + e);
            return null;
        }
    }

    /**
     * GETs the URL on the calling thread. Only a 200 answer hands its body to the listener;
     * anything else is logged and the listener is not called.
     */
    public static void DownloadFileFromURL(String url, DataListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "DownloadFileFromURL " + url + ": HTTP " + connection.getResponseCode());
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            listener.onDataReady(out.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, "DownloadFileFromURL " + url + ": " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The public key of a signing certificate (an X.509 certificate in DER). */
    public static PublicKey getSignaturePublicKey(Signature sig) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return factory.generateCertificate(new ByteArrayInputStream(sig.toByteArray())).getPublicKey();
    }

    /** True when sig is a SHA256withRSA signature of data by key; false for anything else. */
    public static boolean verifySignature(byte[] data, byte[] sig, PublicKey key) {
        try {
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(sig);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "verifySignature: " + e);
            return false;
        }
    }
}
