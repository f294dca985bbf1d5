/*
 * Describes the plain-text header placed before an encrypted payload: a fixed magic line followed
 * by five newline-terminated fields, which the workers fill with Base64 text. write emits it, read
 * parses it back from a file, and getLength gives its exact byte size so a reader can skip to the
 * ciphertext behind it. The field order in write, read and getLength must stay in step, and
 * isCorrectPassphrase and decryptSessionKey work on the parsed fields.
 */
package com.pridatia.TitaniumBackup.crypto;

import com.pridatia.TitaniumBackup.aosp.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ArmoredFileHeader {
	// File format revision: 1
	public static final byte[] V1_MAGIC = {
		// 'TB_ARMOR_V1\n'
		'T', 'B', '_', 'A', 'R', 'M', 'O', 'R', '_', 'V', '1', '\n',
	};
	
	/**
	 * Each field is held without its trailing newline; a field containing '\n' would be split by
	 * read, which is why callers store single-line Base64 here.
	 */
	public final byte[] _passphraseHmacKey;
	public final byte[] _passphraseHmacResult;
	public final byte[] _publicKey;
	public final byte[] _encryptedPrivateKey;
	public final byte[] _encryptedSessionKey;
	
	public ArmoredFileHeader (final byte[] passphraseHmacKey,
			final byte[] passphraseHmacResult, final byte[] publicKey,
			final byte[] encryptedPrivateKey, final byte[] encryptedSessionKey) {
		_passphraseHmacKey     = passphraseHmacKey;
		_passphraseHmacResult  = passphraseHmacResult;
		_publicKey             = publicKey;
		_encryptedPrivateKey   = encryptedPrivateKey;
		_encryptedSessionKey   = encryptedSessionKey;
	}
	
	/**
	 * The number of bytes written equals getLength(); the stream is neither flushed nor closed
	 * here, so the caller owns it.
	 */
	public void write (OutputStream bos) throws IOException {
		bos.write(V1_MAGIC);
		
		bos.write(_passphraseHmacKey);
		bos.write('\n');
		
		bos.write(_passphraseHmacResult);
		bos.write('\n');
		
		bos.write(_publicKey);
		bos.write('\n');
		
		bos.write(_encryptedPrivateKey);
		bos.write('\n');
		
		bos.write(_encryptedSessionKey);
		bos.write('\n');
	}
	
	/**
	 * Returns null if the first read does not yield the full magic, the magic differs, or any I/O
	 * error occurs, including the EOFException a truncated field raises.
	 */
	public static ArmoredFileHeader read (File dataFile) {
		ArmoredFileHeader header;
		try {
			final InputStream is = new BufferedInputStream (new FileInputStream (dataFile));
			try {
			final byte[] xuxu00 = new byte[V1_MAGIC.length];
			final int nbrRead = is.read(xuxu00);
			if ((nbrRead != V1_MAGIC.length) || !Arrays.equals (xuxu00, V1_MAGIC)) {
				header = null;
			}else {
				final byte[] _passphraseHmacKey     = extractUntilNewline (is);
				final byte[] _passphraseHmacResult  = extractUntilNewline (is);
				final byte[] _publicKey             = extractUntilNewline (is);
				final byte[] _encryptedPrivateKey   = extractUntilNewline (is);
				final byte[] _encryptedSessionKey   = extractUntilNewline (is);
				header = new ArmoredFileHeader (_passphraseHmacKey, _passphraseHmacResult, _publicKey, _encryptedPrivateKey, _encryptedSessionKey);
			}
			} finally {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
		}catch(IOException e) {
			e.printStackTrace();
			header = null;
		}
		return header;
	}
	
	/**
	 * Counts the magic plus each field plus one newline per field. For example, fields of 28, 28,
	 * 300, 1200 and 172 bytes give 12 + 29 + 29 + 301 + 1201 + 173 = 1745.
	 */
	public int getLength() {
		int totalLength = 0;
		totalLength += V1_MAGIC.length;
		totalLength += _passphraseHmacKey.length + 1;
		totalLength += _passphraseHmacResult.length + 1;
		totalLength += _publicKey.length + 1;
		totalLength += _encryptedPrivateKey.length + 1;
		totalLength += _encryptedSessionKey.length + 1;
		return totalLength;
	}
	
	/**
	 * Recomputes HMAC-SHA1 over the UTF-8 passphrase with the decoded stored key and compares it
	 * to the decoded stored result; any security or I/O exception yields false.
	 */
	public boolean isCorrectPassphrase (String passphrase){
		try {
			final byte[] passphraseHmacKey    = Base64.decode(_passphraseHmacKey  , Base64.NO_WRAP);
			final byte[] passphraseHmacResult = Base64.decode(_passphraseHmacResult, Base64.NO_WRAP);
			final Mac mac = Mac.getInstance (Toolbox.HMAC_KEY_SPEC);
			mac.init(new SecretKeySpec(passphraseHmacKey, Toolbox.HMAC_KEY_SPEC));
			byte[] sigBytes = mac.doFinal (passphrase.getBytes("UTF-8"));
			return Arrays.equals(sigBytes, passphraseHmacResult);
		}catch (GeneralSecurityException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Decodes the Base64 field and RSA-decrypts it with the private key; closing cos flushes the
	 * final block, so the returned array is only complete after that close.
	 */
	public byte[] decryptSessionKey(KeyPair keyPair) throws GeneralSecurityException, IOException {
		final Cipher rsaDecrypt = Cipher.getInstance(Toolbox.RSA_CIPHER);
		rsaDecrypt.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final CipherOutputStream cos = new CipherOutputStream (baos, rsaDecrypt);
		cos.write(Base64.decode(_encryptedSessionKey, Base64.NO_WRAP));
		cos.close();
		return baos.toByteArray();
	}
	
	/**
	 * Consumes bytes up to and including the next '\n' and returns those before it; an immediate
	 * newline gives an empty array. Each call advances the shared stream by exactly one field.
	 */
	static byte[] extractUntilNewline (InputStream is) throws IOException {
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		while(true) {
			final int data = is.read();
			// A truncated header must not loop forever
			if (data == -1) throw new EOFException();
			if (data == '\n') break;
			os.write(data);
		}
		return os.toByteArray();
	}
}
