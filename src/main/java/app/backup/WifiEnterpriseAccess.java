/*
 * Static get and set wrappers for a WifiConfiguration's enterprise EAP method and identity. Each
 * one reads config.enterpriseConfig directly, so a null config or a null enterpriseConfig throws
 * NullPointerException. Values pass unchanged to and from the enterprise config object.
 */
package app.backup;

import android.net.wifi.WifiConfiguration;

public final class WifiEnterpriseAccess
extends BaseMaintenance
{
	public static int WifiConfiguration_getEnterprise_EapMethod(WifiConfiguration config)
	{
		return config.enterpriseConfig.getEapMethod();
	}
	
	public static String WifiConfiguration_getEnterprise_Identity(WifiConfiguration config)
	{
		return config.enterpriseConfig.getIdentity();
	}
	
	public static void WifiConfiguration_setEnterprise_EapMethod(WifiConfiguration config, int eapMethod)
	{
		config.enterpriseConfig.setEapMethod(eapMethod);
	}
	
	public static void WifiConfiguration_setEnterprise_Identity(WifiConfiguration config, String identity)
	{
		config.enterpriseConfig.setIdentity(identity);
	}
	
	private static final String TAG = WifiEnterpriseAccess.class.getName();
}
