/*
 * Decrypts a file written by FIFO_encrypt_to_File and feeds the plain data into a FIFO for another
 * process to read. A background thread rebuilds key properties from the parsed header, unlocks the
 * private key with the passphrase, recovers the AES session key, then skips the header and pipes
 * the rest through AES into the FIFO; waitFor reports the outcome.
 */
package com.pridatia.TitaniumBackup.crypto;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class File_decrypt_to_FIFO extends FIFO_Worker {
	/**
	 * header must come from this same input file, because its getLength decides where the
	 * ciphertext starts.
	 */
	public File_decrypt_to_FIFO (final File input, final ArmoredFileHeader header, final String passphrase, final Context appContext) throws IOException, InterruptedException {
		super (appContext);
		
		new Thread() {
			@Override
			public void run() {
				InputStream is = null;
				boolean fifoOpened = false;
				try {
					final Cipher cipher          = Cipher.getInstance(Toolbox.AES_CIPHER);
					is = new BufferedInputStream (new FileInputStream (input));
					
					// Open the KeyPair that this backup is encrypted with
					final Properties props = new Properties();
					props.setProperty(Toolbox.PASSPHRASE_HMAC_KEY   , new String(header._passphraseHmacKey   , "UTF-8"));
					props.setProperty(Toolbox.PASSPHRASE_HMAC_RESULT, new String(header._passphraseHmacResult, "UTF-8"));
					props.setProperty(Toolbox.PUBLIC_KEY            , new String(header._publicKey            , "UTF-8"));
					props.setProperty(Toolbox.PRIVATE_KEY           , new String(header._encryptedPrivateKey  , "UTF-8"));
					// A null passphrase makes loadKeyPair take the private key field as
					// unencrypted.
					final KeyPair keyPair = Toolbox.loadKeyPair(props, passphrase);
					final byte[] key = header.decryptSessionKey(keyPair);
					
					// Prepare the AES decryption engine for reading the encrypted file, using the key from above
					final SecretKeySpec keySpec  = new SecretKeySpec (key, Toolbox.AES_KEY_SPEC);
					final IvParameterSpec ivSpec = new IvParameterSpec(new byte [Toolbox.AES_IV_SIZE / 8]);
					cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
					
					// Copy data to the FIFO
					final OutputStream os   = new CipherOutputStream (new BufferedOutputStream (myFIFO.getInputAsStream()), cipher);
					fifoOpened = true;
					// Skip forward until after the armor and the encrypted session key
					is.skip(header.getLength());
					while(true) {
						final int data = is.read();
						if (data == -1) break;
						os.write(data);
					}
					// Writes the final block and closes the FIFO, which the reading side sees as
					// end of data.
					os.close();
					
					// All done
				}catch (IOException e) {
					theException = e;
				}catch (GeneralSecurityException e) {
					e.printStackTrace();
					theException = new IOException (e.toString());
				}finally {
					if (is != null) {
						try { is.close(); } catch (IOException e) { }
					}
					// The shell that reads the FIFO waits until its other end is opened.
					if (!fifoOpened) {
						try { myFIFO.getInputAsStream().close(); } catch (IOException e) { }
					}
				}
				// Set after the streams are closed, so waitFor never returns while the thread
				// still holds them.
				synchronized(myLock) {
					isFinished = true;
					myLock.notifyAll();
				}
			}
		}.start();
	}
	
}
