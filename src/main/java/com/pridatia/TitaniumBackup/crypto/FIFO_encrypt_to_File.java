/*
 * Encrypts whatever another process writes into a FIFO and stores it in a file. A background
 * thread draws a random AES session key, RSA-encrypts it with the stored public key, writes an
 * ArmoredFileHeader carrying that key plus the stored passphrase HMAC and private key fields, then
 * pipes each byte from the FIFO through AES into the same file. The outcome is collected with
 * waitFor.
 */
package com.pridatia.TitaniumBackup.crypto;

import android.content.Context;
import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.CryptoKeysChooser_Pref;
import com.pridatia.TitaniumBackup.SettingsActivity;
import com.pridatia.TitaniumBackup.aosp.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class FIFO_encrypt_to_File extends FIFO_Worker {
	/**
	 * Shared by all workers, so threads lock on it around nextBytes. If SHA1PRNG is missing, the
	 * class fails to load.
	 */
	private static final SecureRandom random;
	static {
		try {
			random = SecureRandom.getInstance ("SHA1PRNG");
		}catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}
	
	/**
	 * Returns as soon as the thread is started; the result is only known after waitFor.
	 */
	public FIFO_encrypt_to_File (final File output, final Context appContext) throws IOException, InterruptedException {
		super (appContext);
		
		new Thread() {
			@Override
			public void run() {
				boolean fifoOpened = false;
				try {
					final Cipher cipher              = Cipher.getInstance (Toolbox.AES_CIPHER);
					final int aesKeySize             = SettingsActivity.getPref_backupsCryptoSessionKeySize(PreferenceManager.getDefaultSharedPreferences(appContext));
					// The setting is in bits, so for example 256 yields a 32-byte key.
					final byte[] sessionKey          = new byte [aesKeySize / 8];
					synchronized (random) {
						random.nextBytes(sessionKey);
					}
					
					// Get the RSA key to use to encrypt this backup
					final Properties   props       = CryptoKeysChooser_Pref.loadKeyPair(appContext);
					final byte[] thePubKey        = Base64.decode(props.getProperty(Toolbox.PUBLIC_KEY), Base64.NO_WRAP);
					final KeyFactory keyFactory   = KeyFactory.getInstance(Toolbox.RSA_KEY_SPEC);
					final PublicKey publicKey     = keyFactory.generatePublic(new X509EncodedKeySpec(thePubKey));
					
					// Encrypt the AES session key with the RSA key from above
					final Cipher rsaEncrypt = Cipher.getInstance(Toolbox.RSA_CIPHER);
					rsaEncrypt.init(Cipher.ENCRYPT_MODE, publicKey);
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					final CipherOutputStream cos     = new CipherOutputStream (baos, rsaEncrypt);
					cos.write(sessionKey);
					cos.close();
					// NO_WRAP keeps the text on one line, since the header field ends at the first
					// newline.
					final byte[] _encryptedSessionKey = Base64.encode(baos.toByteArray(), Base64.NO_WRAP);
					
					// Conjure an ArmoredFileHeader from the blips and blops
					final byte[] _passphraseHmacKey    = props.getProperty(Toolbox.PASSPHRASE_HMAC_KEY   ).getBytes("UTF-8");
					final byte[] _passphraseHmacResult = props.getProperty(Toolbox.PASSPHRASE_HMAC_RESULT).getBytes("UTF-8");
					final byte[] _publicKey            = props.getProperty(Toolbox.PUBLIC_KEY).getBytes("UTF-8");
					final byte[] _privateKey           = props.getProperty(Toolbox.PRIVATE_KEY).getBytes("UTF-8");
					final ArmoredFileHeader header     = new ArmoredFileHeader(_passphraseHmacKey, _passphraseHmacResult, _publicKey, _privateKey, _encryptedSessionKey);
					
					// Write out the ArmoredFileHeader with the proper _encryptedSessionKey. Then the workload too.
					final OutputStream bos = new BufferedOutputStream(new FileOutputStream (output));
					try {
					header.write(bos);
					final SecretKeySpec keySpec     = new SecretKeySpec (sessionKey, Toolbox.AES_KEY_SPEC);
					// A zero-filled 16-byte IV (128 / 8); File_decrypt_to_FIFO builds the same
					// one, so both must change together.
					final IvParameterSpec ivSpec    = new IvParameterSpec(new byte [Toolbox.AES_IV_SIZE / 8]);
					cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
					// The FIFO is opened only after the header is written; fifoOpened tells the
					// finally block whether it still has to open and close it.
					final InputStream is     = new BufferedInputStream (myFIFO.getOutputAsStream());
					fifoOpened = true;
					try {
					final OutputStream os    = new CipherOutputStream (bos, cipher);
					while(true) {
						final int data = is.read();
						if (data == -1) break;
						os.write(data);
					}
					// Closing the cipher stream writes the buffered tail and its padding; without
					// it the end of the data would be missing from the file.
					os.close();
					} finally {
						is.close();
					}
					} finally {
						bos.close();
					}
					
					// All done
				}catch (IOException e) {
					theException = e;
				}catch (GeneralSecurityException e) {
					e.printStackTrace();
					// Wrapped so that waitFor has a single exception type to rethrow.
					theException = new IOException (e.toString());
				}finally {
					// The shell that writes to the FIFO waits until its other end is opened.
					if (!fifoOpened) {
						try { myFIFO.getOutputAsStream().close(); } catch (IOException e) { }
					}
				}
				// Set after all cleanup, so waitFor returns only once the file and FIFO are
				// closed.
				synchronized(myLock) {
					isFinished = true;
					myLock.notifyAll();
				}
			}
		}.start();
	}
}
