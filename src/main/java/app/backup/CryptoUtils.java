package app.backup;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** <p> Utility class to handle crypto-stuff. */
public final class CryptoUtils {
    // Debug.
    private static final String logTag = CryptoUtils.class.getName();

    
    public static KeyPair generateKeyPair(final int size) {
        KeyPair keyPair = null;
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            
            Log.i(logTag, "RSA key generation - BEGIN");
                keyPairGenerator.initialize(size);
                keyPair = keyPairGenerator.genKeyPair();
            Log.i(logTag, "RSA key generation - END");
            
        } catch (NoSuchAlgorithmException nsae) { nsae.printStackTrace(); }
        
        return keyPair;
    }
    
    /** <p> @param[in] exportedKey Properties holding the Base64-encoded private and public key.
        <p> @param[in] password Optional passphrase the private key has been encrypted with.
        <p> @return Restored RSA keypair. */
    public static KeyPair loadKeyPair(Properties exportedKey, String password) throws IOException, InvalidAlgorithmParameterException,
                                                                                      InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        byte[] encodedPrivateKey = Base64Codec.decode(exportedKey.getProperty("privateKey"), 2);
        byte[] encodedPublicKey = Base64Codec.decode(exportedKey.getProperty("publicKey"), 2);
        
        // Decrypt private key (if a password has been given).
        if(password != null) {
            byte[] aesKey = deriveAesKey(password);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]); // Use dummy IV.
            ByteArrayOutputStream decryptedKeyStream = new ByteArrayOutputStream();
            
            cipher.init(Cipher.DECRYPT_MODE, aesKeySpec, ivSpec);
            CipherOutputStream decryptedOs = new CipherOutputStream(decryptedKeyStream, cipher);
                decryptedOs.write(encodedPrivateKey);
            decryptedOs.close();
            
            encodedPrivateKey = decryptedKeyStream.toByteArray();
        }
        
        // Create RSA key pair.
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedPrivateKey));
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedPublicKey));
        
        KeyPair restoredKey = new KeyPair(publicKey, privateKey);
        
        return restoredKey;
    }
    
    /** @param[in] keyPair RSA key pair to export.
        @param[in] password Password intended to be used for encrypting the exported RSA key pair.
        @return A properties object containing one entry for the public key and one for the private key,
                plus the passphrase HMAC key and result if a password has been given.
        
        @see #loadKeyPair */
    public static Properties exportKeyPair(KeyPair keyPair, String password) throws IOException, InvalidAlgorithmParameterException,
                                                                                    InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] encodedPrivateKey = new PKCS8EncodedKeySpec(keyPair.getPrivate().getEncoded()).getEncoded();
        byte[] encodedPublicKey = new X509EncodedKeySpec(keyPair.getPublic().getEncoded()).getEncoded();
        
        Properties jKeyPair = new Properties();
        
        // Encrypt private key (if a password has been given).
        if(password != null) {
            byte[] aesKey = deriveAesKey(password);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]); // Use dummy IV.
            ByteArrayOutputStream encryptedKeyStream = new ByteArrayOutputStream();
            
            cipher.init(Cipher.ENCRYPT_MODE, aesKeySpec, ivSpec);
            CipherOutputStream encryptedOs = new CipherOutputStream(encryptedKeyStream, cipher);
                encryptedOs.write(encodedPrivateKey);
            encryptedOs.close();
            
            encodedPrivateKey = encryptedKeyStream.toByteArray();
            
            // Generate passphrase flag, key and digest.
            byte[] hmacKey = new byte[20]; // 20 Bytes = 160 Bits.
            Mac hmac;
            
            SecureRandom.getInstance("SHA1PRNG").nextBytes(hmacKey);
            
            hmac = Mac.getInstance("HmacSHA1");
            hmac.init(new SecretKeySpec(hmacKey, "HmacSHA1"));
            byte[] flag = hmac.doFinal(password.getBytes("UTF-8"));
            
            jKeyPair.setProperty("passphraseHmacKey", Base64Codec.encode(hmacKey, 2));
            jKeyPair.setProperty("passphraseHmacResult", Base64Codec.encode(flag, 2));
        }
        
        jKeyPair.setProperty("privateKey", Base64Codec.encode(encodedPrivateKey, 2));
        jKeyPair.setProperty("publicKey", Base64Codec.encode(encodedPublicKey, 2));
        
        return jKeyPair;
    }
    
    public static boolean verifyKeyPair(KeyPair keyPair) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Encrypt example message with public key.
        final String message = "Hello world, I'm very happy with this cipher.";
        
        Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        
        ByteArrayOutputStream encryptedOutput = new ByteArrayOutputStream();
        new BufferedOutputStream(encryptedOutput);
        CipherOutputStream encryptedStream = new CipherOutputStream(encryptedOutput, cipher);
        encryptedStream.write(message.getBytes("UTF-8"));
        encryptedStream.close();
        byte[] encrypted = encryptedOutput.toByteArray();
        
        // Decrypt message with private key.
        cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        
        ByteArrayOutputStream decryptedOutput = new ByteArrayOutputStream();
        encryptedStream = new CipherOutputStream(decryptedOutput, cipher);
        encryptedStream.write(encrypted);
        encryptedStream.close();
        byte[] decrypted = decryptedOutput.toByteArray();
        
        String decryptedMessage = new String(decrypted, "UTF-8");
        Log.i(logTag, "Decrypted = " + decryptedMessage);
        
        return decryptedMessage.equals(message);
    }
    
    /** <p> @param passphrase Used to encrypt the RSA keypair's private key.
        <p> @return A byte array that can be used for symmetric encryption using the AES256 algorithm.
            Not all of its bits are the digest generated from the given passphrase. */
    private static byte[] deriveAesKey(String passphrase) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("SHA-1");
        digester.update(passphrase.getBytes("UTF-8"));
        byte[] hashedPassphrase = digester.digest(); // 20 Bytes.
        byte[] aesKey = new byte[32]; // 256 Bits.
        
        if(hashedPassphrase.length < aesKey.length)
            Log.w(logTag, "Not enough bits in passphrase digest to completely fill the symmetric encryption key.");
        
        System.arraycopy(hashedPassphrase, 0, aesKey, 0, Math.min(hashedPassphrase.length, aesKey.length));
        
        return aesKey;
    }
}
