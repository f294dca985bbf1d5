/*
 * Holds the pieces getFileElements parses from a license file; getKeyID falls back to a fixed ID
 * when the file has no keyId= line.
 */
package com.pridatia.LicenseMaster;

final class LicenseFileElements {
	private final static String FALLBACK_KEY_ID = "edaf9e1163b4";
	
	public String sLicenseText;
	public String sLicenseText1;
	public String sSignature;
	public String sLicenseText2;
	byte[] digest;
	public String sKeyId;
	
	public String getKeyID() {
		return(sKeyId!=null ? sKeyId : FALLBACK_KEY_ID);
	}
}
