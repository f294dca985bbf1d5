package app.backup;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a backup archive on its way to the backup folder: the shell writes the compressed data
 * into a pipe, and a thread writes the armor header and the AES-encrypted data into the target file.
 * The AES session key is encrypted with the public key of the key pair set in the settings.
 */
final class BackupWriter extends Thread {
	private final FifoPipe pipe;
	private final StorageFile target;
	private final Context context;
	private Exception failure;

	BackupWriter(StorageFile target, Context context) {
		this.pipe = new FifoPipe(context);
		this.target = target;
		this.context = context;
		start();
	}

	/** Where the shell writes the data to encrypt. */
	StorageFile getEncryptedFile() {
		return new RawFile(pipe.file);
	}

	@Override
	public final void run() {
		try {
			android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Properties keys = new Properties();
			keys.load(new StringReader(PrefUtils.getBackupsCryptoKeyPair(prefs)));
			byte[] sessionKey = new byte[PrefUtils.getBackupsCryptoSessionKeySize(prefs) / 8];
			new SecureRandom().nextBytes(sessionKey);
			Cipher rsa = Cipher.getInstance("RSA/NONE/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64Codec.decode(keys.getProperty("publicKey"), 2))));
			ArmorHeader header = new ArmorHeader(keys.getProperty("passphraseHmacKey"), keys.getProperty("passphraseHmacResult"),
					keys.getProperty("publicKey"), keys.getProperty("privateKey"), Base64Codec.encode(rsa.doFinal(sessionKey), 2));
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(new byte[16]));
			OutputStream out = target.openOutputStream2("application/octet-stream");
			InputStream in = null;
			try {
				header.write(out);
				in = pipe.openInputStream();
				copy(in, new CipherOutputStream(out, aes));
			} catch (IOException e) {
				closeQuietly(in);
				closeQuietly(out);
				throw e;
			}
		} catch (Exception e) {
			failure = e;
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[65536];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		out.close();
	}

	/** Waits until all data is written, then removes the pipe. */
	void finish() throws IOException {
		try {
			join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		pipe.file.delete();
		if (failure != null) throw new IOException(failure);
	}
}
