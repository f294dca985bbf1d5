/*
 * Stores the market options from a backup descriptor for one package by passing the map and
 * preferences to MarketDatabase.insertRecord. installWithOdex builds the map with
 * getMarketOptions, so its keys lack the 'market.' prefix.
 */
package app.backup;

import android.content.SharedPreferences;

import java.util.Map;

final class MarketImportTask implements Runnable {
   private Map marketMap;
   private AppEntry pkgInfo;
   private SharedPreferences preferences;

   MarketImportTask(AppEntry appEntry, Map marketMap, SharedPreferences preferences) {
      this.pkgInfo = appEntry;
      this.marketMap = marketMap;
      this.preferences = preferences;
   }

   @Override
   public final void run() {
      String packageName = this.pkgInfo.packageName;
      MarketDatabase.insertRecord(packageName, this.marketMap, this.preferences);
   }
}
