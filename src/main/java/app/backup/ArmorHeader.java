package app.backup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Header of an encrypted backup file: a magic line, then one Base64 line each for the passphrase
 * HMAC key and result, the public key, the passphrase-encrypted private key and the RSA-encrypted
 * AES session key. The AES-CBC encrypted data follows it.
 */
final class ArmorHeader {
	static final byte[] MAGIC = "BACKUP_ARMOR_V1\n".getBytes();
	final String[] lines;

	ArmorHeader(String... lines) {
		this.lines = lines;
	}

	/** Null when the file is not encrypted (or cannot be read). */
	static ArmorHeader parse(StorageFile file) {
		try {
			InputStream in = file.openInput();
			try {
				byte[] magic = new byte[MAGIC.length];
				if (in.read(magic) != magic.length || !Arrays.equals(magic, MAGIC)) return null;
				String[] lines = new String[5];
				for (int i = 0; i < lines.length; i++) {
					ByteArrayOutputStream line = new ByteArrayOutputStream();
					for (int b; (b = in.read()) != '\n'; ) {
						if (b < 0) return null;
						line.write(b);
					}
					lines[i] = line.toString("UTF-8");
				}
				return new ArmorHeader(lines);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	void write(OutputStream out) throws IOException {
		out.write(MAGIC);
		for (String line : lines) out.write((line + "\n").getBytes("UTF-8"));
	}

	int getLength() {
		int length = MAGIC.length;
		for (String line : lines) length += line.length() + 1;
		return length;
	}

	boolean isCorrectPassphrase(String passphrase) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(Base64Codec.decode(lines[0], 2), "HmacSHA1"));
			return MessageDigest.isEqual(mac.doFinal(passphrase.getBytes("UTF-8")), Base64Codec.decode(lines[1], 2));
		} catch (Exception e) {
			return false;
		}
	}

	/** Decrypts the session key with the private key unlocked by the passphrase. */
	byte[] getSessionKey(String passphrase) throws Exception {
		Properties keys = new Properties();
		keys.setProperty("publicKey", lines[2]);
		keys.setProperty("privateKey", lines[3]);
		KeyPair keyPair = CryptoUtils.loadKeyPair(keys, passphrase);
		Cipher rsa = Cipher.getInstance("RSA/NONE/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		return rsa.doFinal(Base64Codec.decode(lines[4], 2));
	}
}
