/*
 * RSA/ECB/PKCS1 helpers that read serialized key objects from the app's raw resources.
 * encrypt(String) uses the private key and returns Base64 text, and decrypt(String) uses the
 * public key on Base64 input, so it reverses text produced with the matching private key. Keys are
 * deserialized afresh on every call through the stored Context.
 */
package com.bm.sc.util.format;

import android.content.Context;
import android.util.Base64;

import com.bm.sc.maxipay.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

public class RSA {

	public static final String ALGORITHM = "RSA/ECB/PKCS1Padding";
	public static final String PRIVATE_KEY_FILE = "keyprivate";
	public static final String PUBLIC_KEY_FILE = "tes";

	private Context context;

	public RSA(Context context) {
		this.context = context;
	}

	/**
	 * Returns null when the cipher fails, for example when the input is longer than PKCS#1 allows:
	 * the key size in bytes minus 11.
	 */
	public byte[] encrypt(String text, PrivateKey key) {
		byte[] cipherText = null;
		try {
			final Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			cipherText = cipher.doFinal(text.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipherText;
	}

	private String decrypt(byte[] text, PublicKey key) {
		byte[] dectyptedText = null;
		try {
			final Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key);
			dectyptedText = cipher.doFinal(text);

		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
		// Leading and trailing whitespace is trimmed from the decrypted text; a decryption failure
		// returns an empty string instead.
		String decryptedMessage = new String(dectyptedText).trim();
		return decryptedMessage;
	}

	public String decrypt(String text) throws IOException,
			ClassNotFoundException {
		return decrypt(Base64.decode(text,Base64.DEFAULT), getPublicKey());
	}

	public String encrypt(String text) throws IOException,
			ClassNotFoundException {
		// The null from a failed encryption becomes an IOException, so callers cannot mistake it
		// for output.
		byte[] cipherText = encrypt(text, getPrivateKey());
		if (cipherText == null) {
			throw new IOException("RSA encryption failed");
		}
		return Base64.encodeToString(cipherText,Base64.DEFAULT);
	}

	private PublicKey getPublicKey() throws IOException,
			ClassNotFoundException {
		// Reads one Java-serialized object and casts it, so the resource must hold a serialized
		// PublicKey, otherwise a ClassCastException follows.
		ObjectInputStream ois = new ObjectInputStream(context.getResources()
				.openRawResource(R.raw.publickey));
		PublicKey myKey = (PublicKey) ois.readObject();
		ois.close();
		return myKey;
	}

	private PrivateKey getPrivateKey() throws IOException,
			ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(context.getResources()
				.openRawResource(R.raw.privatekey));
		PrivateKey myKey = (PrivateKey) ois.readObject();
		ois.close();
		return myKey;
	}
}
