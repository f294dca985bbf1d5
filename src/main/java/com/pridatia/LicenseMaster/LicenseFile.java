/*
 * Reads a license text file, splits it at a pair of @@@ markers into the text around the signature
 * and the signature itself, and hashes the text with the signature cut out. sign enciphers that
 * hash with the private key and writes the hex result back between the markers, after checking
 * that the signing key's ID matches the file's keyId= line. validateAndLoad looks up the public
 * modulus by key ID, rejects excluded hashes, deciphers the stored signature and returns the
 * signed text only when its 20 bytes equal the fresh hash. Both go through getFileElements, so
 * signing and validation hash the same bytes.
 */
package com.pridatia.LicenseMaster;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Set;

public final class LicenseFile {
	/**
	 * Delimits the signature; the text before the first marker and after the second, markers
	 * included, is what gets hashed.
	 */
	private static final String csLicenseMarker = "@@@";
	
	/**
	 * Returns null when the file can't be opened or lacks two markers; IOExceptions while reading
	 * propagate to the caller.
	 */
	private static LicenseFileElements getFileElements(String sLicenseFile, String sEncoding, boolean bPrintSignedData, boolean bVerbose) throws IOException {
		LicenseFileElements result = new LicenseFileElements();
		
		BufferedReader oReader;
		{
			String sLicenseText = "";
			try {
				oReader = new BufferedReader(new InputStreamReader(new FileInputStream(sLicenseFile), sEncoding));
			} catch (IOException e) {
				System.err.println("ERROR: Could not open license file: "+sLicenseFile);
				return null;
			}
			
			for(;;)
			{
				String sLine = oReader.readLine();
				if (sLine==null)
					break;
				
				if (sLine.startsWith("keyId="))
				{
					result.sKeyId = sLine.substring("keyId=".length());
				}
				// Each line is rejoined with '\n', so CRLF endings become LF and a final newline
				// is added even if the file had none.
				sLicenseText += sLine+'\n';
			}
			
			// Collapses trailing blank lines to one final newline, e.g. "...@@@\n\n\n" becomes
			// "...@@@\n", so extra empty lines at the end don't change the digest.
			while (sLicenseText.endsWith("\n\n"))
				sLicenseText = sLicenseText.substring(0, sLicenseText.length()-1);
			
			int iIdx1 = sLicenseText.indexOf(csLicenseMarker);
			if (iIdx1<0)
				return null;
			iIdx1 += csLicenseMarker.length();
			
			int iIdx2 = sLicenseText.indexOf(csLicenseMarker, iIdx1);
			if (iIdx2<0)
				return null;
			
			if (bVerbose)
				System.err.println("Located license signature: ["+iIdx1+","+iIdx2+'[');
			
			// Example: for "A@@@sig@@@B\n", iIdx1=4 and iIdx2=7, giving "A@@@", "sig" and
			// "@@@B\n"; the hashed text is "A@@@@@@B\n". An empty placeholder "@@@@@@" yields an
			// empty signature.
			result.sLicenseText1 = sLicenseText.substring(0, iIdx1);
			result.sSignature = sLicenseText.substring(iIdx1, iIdx2);
			result.sLicenseText2 = sLicenseText.substring(iIdx2);

			result.sLicenseText = result.sLicenseText1 + result.sLicenseText2;
			
			// The digest depends on sEncoding, so signing and validating must use the same
			// encoding.
			result.digest = RSAArmor.md(
					result.sLicenseText.getBytes(sEncoding));
			
			if (bPrintSignedData)
			{
				System.err.println("*** Digitally signed data -- BEGIN ***");
				System.err.print(result.sLicenseText);
				System.err.println("*** Digitally signed data -- END ***");
			}
		}
		return result;
	}
	public static boolean sign(RSAArmor armor, String sLicenseFile, String sEncoding) {
		boolean signed = false;
		try {
			armor.printKeyID();
			
			LicenseFileElements elem = getFileElements(sLicenseFile, sEncoding, true, true);
			if (elem==null) {
				signed = false;
			} else if (!elem.getKeyID().equals(armor.getKeyID())) {
				System.err.println("ERROR: The key ID inside the license does not correspond to your signing key.");
				signed = false;
			} else {
				// The new hex signature replaces whatever sat between the markers, so re-signing
				// overwrites an old signature.
				String sSignature = armor.encipher(elem.digest, true);
				String sLicenseText = elem.sLicenseText1+sSignature+elem.sLicenseText2;
				
				BufferedWriter oWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sLicenseFile), sEncoding));
				oWriter.write(sLicenseText);
				oWriter.close();
				
				System.err.println("Ok, "+sLicenseFile+" is now digitally signed.");
				System.err.println("Probability of undetected modification is now 2^-80");
				signed = true;
			}
		} catch (Throwable e) {}
		return signed;
	}
	public static String validateAndLoad(
			final int ciKeySizeBits, RSAKeyList all_m,
			String sLicenseFile, String sEncoding, Set<String> excludedHashes, boolean bVerbose) {
		
		String licenseText = null;
		try {
			LicenseFileElements elem = getFileElements(sLicenseFile, sEncoding, false, bVerbose);
			if (elem==null) {
				licenseText = null;
			} else {
				// make sure the hash is not in the list of excluded hashes
				StringBuilder hexHash = new StringBuilder();
				// Hex-encodes each byte as two lowercase digits: adding 0x100 forces three digits
				// and substring(1) drops the leading 1, e.g. 0x0A gives "10a" then "0a".
				for (byte data : elem.digest) {
					hexHash.append(Integer.toHexString(0x100 + (data & 0x00FF)).substring(1));
				}
				if (excludedHashes.contains(hexHash.toString())) {
					licenseText = null;
				} else {
					if (bVerbose)
						System.err.println("License hash = " + hexHash);
					
					String key_id = elem.getKeyID();
					// An unknown key ID gives null rather than an exception.
					String m = all_m.getKey(key_id);
					if (m==null) {
						licenseText = null;
					} else {
						RSAKey key = new RSAKey(ciKeySizeBits, m);
						RSAArmor armor = new RSAArmor(key);
						armor.printKeyID();
						// false selects the public-key operation; the result is the last 20 bytes
						// of the recovered block.
						byte[] abDigest = armor.decipher(elem.sSignature, false);
						if (abDigest.length!=20) {
							licenseText = null;
						} else {
							// Any mismatching byte returns null immediately.
							for (int i=0; i<20; ++i) {
								if (abDigest[i]!=elem.digest[i])
									return null;
							}
							licenseText = elem.sLicenseText;
						}
					}
				}
			}
		} catch (Throwable e) {}
		return licenseText;
	}
}
