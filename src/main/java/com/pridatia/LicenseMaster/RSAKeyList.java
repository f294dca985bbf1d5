/*
 * Maps key IDs to hex RSA moduli. With assertions enabled, addKey and getKey check that each ID
 * equals RSAKey.getHash of its modulus and that an ID is not added twice.
 */
package com.pridatia.LicenseMaster;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public final class RSAKeyList {
	private final Map<String,String> my_all_m = new HashMap<String,String>();
	public void addKey(String key_id, String m) {
		assert key_id.equals(getKeyId(m));
		assert !my_all_m.containsKey(key_id);
		my_all_m.put(key_id, m);
	}
	public String getKey(String key_id) {
		String m = my_all_m.get(key_id);
		if (m==null) {
			m = null;
		} else {
			assert getKeyId(m).equals(key_id);
		}
		return m;
	}
	private static String getKeyId(String _m) {
		// Stored moduli are parsed as base-16 strings.
		BigInteger m = new BigInteger(_m,16);
		return RSAKey.getHash(m);
	}
}
