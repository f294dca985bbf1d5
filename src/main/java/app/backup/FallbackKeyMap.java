/*
 * A HashMap from WifiConfigBackup.NetworkKey to Credentials whose get falls back to a match by
 * SSID. An exact lookup is tried first. Only if that misses, and the key has an SSID but no BSSID,
 * does get scan the entries and return the first one whose key has an equal SSID.
 */
package app.backup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class FallbackKeyMap extends HashMap
{
    private WifiConfigBackup owner;

    FallbackKeyMap(WifiConfigBackup owner)
    {
        super();
        this.owner = owner;
    }

    // A key without a BSSID falls back to an entry with the same SSID.
    @Override
    public final Object get(Object key)
    {
        WifiConfigBackup.Credentials result = (WifiConfigBackup.Credentials)super.get(key);

        if (result == null && key instanceof WifiConfigBackup.NetworkKey && ((WifiConfigBackup.NetworkKey)key).bssid == null && ((WifiConfigBackup.NetworkKey)key).ssid != null)
        {
            Iterator iterator = this.entrySet().iterator();

            while (true)
            {
                if (iterator.hasNext())
                {
                    Map.Entry entry = (Map.Entry)iterator.next();

                    // The scan ignores the stored key's BSSID and stops at the first SSID match.
                    // HashMap iteration order is unspecified, so when several entries share an
                    // SSID, which one is returned is not fixed. Every stored key is cast to
                    // NetworkKey.
                    if (!((WifiConfigBackup.NetworkKey)key).ssid.equals(((WifiConfigBackup.NetworkKey)entry.getKey()).ssid))
                    {
                        continue;
                    }

                    result = (WifiConfigBackup.Credentials)entry.getValue();
                }

                break;
            }
        }

        return result;
    }
}
