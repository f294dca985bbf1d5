/*
 * Holds the algorithm names and property keys shared by the crypto code, and the helpers that
 * create, check, store and restore RSA key pairs. saveKeyPair turns a pair into Base64 properties,
 * encrypting the private key with an AES key derived from the passphrase and adding an HMAC that
 * lets a later passphrase be checked; loadKeyPair reverses it with the same derived key.
 * passphrase_to_key is the one derivation both use, so changing it makes existing encrypted
 * private keys unreadable.
 */
package com.pridatia.TitaniumBackup.crypto;

import com.pridatia.TitaniumBackup.aosp.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Toolbox {
	public static final String RSA_KEY_SPEC    = "RSA";
	public static final String RSA_CIPHER      = "RSA/NONE/PKCS1Padding";
	public static final String HMAC_KEY_SPEC   = "HmacSHA1";
	public static final int HMAC_KEY_SIZE      = 160;
	public static final String HMAC_CIPHER     = "HmacSHA1";
	public static final String AES_KEY_SPEC    = "AES";
	public static final String AES_CIPHER      = "AES/CBC/PKCS5Padding";
	public static final int AES_IV_SIZE        = 128;
	/**
	 * 256 bits gives a 32-byte AES key, which passphrase_to_key fills from a 20-byte SHA-1 digest.
	 */
	public static final int AES_KEY_SIZE_TO_ENCRYPT_PRIVATE_KEY = 256;
	
	/**
	 * These names are the keys used by saveKeyPair, loadKeyPair and both FIFO workers, so they
	 * must match across all of them.
	 */
	public static final String PASSPHRASE_HMAC_KEY    = "passphraseHmacKey";
	public static final String PASSPHRASE_HMAC_RESULT = "passphraseHmacResult";
	public static final String PUBLIC_KEY     = "publicKey";
	public static final String PRIVATE_KEY    = "privateKey";
	
	/**
	 * Round-trips a fixed 45-byte UTF-8 message through RSA with PKCS#1 padding, which fits one
	 * block only if the key is at least 448 bits (56 − 11 = 45). Returns true when the decrypted
	 * text matches, and logs that text.
	 */
	public static boolean testKeyPair (KeyPair keyPair) throws GeneralSecurityException, IOException {
		// Perform encryption, and decryption; see if you get back the original data
		final Cipher rsaEncrypt  = Cipher.getInstance (RSA_CIPHER);
		rsaEncrypt.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
		final ByteArrayOutputStream totor = new ByteArrayOutputStream();
		new BufferedOutputStream(totor);
		final String origText = "Hello world, I'm very happy with this cipher.";
		final CipherOutputStream cos = new CipherOutputStream (totor, rsaEncrypt);
		cos.write(origText.getBytes("UTF-8")); // We DO NOT use the platform default charset
		cos.close();
		final byte[] cipherText = totor.toByteArray();
		
		final Cipher rsaDecrypt = Cipher.getInstance(RSA_CIPHER);
		rsaDecrypt.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		final ByteArrayOutputStream totor2 = new ByteArrayOutputStream();
		final CipherOutputStream cos2 = new CipherOutputStream (totor2, rsaDecrypt);
		cos2.write(cipherText);
		cos2.close();
		final byte[] plainText = totor2.toByteArray();
		
		final String result = new String(plainText, "UTF-8");
		android.util.Log.i(Toolbox.class.getName(), "Decrypted = " + result);
		return result.equals(origText);
	}
	
	/**
	 * Without a passphrase the Base64 private key field is used as stored; with one, it is first
	 * AES-CBC decrypted using passphrase_to_key and a zero-filled 16-byte IV, matching
	 * saveKeyPair. The public key is decoded as X.509 and the private key as PKCS#8.
	 */
	public static KeyPair loadKeyPair (Properties toto, String passPhrase) throws GeneralSecurityException, IOException {
		byte[] thePrivKey = Base64.decode(toto.getProperty(Toolbox.PRIVATE_KEY), Base64.NO_WRAP);
		byte[] thePubKey  = Base64.decode(toto.getProperty(Toolbox.PUBLIC_KEY ), Base64.NO_WRAP);
		
		// If a passphrase is set, decrypt 'thePrivKey'.
		if (passPhrase != null) {
			final byte[] key              = passphrase_to_key(passPhrase);
			final Cipher cipher           = Cipher.getInstance(AES_CIPHER);
			final SecretKeySpec keySpec   = new SecretKeySpec(key, AES_KEY_SPEC);
			final IvParameterSpec ivSpec  = new IvParameterSpec(new byte[AES_IV_SIZE / 8]);
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			final CipherOutputStream os2 = new CipherOutputStream (os, cipher);
			os2.write(thePrivKey);
			os2.close();
			thePrivKey = os.toByteArray();
		}
		
		final KeyFactory keyFactory = KeyFactory.getInstance(RSA_KEY_SPEC);
		final PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(thePrivKey));
		final PublicKey publicKey   = keyFactory.generatePublic (new X509EncodedKeySpec (thePubKey ));
		final KeyPair keyPair = new KeyPair (publicKey, privateKey);
		return keyPair;
	}
	
	/**
	 * PRIVATE_KEY and PUBLIC_KEY are always set, and the two HMAC entries only when passPhrase is
	 * non-null. All values are single-line Base64 (NO_WRAP), the form the header fields carry.
	 */
	public static Properties saveKeyPair (KeyPair keyPair, String passPhrase) throws GeneralSecurityException, IOException {
		byte[] priv_bytes = new PKCS8EncodedKeySpec(
				keyPair.getPrivate().getEncoded()).getEncoded();
		final byte[] pub_bytes = new X509EncodedKeySpec(
				keyPair.getPublic().getEncoded()).getEncoded();
		
		// Store all this in a Properties structure, and return it. Additionally, if a passPhrase was supplied, encrypt the private key & store an HMAC as well.
		final Properties toto = new Properties();
		
		// If a passPhrase is supplied, encrypt the private key, and include an HMAC of the passphrase in the result (so that we can later check for successful decryption) 
		if (passPhrase != null) {
			// Encrypt the private key with the passPhrase
			final byte[] theKey              = passphrase_to_key(passPhrase);
			final Cipher cipher              = Cipher.getInstance(AES_CIPHER);
			final SecretKeySpec keySpec      = new SecretKeySpec (theKey, AES_KEY_SPEC);
			final IvParameterSpec ivSpec     = new IvParameterSpec (new byte[AES_IV_SIZE / 8]);
			final ByteArrayOutputStream os   = new ByteArrayOutputStream();
			cipher.init (Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			final CipherOutputStream os2     = new CipherOutputStream (os, cipher);
			os2.write(priv_bytes);
			os2.close();
			priv_bytes = os.toByteArray();
			
			// Now store an HMAC of that passPhrase, so you can later check whether it was correct
			final byte[] theHmacKey = new byte [HMAC_KEY_SIZE / 8];
			final SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.nextBytes (theHmacKey);
			final Mac mac        = Mac.getInstance (HMAC_CIPHER);
			mac.init (new SecretKeySpec(theHmacKey, HMAC_KEY_SPEC));
			final byte[] sigBytes = mac.doFinal(passPhrase.getBytes("UTF-8"));
			// Store all this
			toto.setProperty(PASSPHRASE_HMAC_KEY   , Base64.encodeToString(theHmacKey, Base64.NO_WRAP));
			toto.setProperty(PASSPHRASE_HMAC_RESULT, Base64.encodeToString(sigBytes , Base64.NO_WRAP));
		}
		
		toto.setProperty(PRIVATE_KEY, Base64.encodeToString(priv_bytes, Base64.NO_WRAP));
		toto.setProperty(PUBLIC_KEY ,  Base64.encodeToString(pub_bytes, Base64.NO_WRAP));
		return toto;
	}
	
	/**
	 * SHA-1 of the UTF-8 passphrase gives 20 bytes, copied into the start of a 32-byte array; the
	 * last 12 keep Java's default zero and the warning is logged on every call. The same
	 * passphrase always yields the same key, which loading depends on.
	 */
	public static byte[] passphrase_to_key (String passPhrase) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		final MessageDigest sha1   = MessageDigest.getInstance("SHA-1");
		sha1.update(passPhrase.getBytes("UTF-8"));   // We have to convert the passPhrase, which is a String, to bytes with a defined charset, so we use UTF-8.
		final byte[] passphrase_hash = sha1.digest();
		final byte[] theKey = new byte [AES_KEY_SIZE_TO_ENCRYPT_PRIVATE_KEY / 8];
		if (passphrase_hash.length < theKey.length) {
			android.util.Log.w(Toolbox.class.getName(), "Not enough bits in passphrase digest to completely fill the symmetric encryption key.");
		}
		System.arraycopy(passphrase_hash, 0, theKey, 0, Math.min(passphrase_hash.length, theKey.length));
		return theKey;
	}
	
	/**
	 * Returns null only if no RSA generator exists; nbrBits goes straight to initialize, and
	 * generation blocks the calling thread until done.
	 */
	public static KeyPair generateKeyPair (final int nbrBits) {
		// Generate an RSA KeyPair of the desired size
		final KeyPair keyPair;
		try {
			final KeyPairGenerator keyGen = KeyPairGenerator.getInstance(Toolbox.RSA_KEY_SPEC);
			android.util.Log.i(Toolbox.class.getName(), "RSA key generation - BEGIN");
			keyGen.initialize(nbrBits);
			keyPair = keyGen.genKeyPair();
			android.util.Log.i(Toolbox.class.getName(), "RSA key generation - END");
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		return keyPair;
	}
}
