/*
 * Receives license-response broadcasts, records an "allow" result in static state, and wakes
 * threads blocked in waitForLicenseAllow. isAllowed, prefsData and waitObject are shared
 * statically by the receiver and its callers. verifyCachedMarketLicense is a separate check that
 * evaluates a license cached in an XML properties file with ServerManagedPolicy.
 */
package com.pridatia.TitaniumBackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.ServerManagedPolicy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public final class LicenseResponseReceiver extends BroadcastReceiver {
	public static final String TITANIUM_BACKUP_PRO_PACKAGE_NAME = "com.pridatia.TitaniumBackupPro";

	// //////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////
	// //////////////// last license status
	// //////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////

	private static boolean isAllowed = false;
	/**
	 * Constructing a new Integer gives this class its own monitor, whereas Integer.valueOf(0) may
	 * return a cached instance shared with other code.
	 */
	private static final Integer waitObject = new Integer(0);

	/**
	 * Blocks until onReceive notifies or maxWait_s seconds pass, with 0 meaning no limit. It
	 * returns isAllowed whichever happened. The shown code never resets the flag once it is set
	 * true.
	 */
	public static boolean waitForLicenseAllow(int maxWait_s) {
		try {
			synchronized(waitObject) {
				waitObject.wait(maxWait_s * 1000);
			}
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		return isAllowed;
	}

	public static Properties prefsData = null;

	// //////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////
	// //////////////// do verification
	// //////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored entirely.
		if("com.pridatia.intent.action.MARKET_LICENSE_RESPONSE".equals(intent.getAction())) {
			Log.i(LicenseResponseReceiver.class.getName(), "Received MARKET_LICENSE_RESPONSE");
			String theResult = intent.getStringExtra("result");
			Log.i(LicenseResponseReceiver.class.getName(), "=> Result = " + theResult);
			if("allow".equals(theResult)) {
				// save extra for fallback verification
				Properties _prefsData = new Properties();
				for(String key : new String[] {
						"lastResponse", "retryUntil", "maxRetries", "retryCount", "validityTimestamp"
				}) {
					_prefsData.put(key, intent.getStringExtra(key));
				}
				prefsData = _prefsData;
				// mark license as ok
				isAllowed = true;
			}
			// notify waiters about update
			synchronized(waitObject) {
				// Waiters are woken for every response, including a denial, so they return false
				// without running out the timeout.
				waitObject.notifyAll();
			}
		}
	}

	/**
	 * Loads the cached XML properties and asks a ServerManagedPolicy, keyed by the salt, the Pro
	 * package name and the device ID, whether access is allowed. A missing or malformed file
	 * raises an IOException (InvalidPropertiesFormatException is one), which yields false.
	 */
	public static boolean verifyCachedMarketLicense(File localMarketLicenseCache, Context context) {
		// //////////////////////////////////////////////////
		final byte[] genSalt = {
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00,
		};
		// //////////////////////////////////////////////////
		final byte[] salt = genSalt;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The device ID is part of the policy's key, which ties the cached data to this device.
		final String deviceId = telephonyManager.getDeviceId();
		// //////////////////////////////////////////////////
		// unscramble the salt in place
		for(int i = 0; i < salt.length; i++) {
			// The array is changed in place, so once i passes the midpoint the mirrored index
			// reads a byte already rewritten earlier in this loop.
			salt[i] = (byte) (salt[i] ^ salt[salt.length - i - 1] ^ 57);
		}
		// //////////////////////////////////////////////////
		boolean allowAccess;
		try {
			Properties props = new Properties();
			props.loadFromXML(new BufferedInputStream(new FileInputStream(localMarketLicenseCache)));
			ServerManagedPolicy thePolicy = new ServerManagedPolicy(
					props,
					new AESObfuscator(salt, TITANIUM_BACKUP_PRO_PACKAGE_NAME, deviceId)
			);
			allowAccess = thePolicy.allowAccess();
		} catch(IOException e) {
			e.printStackTrace();
			allowAccess = false;
		}
		return allowAccess;
	}
}
