/*
 * Derives identifying strings from an app's signing certificates as Android Signature objects:
 * MD5, SHA-1 and SHA-256 digests in uppercase hex, an MD5 of arbitrary text in lowercase hex,
 * whether any certificate is the standard Android debug one, and the first certificate parsed as
 * X.509. The digest methods feed every signature's bytes into one digest, so several signatures
 * yield a single combined hash, and they return an empty string on failure. signatureName only
 * logs certificate details.
 */
package com.gardetia.v8.bootloader.utils;

import android.content.pm.Signature;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class SignaturesUtil {
    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    /**
     * Each byte becomes two digits, high nibble first: 0x3C gives "3C", and -1 gives "FF" because
     * the masks strip sign extension.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for(int i = 0; i < bytes.length; ++i) {
            sb.append(HEX_DIGITS[(bytes[i] & 240) >>> 4]);
            sb.append(HEX_DIGITS[bytes[i] & 15]);
        }

        return sb.toString();
    }
    public static String signatureMD5(Signature[] signatures) {
        String result;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // A null array is not an error here; the result is the digest of no input.
            if (signatures != null) {
                for (Signature signature : signatures) {
                    digest.update(signature.toByteArray());
                }
            }

            result = toHexString(digest.digest());
        } catch (Exception e) {
            result = "";
        }

        return result;
    }
    /**
     * This yields lowercase hex, unlike toHexString, so the two MD5 methods differ in letter case
     * for the same bytes; a null text throws NullPointerException to the caller.
     */
    public static String signatureMD5(String text) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte dig : digest) {
            int value = dig & 255;
            // Pads one-digit values, e.g. 10 becomes "0a", keeping two characters per byte.
            if (value < 16) {
                sb.append("0");
            }

            sb.append(Integer.toHexString(value));
        }

        return sb.toString();
    }
    public static String signatureSHA1(Signature[] signatures) {
        String result;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            if (signatures != null) {
                for (Signature signature : signatures) {
                    digest.update(signature.toByteArray());
                }
            }

            result = toHexString(digest.digest());
        } catch (Exception e) {
            result = "";
        }

        return result;
    }
    public static String signatureSHA256(Signature[] signatures) {
        String result;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (signatures != null) {
                for (Signature signature : signatures) {
                    digest.update(signature.toByteArray());
                }
            }

            result = toHexString(digest.digest());
        } catch (Exception e) {
            result = "";
        }

        return result;
    }
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * Starts true, so a null array (caught as an exception) or an empty one counts as debuggable.
     * Otherwise it returns true as soon as any certificate's subject equals DEBUG_DN, and a parse
     * failure keeps the last computed answer.
     */
    public static boolean isDebuggable(Signature[] signatures) {
        boolean debuggable = true;
        try {
            for (Signature signature : signatures) {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                InputStream input = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate)certFactory.generateCertificate(input);
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if (debuggable) {
                    return debuggable;
                }
            }
        } catch (Exception e) {
        }

        return debuggable;
    }

    /**
     * Reads only the first signature; a null or empty array, or bytes that are not a certificate,
     * give null.
     */
    public static X509Certificate getX509Certificate(Signature[] signatures) {
        try {
            Signature signature = signatures[0];
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream input = new ByteArrayInputStream(signature.toByteArray());
            X509Certificate cert = (X509Certificate)certFactory.generateCertificate(input);
            return cert;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Always returns an empty string; its only effect is writing each certificate's algorithm,
     * key, serial, subject and validity bounds to the error log under an empty tag.
     */
    public static String signatureName(Signature[] signatures) {
        try {

            for (Signature signature : signatures) {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                InputStream input = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate)certFactory.generateCertificate(input);
                final String pubKey = cert.getPublicKey().toString();
                final String signNumber = cert.getSerialNumber().toString();
                Log.e("","SignaturesUtil signName:" + cert.getSigAlgName());
                Log.e("","SignaturesUtil pubKey:" + pubKey);
                Log.e("","SignaturesUtil signNumber:" + signNumber);
                Log.e("","SignaturesUtil subjectDN:" + cert.getSubjectDN().toString());
                Log.e("","SignaturesUtil SubjectX500:" + cert.getSubjectX500Principal().getName());
                Log.e("","SignaturesUtil "+cert.getNotAfter() + "--"+ cert.getNotBefore());

            }
        } catch (Exception e) {
        }
        return "";
    }
}
