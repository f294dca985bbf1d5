/*
 * Saves the device's configured Wi-Fi networks to an XML stream and recreates them from one, as an
 * ExtraInfo.DataHandler. For a backup, writeTo first copies the system Wi-Fi config file through a
 * FIFO with a root shell. It parses that file either as key=value network blocks or as an XML
 * store, collecting secrets keyed by BSSID and SSID. It then reads the network list from
 * WifiManager and writes one network element per entry, merging those secrets in. For a restore,
 * readFrom walks the XML with a path stack, deletes the existing networks when the networks
 * element opens, adds each network when its end tag closes, and saves and enables the marked
 * networks when networks closes. Enterprise settings, and link properties from Honeycomb up to but
 * not including Lollipop, go through reflection or WifiEnterpriseAccess depending on the SDK
 * level.
 */
package app.backup;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Has no instance fields; each writeTo or readFrom call keeps its working state in locals, and
 * only the static keyword tables are shared.
 */
public final class WifiConfigBackup implements ExtraInfo.DataHandler {
	private static final String TAG = WifiConfigBackup.class.getName();
	/**
	 * Each table is filled by hand in both directions in the static block, so a new keyword must
	 * be put into intToString and stringToInt alike, or backup and restore will disagree.
	 */
	private static final Utils.BidiMap AUTH_ALGS, GROUP_CIPHERS, KEY_MGMT, PAIRWISE_CIPHERS, PROTOCOLS, EAP_METHODS;
	
	/*
	 * Backs up and restores the configured Wi-Fi networks as XML.
	 */
	
	static {
		// The integers in the first five tables are used as bit positions of the matching
		// WifiConfiguration BitSet by bitSetToKeywords and keywordsToBitSet.
		AUTH_ALGS = new Utils.BidiMap();
		AUTH_ALGS.intToString.put(0, "open");
		AUTH_ALGS.stringToInt.put("open", 0);
		AUTH_ALGS.intToString.put(1, "shared");
		AUTH_ALGS.stringToInt.put("shared", 1);
		AUTH_ALGS.intToString.put(2, "leap");
		AUTH_ALGS.stringToInt.put("leap", 2);
		
		GROUP_CIPHERS = new Utils.BidiMap();
		GROUP_CIPHERS.intToString.put(0, "wep_40");
		GROUP_CIPHERS.stringToInt.put("wep_40", 0);
		GROUP_CIPHERS.intToString.put(1, "wep_104");
		GROUP_CIPHERS.stringToInt.put("wep_104", 1);
		GROUP_CIPHERS.intToString.put(2, "tkip");
		GROUP_CIPHERS.stringToInt.put("tkip", 2);
		GROUP_CIPHERS.intToString.put(3, "ccmp");
		GROUP_CIPHERS.stringToInt.put("ccmp", 3);

		KEY_MGMT = new Utils.BidiMap();
		KEY_MGMT.intToString.put(0, "none");
		KEY_MGMT.stringToInt.put("none", 0);
		KEY_MGMT.intToString.put(1, "wpa_psk");
		KEY_MGMT.stringToInt.put("wpa_psk", 1);
		KEY_MGMT.intToString.put(2, "wpa_eap");
		KEY_MGMT.stringToInt.put("wpa_eap", 2);
		KEY_MGMT.intToString.put(3, "ieee8021x");
		KEY_MGMT.stringToInt.put("ieee8021x", 3);
		
		PAIRWISE_CIPHERS = new Utils.BidiMap();
		PAIRWISE_CIPHERS.intToString.put(0, "none");
		PAIRWISE_CIPHERS.stringToInt.put("none", 0);
		PAIRWISE_CIPHERS.intToString.put(1, "tkip");
		PAIRWISE_CIPHERS.stringToInt.put("tkip", 1);
		PAIRWISE_CIPHERS.intToString.put(2, "ccmp");
		PAIRWISE_CIPHERS.stringToInt.put("ccmp", 2);
		
		PROTOCOLS = new Utils.BidiMap();
		PROTOCOLS.intToString.put(0, "wpa");
		PROTOCOLS.stringToInt.put("wpa", 0);
		PROTOCOLS.intToString.put(1, "rsn");
		PROTOCOLS.stringToInt.put("rsn", 1);
		
		// Unlike the other tables, these numbers are EAP method values read and set through
		// WifiEnterpriseAccess, not bit positions.
		EAP_METHODS = new Utils.BidiMap();
		EAP_METHODS.intToString.put(0, "peap");
		EAP_METHODS.stringToInt.put("peap", 0);
		EAP_METHODS.intToString.put(1, "tls");
		EAP_METHODS.stringToInt.put("tls", 1);
		EAP_METHODS.intToString.put(2, "ttls");
		EAP_METHODS.stringToInt.put("ttls", 2);
		EAP_METHODS.intToString.put(3, "pwd");
		EAP_METHODS.stringToInt.put("pwd", 3);
		EAP_METHODS.intToString.put(4, "sim");
		EAP_METHODS.stringToInt.put("sim", 4);
		EAP_METHODS.intToString.put(5, "aka");
		EAP_METHODS.stringToInt.put("aka", 5);
	}
	
	/**
	 * Used by readFrom to load the platform LinkAddress, RouteInfo and ProxyProperties classes by
	 * name.
	 */
	private Class classForName(final String className) throws ReflectionException {
		try {
			return Class.forName(className);
		} catch (final ClassNotFoundException e1) {
			throw new ReflectionException(e1);
		}
	}
	/**
	 * The constructor is looked up by the exact parameter classes given, for example
	 * {InetAddress.class, int.class}; primitive arguments arrive boxed through the varargs and are
	 * unboxed by newInstance.
	 */
	private Object constructReflective(final Class klass, final Class[] constructorArgClasses, final Object... constructorArgs) throws ReflectionException {
		try {
			return klass.getConstructor(constructorArgClasses).newInstance(constructorArgs);
		} catch (final NoSuchMethodException e) {
			throw new ReflectionException(e);
		} catch (final InvocationTargetException e) {
			throw new ReflectionException(e);
		} catch (final InstantiationException e) {
			throw new ReflectionException(e);
		} catch (final IllegalAccessException e) {
			throw new ReflectionException(e);
		}
	}
	/**
	 * getMethod finds public methods only, including inherited ones; an exception thrown by the
	 * called method arrives as InvocationTargetException and is wrapped like the lookup failures.
	 */
	private static Object invokeNoArg(final Object object, final String method) throws ReflectionException {		
		try {
			final Method m = object.getClass().getMethod(method);
			return m.invoke(object);
		} catch (final IllegalAccessException e) {
			throw new ReflectionException(e);
		} catch (final InvocationTargetException e) {
			throw new ReflectionException(e);
		} catch (final NoSuchMethodException e) {
			throw new ReflectionException(e);
		}
	}
	/**
	 * The parameter class must match the declared parameter type exactly for getMethod to find it;
	 * any return value of the called method is discarded.
	 */
	private void invokeWithArg(final Object object, final String method, final Class clazz, final Object param) throws ReflectionException {		
		try {
			final Method m = object.getClass().getMethod(method, clazz);
			m.invoke(object, param);
		} catch (final IllegalAccessException e) {
			throw new ReflectionException(e);
		} catch (final InvocationTargetException e) {
			throw new ReflectionException(e);
		} catch (final NoSuchMethodException e) {
			throw new ReflectionException(e);
		}
	}
	
	/*
	 * Helper functions for the representation of "bit sets" or "keyword lists" in Wi-Fi
	 * configs as strings.
	 */
	private String bitSetToKeywords(final BitSet set, final Utils.BidiMap keywords) {
		// Joins the keyword of each set bit, lowest first, with single spaces; for KEY_MGMT with
		// bits 1 and 2 set the result is "wpa_psk wpa_eap", and an empty set gives "".
		final StringBuilder sb = new StringBuilder();
		int lastBit = -1;
		// nextSetBit(lastBit + 1) starts at bit 0 because lastBit begins at -1, and returns -1
		// when no higher bit is set, which ends the loop.
		while ((lastBit = set.nextSetBit(lastBit + 1)) != -1) {
			if (sb.length() != 0)
				sb.append(" ");
			final String keyword = (String) keywords.intToString.get(lastBit);
			// A bit with no keyword is written as its decimal number, so bit 5 of KEY_MGMT becomes
			// "5" and is read back by keywordsToBitSet through parseInt.
			sb.append(keyword != null ? keyword : Integer.toString(lastBit));
		}
		return sb.toString();
	}
	private static void keywordsToBitSet(final BitSet set, final String encoded, final Utils.BidiMap keywords) {
		// Clearing first means the result holds only the bits named in the string, whatever the
		// set held before.
		set.clear();
		// Splitting on single spaces yields empty tokens for doubled spaces or an empty string,
		// and those are skipped; "wpa_psk 7" with KEY_MGMT sets bits 1 and 7, while a token that
		// is neither a keyword nor a number makes parseInt throw NumberFormatException.
		for (final String str : encoded.split(" ")) {
			if (str.length() == 0)
				continue;
			final Integer i = (Integer) keywords.stringToInt.get(str);
			final int bit = (i != null) ? i : Integer.parseInt(str);
			set.set(bit);
		}
	}
	
	/*
	 * Enterprise field names, used where the configuration has no "enterpriseFields".
	 */
	private String[] getEnterpriseFieldNames() {
		// Both arrays hold nine names, and readFrom's oldest-SDK branch loops over exactly nine
		// entries, so the lengths must stay in step; each name is also the prefix of a matching
		// "VarName" field read by reflection.
		if (AppContext.sdkVersion < 4)
			return new String[] {
					"eap",
					"phase1",
					"phase2",
					"identity",
					"password",
					"client_cert",
					"ca_cert",
					"private_key",
					"private_key_password"
			};
		else
			return new String[] {
					"eap",
					"phase2",
					"identity",
					"anonymousIdentity",
					"password",
					"clientCert",
					"caCert",
					"privateKey",
					"privateKeyPasswd"
			};
	}
	
	/*
	 * Wraps failures of the reflective calls, so that the code using reflection is clearly separated.
	 */
	static final class ReflectionException extends Exception {
		/**
		 * Lets each reflective block catch one exception type and report it together with the SDK
		 * version.
		 */
		public ReflectionException(final Throwable cause) {
			super(cause);
		}
	}
	/**
	 * getDeclaredField searches only the runtime class of the object itself, so a field declared
	 * in a superclass is not found and ends as ReflectionException.
	 */
	private static Object getField(final Object object, final String name) throws ReflectionException {
		try {
			final Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true); // just in case
			return field.get(object);
		} catch (final NoSuchFieldException e) {
			throw new ReflectionException(e);
		} catch (final IllegalAccessException e) {
			throw new ReflectionException(e);
		}
	}
	/**
	 * The new value is the enum constant of the field's own type with the given name, as readFrom
	 * uses with "DHCP", "STATIC" and "NONE".
	 */
	private static void setEnumField(final Object object, final String name, final String newValue) throws ReflectionException {
		try {
			final Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true); // just in case
			final Class enumClass = field.getType();
			final Object field2 = Enum.valueOf(enumClass, newValue); // java.lang.IllegalArgumentException if value isn't there
			field.set(object, field2);
		} catch (final NoSuchFieldException e) {
			throw new ReflectionException(e);
		} catch (final IllegalAccessException e) {
			throw new ReflectionException(e);
		}
	}
	
	/*
	 * Polls until the list of configured networks is available.
	 */
	private static List<WifiConfiguration> waitForConfiguredNetworks(final WifiManager manager) {
		// getConfiguredNetworks gives null until the list is available; there is no timeout, so
		// this polls every 50 ms until a list arrives.
		for (;;) {
			final List<WifiConfiguration> list = manager.getConfiguredNetworks();
			if (list != null)
				return list;
			ShellUtils.sleepMillis(50);
		}
	}
	
	/*
	 * Waits until Wi-Fi is turned off.
	 */
	private static void waitForWifiDisabled(final WifiManager manager) {
		// Polls every 25 ms with no timeout.
		while (manager.isWifiEnabled()) {
			ShellUtils.sleepMillis(25);
		}
	}
	/**
	 * Turns Wi-Fi on if it was off, disables every network whose status is not DISABLED, waits for
	 * disconnection, and re-reads the list. It marks the temporarily disabled entries as enabled
	 * in that list, re-enables them, and puts Wi-Fi back to its earlier state; the re-read list is
	 * what writeTo serializes.
	 */
	private static List<WifiConfiguration> prepareConfiguredNetworks(final WifiManager manager) {
		final boolean wifiWasEnabled = manager.isWifiEnabled();
		if (!wifiWasEnabled) {
			manager.setWifiEnabled(true);
		}
		final List<WifiConfiguration> configs = waitForConfiguredNetworks(manager);
		final Set<Integer> idsToReEnable = new HashSet<Integer>();
		for (final WifiConfiguration config : configs) {
			// Networks that were already DISABLED are left alone and not recorded, so they are
			// neither re-enabled nor marked enabled later.
			if (config.status != WifiConfiguration.Status.DISABLED) {
				manager.disableNetwork(config.networkId);
				idsToReEnable.add(config.networkId);
			}
		}
		
		{
			/*
			 * Wait for disconnection from all Wi-Fi networks, for at most 1000 ms.
			 */
			final long endTimestamp = System.currentTimeMillis() + 1000;
			// A network id of -1 in the connection info means no network is connected, which ends
			// the wait.
			while (manager.getConnectionInfo().getNetworkId() != -1) {
				if (System.currentTimeMillis() > endTimestamp) {
					// Log a warning and continue.
					Log.w(TAG, "All Wi-Fi networks are disabled, but a network still remains active after 1000 ms => Proceeding anyway.");
					// After the deadline the loop breaks and the backup goes on with the network
					// possibly still connected.
					break;
				}
				ShellUtils.sleepMillis(50);
			}
		}
		
		// Mark the temporarily disabled networks as enabled in the list that gets backed up.
		final List<WifiConfiguration> postDisableConfigs = manager.getConfiguredNetworks();
		// Only the freshly read Java objects are changed here, so the backup records the
		// pre-disable state without touching the system configuration.
		for (final WifiConfiguration config : postDisableConfigs) {
			if (idsToReEnable.contains(config.networkId)) {
				config.status = WifiConfiguration.Status.ENABLED;
			}
		}
		
		for (final int networkId : idsToReEnable) {
			// Passing false leaves the other networks enabled rather than making this one the only
			// enabled network.
			manager.enableNetwork(networkId, false);
		}
		
		/*
		 * Restore the previous Wi-Fi state.
		 */
		if (!wifiWasEnabled) {
			manager.setWifiEnabled(false);
			waitForWifiDisabled(manager);
		} else if (AppEntry.isLollipopOrLater()) {

			// When Wi-Fi was on before and the SDK is Lollipop or later, Wi-Fi is turned off and
			// back on, waiting for each step, before the list is returned.
			manager.setWifiEnabled(false);
			waitForWifiDisabled(manager);
			
			manager.setWifiEnabled(true);
			waitForConfiguredNetworks(manager);
		}
		// Returns the list read after disconnection, with the status fix-up applied.
		return postDisableConfigs;
	}
	/**
	 * Ids are copied out before removal starts; a failed removal is only counted and logged, so
	 * restore goes on with whatever networks remain.
	 */
	private static void removeNetworks(final WifiManager manager, final List<WifiConfiguration> oldConfigs) {
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		for (final WifiConfiguration oldConfig : oldConfigs) {
			ids.add(oldConfig.networkId);
		}
		int successes = 0, failures = 0;
		for (final int id : ids) {
			if (manager.removeNetwork(id)) {
				++successes;
			} else {
				++failures;
			}
		}
		Log.i(TAG, "Deleted Wi-Fi networks => succeeded: " + successes + " failed: " + failures);
	}
	/**
	 * Holds the proxy attributes of one restored network until its end tag, where they become a
	 * ProxyProperties object by reflection.
	 */
	private static final class ProxyInfo {
		public String host;
		public int port;
		public String exclusionList;
	}
	/*
	 * A network being restored, together with its link settings.
	 */
	private static final class NetworkEntry {
		/**
		 * Not copied into wifiConfig; readFrom queues the id of an enabled network and enables it
		 * only after saveConfiguration succeeds.
		 */
		public boolean enabled;
		public final WifiConfiguration wifiConfig = new WifiConfiguration();
		/**
		 * Filled from wepKey text nodes and turned into the four-slot array of the configuration
		 * at the network end tag.
		 */
		public final ArrayList<String> wepKeys = new ArrayList<String>();
		public final ArrayList<LinkAddress> linkAddresses = new ArrayList<LinkAddress>();
		public final ArrayList<InetAddress> dnsServers = new ArrayList<InetAddress>();
		public final ArrayList<Route> routes = new ArrayList<Route>();
		/**
		 * Stays null when the backup has no proxy element, which makes readFrom set proxySettings
		 * to NONE.
		 */
		public ProxyInfo proxy = null;
	}
	
	/*
	 * Raw key/value pairs of one network block read from the Wi-Fi config file.
	 */
	static final class NetworkBlock {
		/**
		 * Keys and values are the raw strings from the config file; values keep any surrounding
		 * quotes.
		 */
		public HashMap values = new HashMap();
	}
	
	/*
	 * Secrets read from the Wi-Fi config file for one network.
	 */
	static final class Credentials {
		/**
		 * Holds either the single psk value or the WEP keys wep_key0, wep_key1 and so on, in index
		 * order.
		 */
		public ArrayList<String> psks = new ArrayList<String>();
		public String password = null;
		public String privateKeyPassword = null;
	}
	
	/*
	 * Identifies a network by its BSSID and SSID.
	 */
	static final class NetworkKey {
		/**
		 * Either part may be null, for example a BSSID absent from the config file.
		 */
		public final String bssid, ssid;
		public NetworkKey(final String bssid, final String ssid) {
			this.bssid = bssid;
			this.ssid = ssid;
		}
		@Override
		public final boolean equals(final Object object) {
			if (!(object instanceof NetworkKey))
				return false;
			final NetworkKey other = (NetworkKey)object;
			// Compares both parts null-safely, so two keys with null BSSID and the same SSID are
			// equal.
			final boolean a = this.bssid == null ? other.bssid == null : this.bssid.equals(other.bssid);
			final boolean b = this.ssid == null ? other.ssid == null : this.ssid.equals(other.ssid);
			return (a && b);
		}
		@Override
		public final int hashCode() {
			// Summing the part hashes, with 0 for null, keeps hashCode consistent with equals,
			// since equal keys have equal parts.
			return (bssid != null ? bssid.hashCode() : 0) + (ssid != null ? ssid.hashCode() : 0);
		}
		@Override
		public final String toString() {
			return getClass().getSimpleName() + "<\"" + bssid + "\", \"" + ssid + "\">";
		}
	}

	/**
	 * dest stays null for gateway-only routes; readFrom later treats such a route as one for all
	 * destinations.
	 */
	static final class Route {
		public LinkAddress dest;
		public InetAddress gateway;
	}
	static final class LinkAddress {
		public InetAddress address;
		public int prefixLength;
	}

	// Namespace of the backup XML
	private static final String XMLNS = "http://www.vendor.example/ns/wifi-networks";
	
	/**
	 * Turns one parsed block into Credentials stored under its BSSID and SSID. Lookups in writeTo
	 * succeed only when these strings equal WifiConfiguration's BSSID and SSID exactly, quotes
	 * included.
	 */
	private static void addParsedNetwork(final NetworkBlock networkBlock, final Map<NetworkKey, Credentials> credentials) {
		final String bssid = (String)networkBlock.values.get("bssid");
		final String ssid = (String)networkBlock.values.get("ssid");
		final NetworkKey key = new NetworkKey(bssid, ssid);

		final ArrayList<String> psks = new ArrayList<String>();
		String psk;
		psk = (String)networkBlock.values.get("psk");
		if (psk == null) {
			// Reads wep_key0, wep_key1 and so on until the first missing index; with wep_key0 and
			// wep_key1 present two keys are taken, while a lone wep_key1 gives none.
			for (int i = 0; ; ++i) {
				final String wepKey = (String) networkBlock.values.get("wep_key" + i);
				if (wepKey == null)
					break;
				psks.add(wepKey);
			}
		} else {
			psks.add(psk);
		}
		
		final String password_ = (String)networkBlock.values.get("password");
		final String password;
		if (password_ != null) {
			// One pair of surrounding double quotes is removed, so a value of "secret" in quotes
			// becomes secret; an unquoted value is kept as is.
			if (password_.startsWith("\"") && password_.endsWith("\"")) {
				password = password_.substring(1, password_.length() - 1);
			} else {
				password = password_;
			}
		} else {
			password = null;
		}
		
		// Kept exactly as read, with no quote stripping.
		final String privateKeyPassword = (String) networkBlock.values.get("private_key_passwd");

		final Credentials newCreds = new Credentials();
		newCreds.psks = psks;
		newCreds.password = password;
		newCreds.privateKeyPassword = privateKeyPassword;
		
		// A later block with the same BSSID and SSID replaces the credentials of an earlier one.
		credentials.put(key, newCreds);
	}

	/**
	 * Reads the secrets first, then prepares the live network list, then writes the XML; per
	 * network it picks PSK or WEP keys from the secrets, enterprise fields by SDK level, and link
	 * properties only from Honeycomb up to but not including Lollipop.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final void writeTo(final OutputStream outputStream, final Utils.Listener progressListener, final Context context) throws IOException {
		/*
		 * Read the credentials from the system's Wi-Fi config file.
		 */
		final Map<NetworkKey, Credentials> credentials = new FallbackKeyMap(this);
		{
			try {
				// Figure out which file to read.
				final FifoPipe pipe = new FifoPipe(context);
				// The root shell copies the config file into the FIFO while this thread reads from
				// the pipe's other end below.
				final String wifiConfPath = VirtualBackupItem.findWifiConfigPath();
				final ShellCommand cp = new ShellCommand(MainActivity.SU_PATH + " cat \"" + wifiConfPath + "\" > \"" + pipe.file.getAbsolutePath() + "\"");
				final InputStream wifiConfInputStream = pipe.openInputStream();

				NetworkBlock currentNetwork = null;
				// The file name decides the format: anything not ending in ".xml" is read as text
				// network blocks.
				if (!wifiConfPath.endsWith(".xml")) {
					final BufferedReader r2 = new BufferedReader(new InputStreamReader(wifiConfInputStream, "UTF-8"));
					for (;;) {
						final String line = r2.readLine();
						if (line == null) break;
						// The start and end markers must match exactly, without trimming; lines
						// outside a block are ignored.
						if (line.equals("network={")) {
							// Network start marker
							currentNetwork = new NetworkBlock();
						} else if (line.equals("}")) {
							// Network end marker
							if (currentNetwork != null) {
								addParsedNetwork(currentNetwork, credentials);
								currentNetwork = null;
							}
						} else {
							// Any line
							if (currentNetwork != null) {
								// Inner lines are trimmed and split at the first '=' only, so a
								// tab-indented psk="a=b" gives key psk and the quoted value "a=b";
								// a repeated key overwrites the earlier value.
								final String trimmed = line.trim();
								final int firstEqualsSign = trimmed.indexOf('=');
								if (firstEqualsSign != -1) {
									final String key = trimmed.substring(0, firstEqualsSign);
									final String value = trimmed.substring(firstEqualsSign + 1);
									currentNetwork.values.put(key, value);
								}
							}
						}
					}
					r2.close();
				} else {
					// XML config store file
					final XmlPullParser parser = Xml.newPullParser();
					try {
						parser.setInput(wifiConfInputStream, "UTF-8");

						String currentBlockName = null;

						int eventType;
						// Only Network elements and the string elements inside them matter; the
						// name attribute of a string element picks which following text is kept.
						while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
							switch (eventType) {
							case XmlPullParser.START_TAG:
								final String blockName = parser.getName();
								// Cleared on every start tag so text inside any non-string element
								// is never taken for the previous string's value.
								currentBlockName = null;
								if ("Network".equals(blockName)) {
									currentNetwork = new NetworkBlock();
								} else if (currentNetwork != null) {
									if ("string".equals(blockName)) {
										currentBlockName = parser.getAttributeValue(null, "name");
									}
								}
								break;
							case XmlPullParser.END_TAG:
								if (currentNetwork != null && "Network".equals(parser.getName())) {
									// Network end marker
									addParsedNetwork(currentNetwork, credentials);
									currentNetwork = null;
								}
								// Cleared on every end tag, so whitespace between elements is not
								// stored as a value.
								currentBlockName = null;
								break;
							case XmlPullParser.TEXT:
								if (currentBlockName == null) {
									break; // these can't be interesting
								} else if ("SSID".equals(currentBlockName)) {
									// Stored under the same lowercase keys as the text format, so
									// addParsedNetwork serves both formats.
									currentNetwork.values.put("ssid", parser.getText());
								} else if ("BSSID".equals(currentBlockName)) {
									currentNetwork.values.put("bssid", parser.getText());
								} else if ("PreSharedKey".equals(currentBlockName)) {
									currentNetwork.values.put("psk", parser.getText());
								}
								break;
							}
						}
					} catch (final XmlPullParserException e) {
						// A malformed store is only logged; the credentials parsed before the
						// error are kept and the backup goes on.
						Log.e(TAG, "Failed to read Wi-Fi config store file: \"" + wifiConfPath + "\"", e);
					}
					wifiConfInputStream.close();
				}
				// The shell is awaited only after the stream has been read through, then the FIFO
				// file is deleted.
				cp.delegate.waitForExit();
				pipe.file.delete();
				pipe.file = null;
			} catch (final InterruptedException e) {
				// An interrupted wait is reported to the caller as an IOException.
				throw new IOException("Got InterruptedException.");
			}
		}

		final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		final List<WifiConfiguration> configuredNetworks = prepareConfiguredNetworks(wifiManager);

		// Write out Wi-Fi networks
		final XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(outputStream, "UTF-8");
		serializer.startDocument("UTF-8", true);
		serializer.setPrefix("", XMLNS);
		serializer.startTag(XMLNS, "networks");
		// The count lets readFrom report the expected total before reading any network.
		serializer.attribute(null, "count", Integer.toString(configuredNetworks.size()));
		// Reports the total once, then onDone once per network as each is written.
		progressListener.onProgress(configuredNetworks.size());
		for (final WifiConfiguration config : configuredNetworks) {
			progressListener.onDone();
			serializer.startTag(XMLNS, "network");
			// Uses the status from the prepared list, where networks disabled only for the backup
			// show as enabled.
			serializer.attribute(null, "enabled", Boolean.toString(config.status != WifiConfiguration.Status.DISABLED));
			if (config.SSID != null)
				serializer.attribute(null, "ssid", config.SSID);
			serializer.attribute(null, "hiddenSSID", Boolean.toString(config.hiddenSSID));
			if (config.BSSID != null)
				serializer.attribute(null, "bssid", config.BSSID);
			serializer.attribute(null, "authAlgs", bitSetToKeywords(config.allowedAuthAlgorithms, AUTH_ALGS));
			serializer.attribute(null, "groupCiphers", bitSetToKeywords(config.allowedGroupCiphers, GROUP_CIPHERS));
			serializer.attribute(null, "keyMgmt", bitSetToKeywords(config.allowedKeyManagement, KEY_MGMT));
			serializer.attribute(null, "pairwiseCiphers", bitSetToKeywords(config.allowedPairwiseCiphers, PAIRWISE_CIPHERS));
			serializer.attribute(null, "protocols", bitSetToKeywords(config.allowedProtocols, PROTOCOLS));
			serializer.attribute(null, "priority", Integer.toString(config.priority));
			final Credentials credentials2 = credentials.get(new NetworkKey(config.BSSID, config.SSID));
			// A network absent from the config file gets empty Credentials, so it gets no psKey,
			// no WEP keys and no password attributes.
			final Credentials credentials3 = credentials2 != null ? credentials2 : new Credentials();
			// When the configuration reports a pre-shared key, the secret comes from the file and
			// is written only if exactly one value was found for this network.
			if (config.preSharedKey != null) {
				final String psk;
				psk = credentials3.psks.size() == 1 ? credentials3.psks.get(0) : null;
				if (psk != null) {
					serializer.attribute(null, "psKey", psk);
				}
			} else {
				// WEP keys are written only when the count of non-null key slots equals the number
				// of keys from the file; with two slots and two file keys both are written with
				// wepTxKeyIdx, otherwise neither is.
				int numWepKeys = 0;
				for (final String wepKey : config.wepKeys) {
					if (wepKey != null) {
						++numWepKeys;
					}
				}
				if (numWepKeys != 0 && credentials3.psks.size() == numWepKeys) {
					serializer.attribute(null, "wepTxKeyIdx", Integer.toString(config.wepTxKeyIndex));
					serializer.startTag(XMLNS, "wepKeys");
					for (final String wepKey : credentials3.psks) {
						serializer.startTag(XMLNS, "wepKey");
						serializer.text(wepKey);
						serializer.endTag(XMLNS, "wepKey");
					}
					serializer.endTag(XMLNS, "wepKeys");
				}
			}
			try {
				/*
				 * Write out the enterprise fields.
				 */
				final Object[] enterpriseFields;
				// On API 18 and later only eap and identity are exported; an EAP method of -1
				// gives an empty list, so no enterprise element is written.
				if (AppEntry.isApiAtLeast(18)) {
					enterpriseFields = WifiEnterpriseAccess.WifiConfiguration_getEnterprise_EapMethod(config) != -1 ?
							new Object[] { "eap", "identity" } :
							new Object[] { };
				} else if (AppEntry.isEclairOrLater()) {
					// Between Eclair and API 18 the configuration holds field objects that expose
					// varName() and value(), called by reflection below.
					enterpriseFields = (Object[])getField(config, "enterpriseFields");
				} else {
					// Before Eclair the fixed name list is used and each field is read directly
					// with its VarName companion.
					enterpriseFields = getEnterpriseFieldNames();
				}
				boolean hasAtLeastOneEnterpriseField = false;
				for (final Object enterpriseField : enterpriseFields) {
					final String varName, value;
					if (AppEntry.isApiAtLeast(18)) {
						varName = (String)enterpriseField;
						if (varName.equals("eap")) {
							final int eapMethod = WifiEnterpriseAccess.WifiConfiguration_getEnterprise_EapMethod(config);
							// Maps the method number to its keyword, so 2 becomes "ttls", and an
							// unknown number such as 7 is written as "7".
							final String value2 = (String) EAP_METHODS.intToString.get(eapMethod);
							value = value2 != null ? value2 : Integer.toString(eapMethod);
						} else if (varName.equals("identity")) {
							value = WifiEnterpriseAccess.WifiConfiguration_getEnterprise_Identity(config);
						} else {
							value = null;
						}
					} else if (AppEntry.isEclairOrLater()) {
						varName = (String)invokeNoArg(enterpriseField, "varName");
						value = (String)invokeNoArg(enterpriseField, "value");
					}else {
						// The VarName field supplies the attribute name and the field with the
						// plain name supplies the value.
						varName = (String)getField(config, enterpriseField + "VarName");
						value = (String)getField(config, (String)enterpriseField);
					}
					
					final String value2;
					// Password and private-key password values come from the config file's
					// credentials, not the configuration; when none was found the attribute is
					// left out.
					if (varName.equals("password")) {
						value2 = credentials3.password;
					} else if (varName.equals("private_key_passwd")) {
						value2 = credentials3.privateKeyPassword;
					} else {
						value2 = value;
					}
					if (value2 != null) {
						// The enterprise element is opened only at the first non-null value, so no
						// empty element is written.
						if (!hasAtLeastOneEnterpriseField) {
							serializer.startTag(XMLNS, "enterprise");
							hasAtLeastOneEnterpriseField = true;
						}
						serializer.attribute(null, varName, value2);
					}
				}
				if (hasAtLeastOneEnterpriseField) {
					serializer.endTag(XMLNS, "enterprise");
				}
			} catch (final ReflectionException e) {
				// Reflection failures abort the backup with the SDK version in the message.
				throw new RuntimeException("Reflection exception during backup (enterprise fields) on SDK version " + AppContext.sdkVersion, e);
			}
			
			// Link properties are read by reflection only from Honeycomb up to but not including
			// Lollipop; other versions back up no static IP, DNS, route or proxy data.
			if (AppEntry.isHoneycombOrLater() && !AppEntry.isLollipopOrLater()) {
				try {
					final Object linkProperties = getField(config, "linkProperties");
					{	// linkAddrs
						// Each address is written as its text with the prefix length in
						// nwPrefixLen; an empty collection writes no linkAddrs element.
						final Collection/*<LinkAddress>*/ linkAddresses = (Collection/*<LinkAddress>*/)invokeNoArg(linkProperties, "getLinkAddresses");
						if (!linkAddresses.isEmpty()) {
							serializer.startTag(XMLNS, "linkAddrs");
							for (final Object linkAddress : linkAddresses) {
								final InetAddress address = (InetAddress)invokeNoArg(linkAddress, "getAddress");
								final String addressStr = address.getHostAddress();
								final int prefixLength = (Integer)invokeNoArg(linkAddress, "getNetworkPrefixLength");
								final String prefixLengthStr = Integer.toString(prefixLength);
								serializer.startTag(XMLNS, "linkAddr");
								serializer.attribute(null, "nwPrefixLen", prefixLengthStr);
								serializer.text(addressStr);
								serializer.endTag(XMLNS, "linkAddr");
							}
							serializer.endTag(XMLNS, "linkAddrs");
						}
					}
					
					{	// dnses
						// DNS servers are written in collection order as plain address text.
						final Collection/*<InetAddress>*/ dnses = (Collection/*<InetAddress>*/)invokeNoArg(linkProperties, "getDnses");
						if (!dnses.isEmpty()) {
							serializer.startTag(XMLNS, "dnsServers");
							for (final InetAddress dns : (Collection<InetAddress>)dnses) {
								final String addressStr = dns.getHostAddress();
								serializer.startTag(XMLNS, "dnsServer");
								serializer.text(addressStr);
								serializer.endTag(XMLNS, "dnsServer");
							}
							serializer.endTag(XMLNS, "dnsServers");
						}
					}
					
					{
						// From Ice Cream Sandwich on, each route is written with its gateway and a
						// dest child holding the destination address and prefix length.
						if (AppContext.sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							//routes
							final Collection/*<RouteInfo>*/ routes = (Collection/*<RouteInfo>*/)invokeNoArg(linkProperties, "getRoutes");
							if (!routes.isEmpty()) {
								serializer.startTag(XMLNS, "routes");
								for (final /*RouteInfo*/ Object route : routes) {
									final /*IpPrefix*/ Object dest = invokeNoArg(route, "getDestination");
									final InetAddress gateway = (InetAddress)invokeNoArg(route, "getGateway");
									final String gatewayStr = gateway.getHostAddress();
									serializer.startTag(XMLNS, "route");
									serializer.attribute(null, "gateway", gatewayStr);
									final int prefixLength = (Integer)invokeNoArg(dest, "getNetworkPrefixLength");
									final String prefixLengthStr = Integer.toString(prefixLength);
									final InetAddress address = (InetAddress)invokeNoArg(dest, "getAddress");
									serializer.startTag(XMLNS, "dest");
									serializer.attribute(null, "nwPrefixLen", prefixLengthStr);
									serializer.text(address.getHostAddress());
									serializer.endTag(XMLNS, "dest");
									serializer.endTag(XMLNS, "route");
								}
								serializer.endTag(XMLNS, "routes");
							}
						} else {
							// Only gateways are available here.
							final Collection/*<InetAddress>*/ gateways = (Collection/*<InetAddress>*/)getField(linkProperties, "mGateways");
							if (!gateways.isEmpty()) {
								serializer.startTag(XMLNS, "routes");
								for (final Object gateway : gateways) {
									serializer.startTag(XMLNS, "route");
									serializer.attribute(null, "gateway", ((InetAddress)gateway).getHostAddress());
									serializer.endTag(XMLNS, "route");
								}
								serializer.endTag(XMLNS, "routes");
							}
						}
					}
					
					{	// proxy
						// Proxy settings are read only on API 12 and later.
						if (AppEntry.isApiAtLeast(12)) {
							final Object proxy = invokeNoArg(linkProperties, "getHttpProxy");
							if (proxy != null) {
								final String host = (String)invokeNoArg(proxy, "getHost");
								// Skip proxies without a host.
								if (host != null) {
									// The port is unboxed from the reflective call's Integer
									// result.
									final int port = (Integer)invokeNoArg(proxy, "getPort");
									final String portStr = Integer.toString(port);
									final String exclusionList = (String)invokeNoArg(proxy, "getExclusionList");
									serializer.startTag(XMLNS, "proxy");
									serializer.attribute(null, "host", host);
									serializer.attribute(null, "port", portStr);
									serializer.attribute(null, "exclList", exclusionList);
									serializer.endTag(XMLNS, "proxy");
								}
							}
						}
					}
				} catch (final ReflectionException e) {
					throw new RuntimeException("Reflection exception during backup (link properties) on SDK version " + AppContext.sdkVersion, e);
				}
			}
			
			serializer.endTag(XMLNS, "network");
		}
		serializer.endTag(XMLNS, "networks");
		serializer.endDocument();
	}

	/**
	 * Restores networks in the order they appear: the networks start tag clears existing networks,
	 * each network end tag adds one network, and the networks end tag saves and enables. Partial
	 * objects such as networkEntry, linkAddress and route live in locals between a start tag and
	 * its end tag.
	 */
	@Override
	public final void readFrom(final InputStream inputStream, final Utils.Listener progressListener, final Context context) throws IOException, XmlPullParserException {
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, "UTF-8");
		final Utils.PathStack path = new Utils.PathStack();

		// Element paths compared against the path stack; the branches below are tested in a fixed
		// order, so the first matching path decides.
		final String[] path_networks = new String[] { "networks" };
		final String[] path_networks_network = new String[] { "networks", "network" };
		final String[] path_networks_network_wepKeys_wepKey = new String[] { "networks", "network", "wepKeys", "wepKey" };
		final String[] path_networks_network_linkAddrs_linkAddr = new String[] { "networks", "network", "linkAddrs", "linkAddr" };
		final String[] path_networks_network_dnsServers_dnsServer = new String[] { "networks", "network", "dnsServers", "dnsServer" };
		final String[] path_networks_network_routes_route = new String[] { "networks", "network", "routes", "route" };
		final String[] path_networks_network_routes_route_dest = new String[] { "networks", "network", "routes", "route", "dest" };
		final String[] path_networks_network_proxy = new String[] { "networks", "network", "proxy" };
		final String[] path_networks_network_enterprise = new String[] { "networks", "network", "enterprise" };
		
		final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// Stays null until the networks element starts; the networks end tag relies on it being
		// set.
		Boolean wifiWasEnabled = null;
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		NetworkEntry networkEntry = null;
		LinkAddress linkAddress = null;
		Route route = null;
		// Set when a networks element starts, even if it holds no network; checked after parsing.
		boolean hadAtLeastOneNetwork = false;
		for (;;) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT)
				break;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				path.push(parser.getName());
				// Existing networks are deleted before any backed-up network is added, so a
				// restore replaces the whole list rather than merging.
				if (path.startsWith(path_networks)) {
					hadAtLeastOneNetwork = true;
					wifiWasEnabled = wifiManager.isWifiEnabled();
					if (!wifiWasEnabled)
						wifiManager.setWifiEnabled(true);
					final List<WifiConfiguration> oldConfigs = waitForConfiguredNetworks(wifiManager);
					removeNetworks(wifiManager, oldConfigs);
					final String countStr = parser.getAttributeValue(null, "count");
					// -1 is reported as the total when the count attribute is missing.
					progressListener.onProgress(countStr != null ? Integer.parseInt(countStr) : -1);
				} else if (path.startsWith(path_networks_network)) {
					progressListener.onDone();
					networkEntry = new NetworkEntry();
					// parseBoolean gives false for a missing attribute, so such a network is added
					// but not enabled.
					networkEntry.enabled = Boolean.parseBoolean(parser.getAttributeValue(null, "enabled"));
					networkEntry.wifiConfig.SSID = parser.getAttributeValue(null, "ssid");
					networkEntry.wifiConfig.hiddenSSID = Boolean.parseBoolean(parser.getAttributeValue(null, "hiddenSSID"));
					networkEntry.wifiConfig.BSSID = parser.getAttributeValue(null, "bssid");
					keywordsToBitSet(networkEntry.wifiConfig.allowedAuthAlgorithms, parser.getAttributeValue(null, "authAlgs"), AUTH_ALGS);
					keywordsToBitSet(networkEntry.wifiConfig.allowedGroupCiphers, parser.getAttributeValue(null, "groupCiphers"), GROUP_CIPHERS);
					keywordsToBitSet(networkEntry.wifiConfig.allowedKeyManagement, parser.getAttributeValue(null, "keyMgmt"), KEY_MGMT);
					keywordsToBitSet(networkEntry.wifiConfig.allowedPairwiseCiphers, parser.getAttributeValue(null, "pairwiseCiphers"), PAIRWISE_CIPHERS);
					keywordsToBitSet(networkEntry.wifiConfig.allowedProtocols, parser.getAttributeValue(null, "protocols"), PROTOCOLS);
					// The priority attribute must be present and numeric, as writeTo writes it for
					// each network; otherwise parseInt throws NumberFormatException.
					networkEntry.wifiConfig.priority = Integer.parseInt(parser.getAttributeValue(null, "priority"));
					// Null when the backup had no psKey, for example a WEP or open network.
					networkEntry.wifiConfig.preSharedKey = parser.getAttributeValue(null, "psKey");
					final String wepTxKeyIndex = parser.getAttributeValue(null, "wepTxKeyIdx");
					if (wepTxKeyIndex != null)
						networkEntry.wifiConfig.wepTxKeyIndex = Integer.parseInt(wepTxKeyIndex);
				} else if (path.startsWith(path_networks_network_linkAddrs_linkAddr)) {
					linkAddress = new LinkAddress();
					// The prefix length comes from the start tag; the address arrives later as
					// text and is filled in by the TEXT branch.
					linkAddress.prefixLength = Integer.parseInt(parser.getAttributeValue(null, "nwPrefixLen"));
				} else if (path.startsWith(path_networks_network_routes_route)) {
					route = new Route();
					// A route's gateway is parsed from its start tag; its dest child, if any,
					// fills route.dest later.
					route.gateway = InetAddress.getByName(parser.getAttributeValue(null, "gateway"));
				} else if (path.startsWith(path_networks_network_routes_route_dest)) {
					// Needs the enclosing route object created by the route start tag just before.
					route.dest = new LinkAddress();
					route.dest.prefixLength = Integer.parseInt(parser.getAttributeValue(null, "nwPrefixLen"));
				} else if (path.startsWith(path_networks_network_proxy)) {
					// Replaces any earlier proxy element for the same network.
					networkEntry.proxy = new ProxyInfo();
					networkEntry.proxy.host = parser.getAttributeValue(null, "host");
					networkEntry.proxy.port = Integer.parseInt(parser.getAttributeValue(null, "port"));
					networkEntry.proxy.exclusionList = parser.getAttributeValue(null, "exclList");
				} else if (path.startsWith(path_networks_network_enterprise)) {
					try {
						// On API 18 and later the eap keyword or number is mapped back, so "ttls"
						// gives 2 and "7" gives 7; identity is set only when eap is present.
						if (AppEntry.isApiAtLeast(18)) {
							final String tmp = parser.getAttributeValue(null, "eap");
							@SuppressWarnings("unchecked")
							final Integer eapMethodInt = tmp != null ?
									(((Integer) EAP_METHODS.stringToInt.get(tmp)) != null ? ((Integer) EAP_METHODS.stringToInt.get(tmp)) : Integer.parseInt(tmp)) :
									null;
							if (eapMethodInt != null) {
								WifiEnterpriseAccess.WifiConfiguration_setEnterprise_EapMethod(networkEntry.wifiConfig, eapMethodInt); // 18
								final String tmp2 = parser.getAttributeValue(null, "identity");
								if (tmp2 != null) {
									WifiEnterpriseAccess.WifiConfiguration_setEnterprise_Identity(networkEntry.wifiConfig, tmp2); // 18
								}
							}
						} else if (AppEntry.isEclairOrLater()) {
							// Between Eclair and API 18 each field object's varName names the
							// attribute to read, and a missing attribute passes null to setValue.
							final Object[] enterpriseFields = (Object[])getField(networkEntry.wifiConfig, "enterpriseFields");
							for (final Object field : enterpriseFields) {
								invokeWithArg(field, "setValue", String.class, parser.getAttributeValue(null, (String)invokeNoArg(field, "varName")));
							}
						} else {
							// Older versions: set the fields directly.
							final String[] enterpriseFieldNames = getEnterpriseFieldNames();
							// The bound of nine matches the length of both name arrays from
							// getEnterpriseFieldNames.
							for (int i = 0; i < 9; ++i) {
								final String fieldName = enterpriseFieldNames[i];
								// The attribute name is taken from the configuration's VarName
								// field for this entry, as in the backup.
								final String value = parser.getAttributeValue(null, (String)getField(networkEntry.wifiConfig, fieldName + "VarName"));
								try {
									final Field field = networkEntry.wifiConfig.getClass().getDeclaredField(fieldName);
									field.setAccessible(true); // just in case
									field.set(networkEntry.wifiConfig, value);
								} catch (final NoSuchFieldException e) {
									throw new ReflectionException(e);
								} catch (final IllegalAccessException e) {
									throw new ReflectionException(e);
								}
							}
						}
					} catch (final ReflectionException e) {
						throw new RuntimeException("Reflection exception during restore (enterprise fields) on SDK version " + AppContext.sdkVersion, e);
					}
				}
				break;
			case XmlPullParser.TEXT:
				// Text nodes are routed by the current element path; whitespace text elsewhere
				// falls through all branches and is dropped.
				if (path.startsWith(path_networks_network_wepKeys_wepKey)) {
					networkEntry.wepKeys.add(parser.getText());
				} else if (path.startsWith(path_networks_network_dnsServers_dnsServer)) {
					networkEntry.dnsServers.add(InetAddress.getByName(parser.getText()));
				} else if (path.startsWith(path_networks_network_linkAddrs_linkAddr)) {
					linkAddress.address = InetAddress.getByName(parser.getText());
				} else if (path.startsWith(path_networks_network_routes_route_dest)) {
					route.dest.address = InetAddress.getByName(parser.getText());
				}
				break;
			case XmlPullParser.END_TAG:
				// When networks closes, the queued networks are enabled only if saveConfiguration
				// reports success; on failure it is logged and none are enabled.
				if (path.startsWith(path_networks)) {
					if (wifiManager.saveConfiguration()) {
						for (final int id : ids) {
							wifiManager.enableNetwork(id, false);
						}
					} else {
						Log.e(TAG, "Failed to save the Wi-Fi configuration.");
					}
					// Wi-Fi is turned back off and awaited only if it was off before the restore
					// began.
					if (wifiWasEnabled != null) {
						if (!wifiWasEnabled.booleanValue()) {
							wifiManager.setWifiEnabled(false);
							waitForWifiDisabled(wifiManager);
						}
					} else {
						throw new RuntimeException(); // we can't get here
					}
				} else if (path.startsWith(path_networks_network)) {
					// The backup's keys fill the first slots of a four-slot array in order; two
					// keys give slots 0 and 1, and the others stay null.
					if (!networkEntry.wepKeys.isEmpty()) {
						final String[] wepKeys = new String[4];
						for (int i = 0; i < networkEntry.wepKeys.size(); ++i) {
							wepKeys[i] = networkEntry.wepKeys.get(i);
						}
						networkEntry.wifiConfig.wepKeys = wepKeys;
					}
					
					// Link properties are written by reflection only from Honeycomb up to but not
					// including Lollipop, matching what writeTo backs up.
					if (AppEntry.isHoneycombOrLater() && !AppEntry.isLollipopOrLater()) {
						try {
							final Object linkProperties = getField(networkEntry.wifiConfig, "linkProperties");
							// Any link address makes the assignment STATIC; with none it is DHCP.
							setEnumField(networkEntry.wifiConfig, "ipAssignment", networkEntry.linkAddresses.isEmpty() ? "DHCP" : "STATIC");
							final Class linkAddressClass = classForName("android.net.LinkAddress");
							for (final LinkAddress it : networkEntry.linkAddresses) {
								// Builds a platform LinkAddress from the saved address and prefix
								// length before adding it to the link properties.
								final Object it2 = constructReflective(linkAddressClass, new Class[] { InetAddress.class, int.class }, it.address, it.prefixLength);
								invokeWithArg(linkProperties, "addLinkAddress", linkAddressClass, it2);
							}
							for (final InetAddress dnsServer : networkEntry.dnsServers) {
								invokeWithArg(linkProperties, "addDns", InetAddress.class, dnsServer);
							}
							// From Ice Cream Sandwich on, each route becomes a RouteInfo built
							// from a destination LinkAddress and the gateway.
							if (AppContext.sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								// routes
								final Class routeInfoClass = classForName("android.net.RouteInfo");
								for (final Route route_ : networkEntry.routes) {
									// A route without a destination becomes a default route (0.0.0.0/0).
									if (route_.dest == null) {
										route_.dest = new LinkAddress();
										route_.dest.prefixLength = 0;
										route_.dest.address = InetAddress.getByName("0.0.0.0");
									}
									final Object dest = constructReflective(linkAddressClass, new Class[] { InetAddress.class, int.class }, route_.dest.address, route_.dest.prefixLength);
									// The RouteInfo constructor is looked up with (LinkAddress,
									// InetAddress) parameter classes.
									final Object route2 = constructReflective(routeInfoClass, new Class[] { linkAddressClass, InetAddress.class }, dest, route_.gateway);
									invokeWithArg(linkProperties, "addRoute", routeInfoClass, route2);
								}
							} else {
								// Before Ice Cream Sandwich routes go straight into the private
								// gateway collection of the link properties.
								final Collection/*<InetAddress>*/ gateways = (Collection/*<InetAddress>*/)getField(linkProperties, "mGateways");
								for (final Route route_ : networkEntry.routes) {
									/*
									 * Only routes that handle all destinations (0.0.0.0/0 or no destination)
									 * can be kept, as plain gateways.
									 */
									if (route_.dest == null || (route_.dest.prefixLength == 0 && route_.dest.address.isAnyLocalAddress())) {
										// A route with no dest, or with prefix length 0 and the
										// any-local address, is kept as a plain gateway.
										gateways.add(route_.gateway);
									} else {
										Log.w(TAG, "Not restoring this route because Honeycomb only supports gateways, and this route doesn't handle all destinations.");
									}
								}
							}
							{
								if (AppEntry.isApiAtLeast(12)) {
									// proxySettings is STATIC when the backup had a proxy element,
									// otherwise NONE, and a ProxyProperties object is set only in
									// the STATIC case.
									setEnumField(networkEntry.wifiConfig, "proxySettings", networkEntry.proxy != null ? "STATIC" : "NONE");
									final Class proxyPropertiesClass = classForName("android.net.ProxyProperties");
									if (networkEntry.proxy != null) {
										// ProxyProperties is built from host, port and exclusion
										// list, matching a (String, int, String) constructor.
										final Object proxyInfo = constructReflective(proxyPropertiesClass, new Class[] { String.class, int.class, String.class }, networkEntry.proxy.host, networkEntry.proxy.port, networkEntry.proxy.exclusionList);
										invokeWithArg(linkProperties, "setHttpProxy", proxyPropertiesClass, proxyInfo);
									}
								}
							}
						} catch (final ReflectionException e) {
							throw new RuntimeException("Reflection exception during restore (link properties) on SDK version " + AppContext.sdkVersion, e);
						}
					}
					
					// Add network, to be enabled afterwards.
					final int id = wifiManager.addNetwork(networkEntry.wifiConfig);
					// addNetwork returns -1 on failure, which is only logged; an added network is
					// queued for enabling only if its backup marked it enabled.
					if (id != -1) {
						if (networkEntry.enabled)
							ids.add(id);
					} else {
						Log.w(TAG, "Failed to add Wi-Fi network.");
					}
					// Reset so each network element starts from a fresh NetworkEntry.
					networkEntry = null;
				} else if (path.startsWith(path_networks_network_linkAddrs_linkAddr)) {
					// The link address, with its prefix from the start tag and address from the
					// text, joins the current network.
					networkEntry.linkAddresses.add(linkAddress);
					linkAddress = null;
				} else if (path.startsWith(path_networks_network_routes_route)) {
					// The finished route, with or without a dest, joins the current network.
					networkEntry.routes.add(route);
					route = null;
				}
				// The element is popped only after the checks, so the path still ends with the
				// closing element while it is handled.
				path.pop();
				break;
			}
		}
		
		/*
		 * The file must contain a "networks" element.
		 */
		if (!hadAtLeastOneNetwork) {
			// Raised after the whole stream is parsed when no networks element was seen.
			throw new IOException("Not a XML file that contains Wi-Fi networks.");
		}
	}
}
