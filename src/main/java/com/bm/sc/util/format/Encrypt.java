/*
 * Encryption helpers with two paths: a public-key path that produces URL-encoded Base64 text for
 * sending to a service, and a symmetric AES path where a passphrase is hashed into a 128-bit key
 * shared by matching encrypt and decrypt calls. encrypt first runs a Blowfish pass under a random
 * 24-character key and, only if that pass succeeds, RSA-encrypts the input through encryptRsa.
 * Helper failures come back as empty strings or null rather than exceptions, except in the RSA
 * step, whose exception propagates to the caller.
 */
package com.bm.sc.util.format;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Encrypt {
    /**
     * Base64 text of the built-in RSA public key, used whenever the system property bb.server.key
     * is unset.
     */
    private static String rsaPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAw3kgCeFI5Vp6z5tzGhbBpW5faguhrOrP9Wlth2gDU1b/nFXgImpJVbnhyrzQU1oT8NQ6NOqfPE7aD9dd/tVIXHAL54kjCBc5QGik9Vskpl0kp9Ri5IOx9/XDabtKyL2T20p11vilEcfGKy0jsUHYO+tZ7DRguxLyhe7tzND3fhAZoLliv2K8ntAq+cnUU4Xa3SNuGRSTmvwYWMKZ8ZxgSbPSw50qejrQt1Qm83td03tdDDMLQQERUa3jM61eZHl9BWkyALPC/SEUmKd8g4OVmkJ8kLDBwTC36Lk6h5gJAbSGDqnMjsqxf9oTcAo6eG/ArH1pBASaeM1MYShE+/7qPQIDAQAB";

    /**
     * Enkripsi data dengan kunci publik RSA, hasilnya Base64 dan URL-encoded
     * @param data Data yang akan dikirim ke service
     * @return String enkripsi
     * @throws Exception jika enkripsi RSA gagal
     */
    public static String encrypt(String data) throws Exception {
        // Stays empty unless the Blowfish pass succeeds, so callers receive "" when that cipher is
        // unavailable or rejects the key.
        String retVal = "";
        String key = generateKey();
        // The first 16 generated characters become the Blowfish key and the last 8 the IV,
        // matching Blowfish's 8-byte block size.
        String hashedData = encryptBlowfish(data, key.substring(0, 16),
                key.substring(16, 24));
        if (!"".equals(hashedData)) {
            // The RSA input is the original data's bytes; Base64.DEFAULT inserts line breaks,
            // which the URL encoding below turns into %0A along with escaping '+', '/' and '='.
            retVal = new String(Base64.encode(encryptRsa(data.getBytes()), Base64.DEFAULT));
            retVal = URLEncoder.encode(retVal, "UTF-8");
        }
        return retVal;
    }

    private static byte[] encryptRsa(byte[] data) throws Exception {
        CastleCrypt crypt = new CastleCrypt();
        // When bb.server.key is set it replaces the built-in key and must also be Base64 text.
        crypt.setPublicKey(Base64.decode(System.getProperty("bb.server.key", rsaPublicKey), Base64.DEFAULT));
        return crypt.encrypt(data);
    }

    @SuppressLint("TrulyRandom")
    private static String encryptBlowfish(String data, String key,
                                          String initVector) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(),
                    "Blowfish");
            Cipher cipher;
            cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec,
                    new IvParameterSpec(initVector.getBytes()));
            // Ciphertext comes back as upper-case hex, two characters per byte; with PKCS5 padding
            // a 5-byte input becomes 8 bytes, which is 16 hex characters.
            return bin2hex(cipher.doFinal(data.getBytes()));
        } catch (Exception e) {
            return "";
        }
    }

    private static String bin2hex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        // Each byte is split into high and low nibbles that index the 16-character digit table;
        // masking with 0xF0 first discards the sign extension, so the byte -1 (0xFF) gives "FF".
        for (byte b : data)
            hex.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4)).append(
                    "0123456789ABCDEF".charAt((b & 0x0F)));

        return hex.toString();
    }

    private static String generateKey() {
        SecureRandom r = new SecureRandom();
        // Every one of the 24 positions is drawn independently from this 10-letter alphabet, so
        // the key is always plain ASCII letters.
        String str = "GHIJKLMNOP";
        int len = str.length();
        char[] buf = new char[24];
        for (int idx = 0; idx < 24; ++idx)
            buf[idx] = str.charAt(r.nextInt(len));

        return new String(buf);
    }

    public static SecretKeySpec generateAESKey(String myKey) {
        try {
            // The SHA-1 digest of the passphrase is 20 bytes, and keeping 16 of them gives an
            // AES-128 key, so the same passphrase always produces the same key.
            byte[] key = (myKey).getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16); // use only first 128 bit
            return new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if SHA-1 or UTF-8 is unavailable; passing this null into encryptAES or
        // decryptAES makes cipher setup fail inside their catch, and they return null.
        return null;
    }

    public static String encryptAES(String valueEnc, SecretKeySpec generateAESKey) {
        try {
            Cipher dcipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            dcipher.init(Cipher.ENCRYPT_MODE, generateAESKey);
            final byte[] decodedValue = dcipher.doFinal(valueEnc.getBytes("UTF-8"));
            // The output is Base64 with line breaks from the DEFAULT flag, and decryptAES decodes
            // with the same flag so the two are paired; any error returns null.
            return Base64.encodeToString(decodedValue,
                    Base64.DEFAULT);

        } catch (Exception ex) {
            System.out.println("Error while encrypting: " + ex.toString());
        }
        return null;
    }

    public static String decryptAES(String valueDec, SecretKeySpec generateAESKey) {
        try {
            Cipher dcipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            dcipher.init(Cipher.DECRYPT_MODE, generateAESKey);

            // Input must be the Base64 form that encryptAES produces; a wrong key or altered text
            // usually fails the padding check and yields null.
            final String decodeStr = new String(dcipher.doFinal(Base64.decode(valueDec, Base64.DEFAULT)));
            return decodeStr;
        } catch (Exception ex) {
            System.out.println("Error while decrypting: " + ex.toString());
        }
        return null;
    }

}
