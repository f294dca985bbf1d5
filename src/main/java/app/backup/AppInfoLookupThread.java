package app.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

/**
 * Looks up one package on the market on this background thread and reports every outcome to the
 * activity through runOnUiThread tasks.
 */
final class AppInfoLookupThread extends Thread
{
	final Activity activity;
	final AppEntry request;
	
	
	AppInfoLookupThread(final Activity activityNew, final AppEntry requestNew)
	{
		super();
		
		this.activity = activityNew;
		this.request = requestNew;
	}
	
	
	@Override
	public final void run()
	{
		// get the account name from your settings
		final String MyAccountName = PrefUtils.getAccountForAndroidMarket(PreferenceManager.getDefaultSharedPreferences(this.activity));
		// show the progress dialog
		final ProgressDialog[/* 1 */] dialog = new ProgressDialog[1];
		// The dialog lives in a one-element array so the UI-thread task can store the dialog it
		// creates and later tasks read it from the same slot.
		this.activity.runOnUiThread(new CreateProgressDialogTask(this, dialog));
		
		// Is the cache up to date?
		if (MyAccountName.equals(MarketCheckin.cachedData) == false)
		{
			// a new account is being used
			// update the cache
			this.activity.runOnUiThread(new ShowProgressMessageTask(this, dialog, MyAccountName));
			// Null means the account was not found or the token request failed; the cache is left
			// untouched, so the next run tries again.
			final String auth = AccountHelper.getAuthTokenForAccount(MyAccountName, this.activity);
			if (auth == null)
			{
				// error
				this.activity.runOnUiThread(new ShowErrorDialogTask(this, dialog, MyAccountName));
				return;
			}
			final TelephonyManager tmPhony = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
			final String client = tmPhony.getNetworkOperatorName();
			final String client2 = tmPhony.getSimOperatorName();
			final String client3 = tmPhony.getNetworkOperator();
			final String client4 = tmPhony.getSimOperator();
			// set up the market client
			final MarketApiClient db = new MarketApiClient();
			db.setLocale(Locale.getDefault());
			db.setOperator(client, client2, client3, client4);
			db.setAuthToken(auth);
			// The cache is written only after a token was obtained; cachedData is set last and
			// marks the account the cached client belongs to.
			MarketCheckin.cachedDb = db;
			MarketCheckin.cachedData = MyAccountName;
		}
		this.activity.runOnUiThread(new ShowLoadingMessageTask(this, dialog));
		// should we use the exact market checkin data?
		final boolean useExactData = PrefUtils.getUseExactMarketCheckinData(PreferenceManager.getDefaultSharedPreferences(this.activity));
		// Try to load the data
		if(useExactData == true && MarketCheckin.cachedKey == null)
		{
			// Checkin data is loaded once per process; after that cachedKey is reused until
			// something clears it.
			final MarketProto.AppsRequest data = MarketCheckin.loadCheckinData();
			if(data == null)
			{
				this.activity.runOnUiThread(new ShowErrorDetailsTask(this, dialog));
				return;
			}
			// Key holds the device and SDK string, value holds the android ID.
			MarketCheckin.cachedKey = new MarketCheckin.KeyValue(data.getContext().getDeviceAndSdkVersion(), data.getContext().getAndroidId());
		}
		// create the query using the package name
		final String query = "pname:" + this.request.packageName;
		final MarketProto.AppsRequestItem item = MarketProto.AppsRequestItem
			.newBuilder()
			.setQuery(query)
			.setStartIndex(0L)
			.setEntriesCount(1)
			.setWithExtendedInfo(true)
			.build();
		// get the device and SDK version in use
		final String oldDevice = useExactData
			? MarketCheckin.cachedKey.key
			: MarketCheckin.cachedDb.getContextBuilder().getDeviceAndSdkVersion();
		// store the android ID in use
		if(useExactData == true)
			MarketCheckin.cachedDb.getContextBuilder().setAndroidId(MarketCheckin.cachedKey.value);
		// un-pack the device ID
		final int sub = oldDevice.indexOf(":");
		final String androidId = oldDevice.substring(0, sub);
		// With exact data only the stored version is tried; otherwise the loop counts down from
		// AppContext.sdkVersion to 1, e.g. 23, 22, ... 1. oldDevice must contain ":" or substring
		// throws; "dev:23" gives "dev" and 23.
		int startVersion;
		// which version do we want to try?
		if(useExactData == true)
			startVersion = Integer.parseInt(oldDevice.substring(sub + 1));
		else
			startVersion = AppContext.sdkVersion;
		// check that version and all older versions, if necessary
		for(int mySdkVersion = startVersion; mySdkVersion >= (useExactData ? startVersion : 1); mySdkVersion--)
		{
			// attempt to check this version
			try
			{
				// set the version in use
				MarketCheckin.cachedDb.getContextBuilder().setDeviceAndSdkVersion(androidId + ":" + mySdkVersion);
				// attempt to query the market
				final MarketProto.AppsResponseData[] appsData = new MarketProto.AppsResponseData[1];
				// appsData[0] is read right after sendRequests, so the callback must have stored
				// the response by then.
				MarketCheckin.cachedDb.addRequest(item, new StoreResultCallback(this, appsData));
				MarketCheckin.cachedDb.sendRequests();
				// did we get any data?
				if(appsData[0] == null)
				{
					// A missing response is treated as a failure: the catch below ends the lookup
					// and no older version is tried.
					throw new RuntimeException();
				}
				else if(appsData[0].getAppCount() > 0)
				{
					// we got some data
					final MarketProto.AppsResponseApp app = appsData[0].getApp(0);
					// The first version that returns at least one app wins; an empty result falls
					// through to the next older version.
					this.activity.runOnUiThread(new RunOperationTask(this, app, dialog));
					return;
				}
			}
			catch (final Throwable e)
			{
				// Any failure, including the RuntimeException above, ends the whole lookup with an
				// error toast.
				Log.i(MarketCheckin.logTag, "Market query failed", e);
				this.activity.runOnUiThread(new ShowErrorToastTask(this, dialog));
				return;
			}
		}
		// found no data
		this.activity.runOnUiThread(new ShowDismissToastTask(this, dialog));
	}
}
