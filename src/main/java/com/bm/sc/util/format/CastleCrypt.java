package com.bm.sc.util.format;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with a public key given as X.509 (SubjectPublicKeyInfo) bytes, the form Encrypt
 * holds in Base64. The data goes out as one RSA/ECB/PKCS1Padding block, so it must fit the key:
 * at most 245 bytes for a 2048-bit key. Longer data throws, and Encrypt's caller then sends the
 * plain text.
 */
public class CastleCrypt {

    private static final String ALGORITHM = "RSA/ECB/PKCS1Padding";

    private PublicKey publicKey;

    public void setPublicKey(byte[] encoded) throws GeneralSecurityException {
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        if (publicKey == null) throw new GeneralSecurityException("No public key set");
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }
}
