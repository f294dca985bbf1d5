package app.backup;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts an encrypted backup archive into a pipe that the shell reads from (see BackupWriter).
 */
final class BackupRestorer extends Thread {
	private final FifoPipe pipe;
	private final StorageFile source;
	private final ArmorHeader header;
	private final String passphrase;
	private Exception failure;

	BackupRestorer(StorageFile source, ArmorHeader header, String passphrase, Context context) {
		this.pipe = new FifoPipe(context);
		this.source = source;
		this.header = header;
		this.passphrase = passphrase;
		start();
	}

	/** Where the shell reads the decrypted data. */
	StorageFile getDecryptedFile() {
		return new RawFile(pipe.file);
	}

	@Override
	public final void run() {
		boolean piped = false;
		try {
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(header.getSessionKey(passphrase), "AES"), new IvParameterSpec(new byte[16]));
			try (InputStream in = source.openInput(); OutputStream out = pipe.openOutputStream()) {
				piped = true;
				for (long skip = header.getLength(); skip > 0; ) skip -= in.skip(skip);
				BackupWriter.copy(new CipherInputStream(in, aes), out);
			}
		} catch (Exception e) {
			failure = e;
			// The shell that reads the pipe waits until its other end is opened.
			if (!piped) {
				try {
					pipe.openOutputStream().close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/** Waits until all data is read, then removes the pipe; a failed decryption throws. */
	void finish() throws IOException {
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		pipe.file.delete();
		if (failure != null) throw new IOException(failure);
	}

	/**
	 * For error paths: a thread still waiting to open its pipe, which no shell read, would make
	 * finish() wait for good, so only an ended one is finished.
	 */
	void finishIfEnded() throws IOException {
		if (!isAlive()) finish();
	}
}
