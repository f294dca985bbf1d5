/*
 * Wraps an RSAKey to turn a short byte array into a hex string and back, padding the plaintext
 * with random bytes up to the key's maximum message size. It also exposes the static digest used
 * for license hashes.
 */
package com.pridatia.LicenseMaster;

import java.math.BigInteger;

public final class RSAArmor {
	private static final int ciPadding = 1;
	private final static MD md = new MD();
	private final RSAKey key;
	private final RNG generator;
	
	public RSAArmor(RSAKey _key) {
		key = _key;
		generator = new RNG();
	}
	/**
	 * Block layout: byte 0 is 127, then random bytes, then the plaintext at the end; e.g. with a
	 * 64-byte maximum and a 20-byte digest, 43 random bytes fill positions 1..43 and the digest
	 * fills 44..63. The leading 127 keeps the BigInteger positive with a non-zero top byte.
	 * Returns null if the plaintext doesn't fit.
	 */
	public String encipher(byte[] abPlaintext, boolean bUsePrivateKey) {
		byte[] abWholeData = new byte[key.iGetMaxMessageBytes()];
		final int iRandomDataLength =
			abWholeData.length-(abPlaintext.length + ciPadding);
		if (iRandomDataLength<0) {
			System.err.println(
					"ERROR: Your RSA key is too small to process your data."+
					" Please use a bigger key.");
			return null;
		}
		byte[] abRandomData = generator.getBytes(iRandomDataLength);
		abWholeData[0] = 127;
		
		System.arraycopy(
				abRandomData, 0,
				abWholeData, 1, abRandomData.length);
		System.arraycopy(
				abPlaintext, 0,
				abWholeData, abRandomData.length+ciPadding,
				abPlaintext.length);
		final BigInteger plaintextNumber = new BigInteger(abWholeData);
		
		return key.keyOperation(plaintextNumber, bUsePrivateKey).toString(16);
	}
	public byte[] decipher(String sCiphertext, boolean bUsePrivateKey) {
		// The plaintext length is fixed at 20 and taken from the end of toByteArray(); everything
		// before it is discarded.
		final BigInteger ciphertextNumber = new BigInteger(sCiphertext, 16);
		byte[] abWholeData = key.keyOperation(ciphertextNumber, bUsePrivateKey).toByteArray();
		
		final int iPlaintextLength = 20;
		final int iRandomDataLength =
			abWholeData.length-(iPlaintextLength + ciPadding);
		// Returns null when the recovered block is shorter than 21 bytes.
		if (iRandomDataLength<0)
			return null;
		byte[] abPlaintext = new byte[iPlaintextLength];
		System.arraycopy(
				abWholeData, iRandomDataLength+ciPadding,
				abPlaintext, 0, iPlaintextLength);
		return abPlaintext;
	}
	public static byte[] md(byte[] data) {
		return md.hash(data);
	}
	public String getKeyID() {
		return key.getKeyID();
	}
	public void printKeyID() {
		key.printKeyID();
	}
}
