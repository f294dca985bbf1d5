package com.pridatia.TitaniumBackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatia.LicenseMaster.LicenseFile;
import com.pridatia.LicenseMaster.RSAKeyList;
import com.pridatia.TitaniumBackup.MyFilterDialog.FilterParameters;
import com.pridatia.TitaniumBackup.MyFilterDialog.id_label;
import com.pridatia.TitaniumBackup.alternatives.Alternatives;
import com.pridatia.TitaniumBackup.backupRestore.BackupArchives;
import com.pridatia.TitaniumBackup.backupRestore.BackupArchives.ArchiveEntry;
import com.pridatia.TitaniumBackup.backupRestore.BackupArchives.CODEC;
import com.pridatia.TitaniumBackup.backupRestore.HighLevel;
import com.pridatia.TitaniumBackup.backupRestore.LowLevel;
import com.pridatia.TitaniumBackup.backupRestore.LowLevel.Digest;
import com.pridatia.TitaniumBackup.backupRestore.MarketDoctor;
import com.pridatia.TitaniumBackup.data.ApkPathInfo;
import com.pridatia.TitaniumBackup.data.MyAppDisplayInfo;
import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.data.MyAppInfo.ListSorting;
import com.pridatia.TitaniumBackup.data.MyAppInfo_Virtual;
import com.pridatia.TitaniumBackup.dropbox.DropboxEngine;
import com.pridatia.TitaniumBackup.notification.NotifChannel;
import com.pridatia.TitaniumBackup.notification.NotifChannel_inApp;
import com.pridatia.TitaniumBackup.schedules.ScheduleEditorDialog;
import com.pridatia.TitaniumBackup.schedules.SchedulerActivity;
import com.pridatia.TitaniumBackup.schedules.SchedulerDB;
import com.pridatia.TitaniumBackup.schedules.SchedulerService;
import com.pridatia.TitaniumBackup.service.TaskRunnable;
import com.pridatia.TitaniumBackup.service.TestService;
import com.pridatia.TitaniumBackup.settings.BackupRestore;
import com.pridatia.TitaniumBackup.tools.MarketDB;
import com.pridatia.TitaniumBackup.tools.Misc;
import com.pridatia.TitaniumBackup.tools.MyArrayAdapter;
import com.pridatia.TitaniumBackup.tools.MyProgressDialog;
import com.pridatia.TitaniumBackup.tools.NormalInvoker;
import com.pridatia.TitaniumBackup.tools.Numbers;
import com.pridatia.TitaniumBackup.tools.PackageInstaller;
import com.pridatia.TitaniumBackup.tools.PackageTools;
import com.pridatia.TitaniumBackup.tools.RootInvoker;
import com.pridatia.TitaniumBackup.tools.SafeRunnable;
import com.pridatia.TitaniumBackup.tools.SafeThread;
import com.pridatia.TitaniumBackup.tools.SystemInfo;
import com.pridatia.TitaniumBackup.tools.Vibrate;
import com.pridatia.TitaniumBackup.tools.XProperties;
import com.pridatia.TitaniumBackup.view.ColoredRectView;
import com.pridatia.TitaniumBackup.view.LabelColorsView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;

public class MainActivity extends Activity
{
	public static final String PACKAGE_MANAGER = "sh /system/bin/pm";
	
	public static boolean HAS_SAMSUNG_DBDATA = false;
	public static boolean HAS_SAMSUNG_PREFSDATA = false;
	public static boolean HAS_SAMSUNG_PREFSDATA_JPU = false;
	
	public static boolean HAS_APPS_ORGANIZER = false;
	public static final String PACKAGE_APPS_ORGANIZER = "com.google.code.appsorganizer";
	
	public static boolean HAS_FOLDER_ORGANIZER = false;
	public static final String PACKAGE_FOLDER_ORGANIZER = "com.abcOrganizer";

	private static final String APP_LABEL_CACHE = "AppLabelCache";
	final private static int MENU_ABOUT = 0;
	final private static int MENU_PREFERENCES = 1;
	final private static int MENU_RELOAD = 2;
	final private static int MENU_BATCH = 3;
	final private static int MENU_LEGEND = 4;
	final private static int MENU_FILTER = 5;
	final private static int MENU_MARKET_DOCTOR = 6;
	final private static int MENU_SEND_DATA = 7;
	final private static int MENU_CHANGELOG = 8;
	final private static int MENU_REFRESH_APPS_LIST = 9;
	final private static int MENU_CREATE_UPDATE_ZIP = 10;
	final private static int MENU_CLEANUP_DALVIK_CACHE = 11;
	
	public static final int CMD_BATCH_LAUNCH = 1;
	public static final int CMD_BATCH_EXIT = 2;
	public static final int CMD_PREFERENCES_LAUNCH = 3;
	public static final int CMD_PREFERENCES_EXIT = 4;
	public static final int CMD_PREFERENCES_EXIT_AND_RELOAD_APP = 5;

	private static final String TAB_ID_WELCOME = "tab_test1";
	private static final String TAB_ID_BACKUP_RESTORE = "tab_backupRestore";
	private static final String TAB_ID_SCHEDULE = "tab_schedule";

	private static final String BUSYBOX_MD5 = "639920bedd2c2b84503c2769754c8fa5";
	private static final String BUSYBOX_URL_1 = "http://devsite.example/android/files/busybox-1.16.0";
	private static final String BUSYBOX_URL_2 = "http://mirror.example/android/files/busybox-1.16.0";
	private static final String PRODUCT_WEB_PAGE = "http://www.devsite.example/android/";
	private static final int SQLITE3_FILE_LENGTH = 983144;
	private static final String SUPPORT_NAME = "Support Community";
	private static final String SUPPORT_URL = "http://forum.support.example/titanium-backup-official-support/";
	private static final int MAX_FROYO_APPS_ON_SECURE_PARTITION = 123;

	private TabHost mTabHost;

	private ListView listView;
	private static ProgressDialog myProgressDialog;
	private ArrayList<FreeSpaceGauge> freeSpaceIndicators;
	
	private static Vector<MyAppInfo> listElems_all;
	final private static Vector<MyAppInfo> listElems;
	private static String currentFilterDescription = null;
	
	public static MyFilterDialog.FilterParameters currentFilterParams;
	public static Runnable currentFilterApplier;
	
	private static MainActivity theInstance;

	private WorkingState workingState = null;

	private static final class WorkingState
	{
		public int y;
		public int currentTab;
	}
	
	private PackageManager packageManager;

	private static final RSAKeyList all_m;
	private static final Set<String> excludedHashes;
	private static final int ciKeySizeBits = 2048;
	
	static
	{
		listElems = new Vector<MyAppInfo>();

		all_m = new RSAKeyList();

		all_m.addKey(
				"edaf9e1163b4",
				"316558156c1d84bb651de792c5a859e68a64a848f63284773f9eda78"
						+ "f2cba3918058f8d2c5ba56240bbba568a474b53d2c12567f1f890c11"
						+ "7d2315f8a9c18c7abff8fce628ed44c6d535496139c694d4ca76e0f1"
						+ "6f1918646bb471dfdda5a7b933e26973390c0644cb92af35a0609c37"
						+ "70bde23eb85f821007a4d4080ae08b23a63657f9745e5a5621ac5b0b"
						+ "e020c70b849b0129ed5d8ca53da1d59909af6b2005c87282fde40589"
						+ "48c9a01cd0d702d2472fbbaaca8f4f83a1f99141688333e7f80cb028"
						+ "ca2fd842f8b87609efff0d02d957ad1be1acae2501f82358f3c1e321d"
						+ "00c1d2d143ca8edd5f5d7d12d330557dc418f888c2d454e6eb1df743"
						+ "fdfa4dc3721");

		all_m.addKey("95116f196c3b", "2c668440cae57384bea119466e02f8ef3987"
				+ "d532e0b626c7190f60839ab951a4e07344e1ae57410951ddb203"
				+ "ac7c6f6356e7b2d5a41dc1566eb9c5efec259bd32c191061e407"
				+ "22da9b5fe358e5ffdd497ca66831cdf2cfc1ddf253fb62c49270"
				+ "9c4ff9cbc9d8242e6d862ed815fdd75cfa80d90a47ffdf25b685"
				+ "56e1f3e2f448f36838d46fe15b84083d3411c42ebad2081fee04"
				+ "22b54e975b9c8228521206230538f2118d9fd5094805ffa87269"
				+ "092f0920b27728ad10a603e118b423f3842fb6de19553b592b40"
				+ "63ae3a959864373fd047f149b61a89dbeec8498aacc7ea748393"
				+ "c08863efce48f15f493dce2be36c0f16ad0c083fff668d6c6df7"
				+ "e96beccbb4cb");

		all_m.addKey(
				"e21dea8ca1aa",
				"2674fdf7ee9de84fa22c1b5d7daa61e1ca907b5bf831d9cee6288f99"
				+ "e6be4ecdfdc64ff18fa1f23c34d63e14d0bf4b4fe1560d7294c7b16c"
				+ "707731976ad4fabee10e75856cc7c39393503e0afb1ffbca9ccc6220"
				+ "2034093f1e19e49e7dd73183fbc7c7a21488cf14a9f63180d0036d13"
				+ "783ec770adddc2064700e68017e577f2bf290f7f76cd84ba9ddefeb5"
				+ "d11962ffb19b15da34580bb719396e6ac9990fe758e5f2ec0d60a63b"
				+ "19a5ffe7584ba382c8e3210453c2ac1dd44189ed74358f5bd8b6f672"
				+ "e95fb5cb55db3da0c45ca469bcd82dd28033b1c5fa36fd781fefb721"
				+ "3cdad524351cfd7dee513c85bacc94975c4a30aa556b825c7efbd033"
				+ "e44508f59b4d");
		
		excludedHashes = new HashSet<String>();
		excludedHashes.add("684c8d438a0de4087b4c73c76eff5fb8fb4b3791");
		excludedHashes.add("cdda02328a62e87cc5c863fe4e0e49e4c8fc3380");
		excludedHashes.add("8b47349b811e7c7a87a355eb50143837175e6ca4");
		excludedHashes.add("b9fcf9adbf1b788081048afc9db99a713710290a");
		excludedHashes.add("e9c88b887220d5178df226a53b8b965bc847c1ae");
		excludedHashes.add("6036c83751d6d154efbef57c6388e0fa27d7e002");
		excludedHashes.add("00723cdf8c252cbf9d17f743694f0a0045f421f6");
		excludedHashes.add("5471e666cea5047af1daaac4dc8b69b38e98d656");
		excludedHashes.add("802df399351c4658e691078c3b9d0fd154b8cfcf");
		excludedHashes.add("07e1dfd8cf4e7500b2e06da64a78035c9f355e1c");
		excludedHashes.add("9b4c83875d87f85a6576fcc33a2fa4f09506cac9");
		excludedHashes.add("eca1bce25e048901f8aaed89aae86dfa4c50e0a2");
		excludedHashes.add("8a8bfcff6ffb3eaa0fa4bd6fd14ce0d566063385");
		excludedHashes.add("310fd799aade771b0af1f60e6bfcdbe54e0e20ba");
		excludedHashes.add("722d7737880df94766a4d523b41f147a964ee9c7");
		excludedHashes.add("6c415ab029c02ef409258c1bece835a38912471b");
		excludedHashes.add("584c2b0b95f470a3c5e49f4bd3f8bfd3bcea5b14");
		excludedHashes.add("67cff425d152cd0925374e949f8cb84094684eda");
		excludedHashes.add("9cf3714028d7cae18b63f9c73d91e11e76354df0");
	}

	public static boolean IS_PRO_VERSION = false;
	public static boolean IS_MODACO_VERSION = false;
	public static boolean IS_MARKET_PAID_VERSION = false;
	public static XProperties PRO_properties = null;

	private static final float TB_LICENSE_COST = 5.99f;
	private static final String DEVELOPER_NAME = "Alex Sample";
	private static final String DEVELOPER_CONTACT_EMAIL = "developer@devsite.example";
	private static final String MARKET_PUBLISHER_NAME = DEVELOPER_NAME;
	private static final String DEVELOPER_PAYPAL_EMAIL = "developer@devsite.example";
	
	public static boolean rootAccessAndBusyBoxOK = false;
	public static boolean isLzoSupported = false;
	public static String SQLITE_EXECUTABLE = null;
	public static String BUSYBOX_EXECUTABLE = null;

	@Override
	protected void onResume()
	{
		super.onResume();
		
		onResumeOrChangeTab();
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		WorkingState workingState = new WorkingState();
		if (getTabHost() != null)
			workingState.currentTab = getTabHost().getCurrentTab();
		if (listView != null)
			workingState.y = listView.getFirstVisiblePosition();

		return workingState;
	}

	private TabHost getTabHost()
	{
		return mTabHost;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final MainApplication mainApp = (MainApplication) getApplicationContext();

		workingState = (WorkingState) getLastNonConfigurationInstance();
		
		theInstance = this;
		this
				.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		boolean mustWaitForInit = mainApp.isInitDone() == false;
		if (mustWaitForInit == false) {
			onCreate_part2();
		} else {
			final CharSequence origTitle = getTitle();
			this.setTitle(getString(R.string.app_name) + " - "
					+ getString(R.string.requesting_root));

			setContentView(R.layout.requesting_root);

			final Handler mHandler = new Handler();
			new Thread() {
				@Override
				public void run() {
					mainApp.myInit_ifNeeded();

					mHandler.post(new SafeRunnable() {
						@Override
						public void safeRun() {
							MainActivity.this.setTitle(origTitle);

							onCreate_part2();
						}
					});
				}
			}.start();
		}
	}
	
	public static void extractAsset(String sourceFileName, File targetFile, Context context) throws IOException
	{
		AssetManager am = context.getAssets();

		BufferedInputStream in = new BufferedInputStream(am.open(sourceFileName));
		try {
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile));
			try {
				for (;;)
				{
					int c = in.read();
					if (c == -1)
						break;
					
					out.write(c);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static String md5OfFile(String path) throws IOException
	{
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				digest.update(buffer, 0, n);
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest())
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	public void onCreate_part2()
	{
		final MainActivity theActivity = this;
		
		packageManager = getPackageManager();
		
		setContentView(R.layout.tabs);
		
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		LayoutInflater vi = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View myView1;
		final TextView myText1;
		{
			myView1 = vi.inflate(R.layout.tab_indicator, null);
			myText1 = (TextView) myView1.findViewById(R.id.tab_text);
			myText1.setText(R.string.tab_overview);
		}

		final View myView2;
		final TextView myText2;
		{
			myView2 = vi.inflate(R.layout.tab_indicator, null);
			myText2 = (TextView) myView2.findViewById(R.id.tab_text);
			myText2.setText(R.string.tab_backupRestore);
		}

		final View myView3;
		final TextView myText3;
		{
			myView3 = vi.inflate(R.layout.tab_indicator, null);
			myText3 = (TextView) myView3.findViewById(R.id.tab_text);
			myText3.setText(R.string.tab_schedules);
		}

		OnTabChangeListener otcl = new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				boolean is1 = tabId.equals(TAB_ID_WELCOME);
				boolean is2 = tabId.equals(TAB_ID_BACKUP_RESTORE);
				boolean is3 = tabId.equals(TAB_ID_SCHEDULE);

				myText1.setTextColor(is1 ? Color.GREEN : Color.GRAY);
				myText2.setTextColor(is2 ? Color.GREEN : Color.GRAY);
				myText3.setTextColor(is3 ? Color.GREEN : Color.GRAY);

				myView1
						.setBackgroundResource(is1 ? R.drawable.tab_border_selected
								: R.drawable.tab_border);
				myView2
						.setBackgroundResource(is2 ? R.drawable.tab_border_selected
								: R.drawable.tab_border);
				myView3
						.setBackgroundResource(is3 ? R.drawable.tab_border_selected
								: R.drawable.tab_border);

				theActivity.onResumeOrChangeTab();
			}
		};
		mTabHost.setOnTabChangedListener(otcl);

		TabSpec tab_welcome;
		TabSpec tab_backupRestore;
		TabSpec tab_schedules;
		{
			tab_welcome = Alternatives.TabSpec_setIndicator(mTabHost.newTabSpec(TAB_ID_WELCOME), myView1,
					getString(R.string.tab_overview));

			tab_backupRestore = Alternatives.TabSpec_setIndicator(mTabHost.newTabSpec(TAB_ID_BACKUP_RESTORE), myView2,
					getString(R.string.tab_backupRestore));

			tab_schedules = Alternatives.TabSpec_setIndicator(mTabHost.newTabSpec(TAB_ID_SCHEDULE), myView3,
					getString(R.string.tab_schedules));
		}

		tab_backupRestore.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag)
			{
				return MainActivity.this.listView;
			}
		});
		
		tab_schedules.setContent(new TabHost.TabContentFactory() {
		    final SchedulerDB xuxuDB = new SchedulerDB(MainActivity.this);
		    private Cursor curs_channels = null;
		    private ArrayAdapter<Boolean> myAdapter = null;

		    @Override
			public View createTabContent(String tag)
			{
				final View schedulesView_f;
			    
			    View theView = (View) MainActivity.this.findViewById(R.layout.welcome);
		    	if (theView != null)
		    		schedulesView_f = theView;
		    	else
		    	{
				    LayoutInflater vi = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    schedulesView_f = vi.inflate(R.layout.schedules, null);
		    	}
			    
				ListView schedulesListView = (ListView) schedulesView_f.findViewById(R.id.schedules_list);
				
				myAdapter = new MyArrayAdapter<Boolean>(MainActivity.this, R.layout.schedules_row,
						new Vector<Boolean>())
				{
					private void service_reloadSchedules()
					{
						BackupRestore.backupOrDeleteMySettings_ifNeeded(
								MainActivity.this.getApplicationContext());

						service_reloadSchedules_X(getContext(), new Callback_NextActionAt() {
							@Override
							public void run(long nextActionAt)
							{
								update_nextActionLabel(schedulesView_f, nextActionAt);
							}
						});
					}

					@Override
					public View myGetView(final int position, View v, ViewGroup parent)
					{
						final int col_id = curs_channels.getColumnIndexOrThrow("_id");
						final int col_type = curs_channels.getColumnIndexOrThrow("type");
						final int col_enabled = curs_channels.getColumnIndexOrThrow("enabled");
						final int col_timeOfDay = curs_channels.getColumnIndexOrThrow("timeOfDay");
						final int col_daysOfWeek = curs_channels.getColumnIndexOrThrow("daysOfWeek");
						final int col_lastTimestamp = curs_channels.getColumnIndexOrThrow("timestamp");
						final int col_filterByLabelId = curs_channels.getColumnIndexOrThrow("filterByLabelId");
						final int col_onFinished = curs_channels.getColumnIndexOrThrow("onFinished");

						curs_channels.moveToPosition(position);

						TextView t = (TextView) v.findViewById(R.id.schedules_the_text);
						TextView filtering = (TextView) v
								.findViewById(R.id.schedules_the_filtering);
						ColoredRectView categoryColorView = (ColoredRectView) v
								.findViewById(R.id.customCategoryColorView);

						TextView time = (TextView) v.findViewById(R.id.schedules_the_time);
						TextView dow = (TextView) v.findViewById(R.id.schedules_days_of_week);
						TextView lastTimestamp = (TextView) v
								.findViewById(R.id.schedules_last_event);
						final CheckBox cb = (CheckBox) v
								.findViewById(R.id.schedules_button_enable_disable_schedule);
						Button button_editSchedule = (Button) v
								.findViewById(R.id.schedules_button_edit);
						Button button_runSchedule = (Button) v
								.findViewById(R.id.schedules_button_run);

						t.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

						final String theType = curs_channels.getString(col_type);
						
						boolean hasFiltering = curs_channels.isNull(col_filterByLabelId) == false;
						final Long filterByLabelId = hasFiltering ? curs_channels
								.getLong(col_filterByLabelId) : null;
						v.findViewById(R.id.customCategoryInfo).setVisibility(
								hasFiltering ? View.VISIBLE : View.GONE);
						if (hasFiltering) {
							filtering.setText(TBLabels.getLabel_forId(filterByLabelId, getContext()).label);
							// force the color to be fully opaque
							categoryColorView.setColor(TBLabels.getLabel_forId(filterByLabelId, getContext()).color | 0xFF000000);
						}
						
						t.setText(BatchActivity.getBatchActionDescriptionRes(BatchActivity.BatchAction.valueOf(theType)));

						final int schedule_id = curs_channels.getInt(col_id);
						final SchedulerDB.OnFinished_Action onFinished = SchedulerDB.OnFinished_Action.valueOf(curs_channels.getString(col_onFinished));
						int minutesSinceMidnight = curs_channels.getInt(col_timeOfDay) / 60;
						final int hours = minutesSinceMidnight / 60;
						final int minutes = minutesSinceMidnight % 60;
						String time_string = (Integer.toString(hours + 100).substring(1) + ":" + Integer
								.toString(minutes + 100).substring(1));
						time.setText(getString(R.string.at_time_X, time_string));

						final int the_dow = curs_channels.getInt(col_daysOfWeek);
						String dow_descr = "";
						if ((the_dow & 0x01) != 0)
							dow_descr += ", " + getString(R.string.Mondays);
						if ((the_dow & 0x02) != 0)
							dow_descr += ", " + getString(R.string.Tuesdays);
						if ((the_dow & 0x04) != 0)
							dow_descr += ", " + getString(R.string.Wednesdays);
						if ((the_dow & 0x08) != 0)
							dow_descr += ", " + getString(R.string.Thursdays);
						if ((the_dow & 0x10) != 0)
							dow_descr += ", " + getString(R.string.Fridays);
						if ((the_dow & 0x20) != 0)
							dow_descr += ", " + getString(R.string.Saturdays);
						if ((the_dow & 0x40) != 0)
							dow_descr += ", " + getString(R.string.Sundays);
						if (dow_descr.equals("") == false)
							dow_descr = dow_descr.substring(2);
						dow.setText(dow_descr);

						if (curs_channels.isNull(col_lastTimestamp) == false) {
							GregorianCalendar toto = new GregorianCalendar();
							toto.setTimeInMillis(curs_channels.getLong(col_lastTimestamp) * 1000);
							lastTimestamp.setText(getString(R.string.last_event_at_X,
									(new SimpleDateFormat()).format(toto.getTime())));
						} else
							lastTimestamp.setText(R.string.last_event_none);

						cb.setOnCheckedChangeListener(null);
						cb.setChecked(curs_channels.getInt(col_enabled) != 0);
						cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
								if (IS_PRO_VERSION == false && b) {
									// if the new value is 'enabled', we must
									// assert that no other item is
									// enabled.
									SQLiteDatabase db = (new SchedulerDB(getContext()))
											.getWritableDatabase();

									Cursor cursor = db
											.query("channels", new String[] { "COUNT(*)" },
													"enabled = 1", null, null, null, null);
									cursor.moveToNext();
									boolean otherIsEnabled = cursor.getInt(0) >= 1;
									cursor.close();

									db.close();

									if (otherIsEnabled) {
										cb.setChecked(false);

										Vibrate.vibrateShort(getContext());

										Toast
												.makeText(
														MainActivity.this,
														R.string.donate_version_needed_to_enable_more_than_one_schedule,
														Toast.LENGTH_SHORT).show();
										return;
									}
								}

								ContentValues contentValues = new ContentValues();
								contentValues.put("enabled", b);
								SQLiteDatabase db = (new SchedulerDB(getContext()))
										.getWritableDatabase();
								db.update("channels", contentValues, "_id = " + schedule_id, null);
								db.close();

								service_reloadSchedules();
							}
						});
						
						final Long l = filterByLabelId;
						button_editSchedule.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Runnable modified_db_callback = new Runnable() {
									@Override
									public void run()
									{
										service_reloadSchedules();
										loadSchedulesFromDB();
									}
								};
								
								new ScheduleEditorDialog(
										schedule_id,
										theType,
										l,
										onFinished,
										hours, minutes, the_dow,
										modified_db_callback,
										getContext()).show();
							}
						});
						
						button_runSchedule.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								EventInfo scheduledEventInfo = new EventInfo(schedule_id, l, theType, onFinished);
								Intent intent = SchedulerActivity.getIntentToRunSchedule(getContext(), scheduledEventInfo);
								MainActivity.this.startActivity(intent);
							}
						});
						
						refreshNextScheduleTime(schedulesView_f);

						return v;
					}
				};
				schedulesListView.setAdapter(myAdapter);
				
				loadSchedulesFromDB();

				Button button_reloadSchedulesList = (Button) schedulesView_f
						.findViewById(R.id.schedules_button_reload);
				button_reloadSchedulesList.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						loadSchedulesFromDB();
						refreshNextScheduleTime(schedulesView_f);
					}
				});
				
				{
					Button button_addSchedule = (Button) schedulesView_f
							.findViewById(R.id.schedules_button_add);
					button_addSchedule.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ContentValues contentValues = new ContentValues();

							contentValues.put("type",
									BatchActivity.BatchAction.ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING
											.toString());

							contentValues.put("daysOfWeek", 64); // SUNDAY
							contentValues.put("timeOfDay", 2 * 3600); // 2:00 in the morning

							SQLiteDatabase db = (new SchedulerDB(MainActivity.this))
									.getWritableDatabase();
							db.insert("channels", null, contentValues);
							db.close();

							loadSchedulesFromDB();
						}
					});
				}
				
				return schedulesView_f;
			}

			private void loadSchedulesFromDB()
			{
				SQLiteDatabase DB = xuxuDB.getReadableDatabase();

				if (curs_channels != null) {
					curs_channels.close();
				}

				curs_channels = DB.query("v_channels_lastEvent", null, null, null, null, null,
						null);

				int nbrRows = curs_channels.getCount();

				myAdapter.clear();
				for (int i = 0; i < nbrRows; i++) {
					myAdapter.add(false);
				}
			}
			
			private void update_nextActionLabel(View schedulesView_f, long nextActionAt)
			{
				TextView label_nextActionAt = (TextView) schedulesView_f
						.findViewById(R.id.schedules_next_action_at);
				if (nextActionAt != -1) {
					Calendar nextActionCal = new GregorianCalendar();
					nextActionCal.setTimeInMillis(nextActionAt);

					label_nextActionAt.setTextColor(Color.GREEN);
					label_nextActionAt.setText(getString(R.string.next_action_at_X,
									(new SimpleDateFormat()).format(nextActionCal.getTime())));
				} else {
					label_nextActionAt.setTextColor(Color.RED);
					label_nextActionAt.setText(R.string.next_action_none);
				}
			}
			
			private void refreshNextScheduleTime(final View schedulesView_f)
			{
				ServiceConnection mConnection = new ServiceConnection() {
					public void onServiceConnected(ComponentName className, IBinder service)
					{
						Log.i(MainActivity.class.getName(), "onServiceConnected()");
						SchedulerRemoteInterface mService = SchedulerRemoteInterface.Stub
								.asInterface(service);

						try {
							long nextActionAt = mService.getNextScheduleTime();
							update_nextActionLabel(schedulesView_f, nextActionAt);
						} catch (RemoteException e) {
							e.printStackTrace();
						}

						MainActivity.this.unbindService(this);
					}

					public void onServiceDisconnected(ComponentName className)
					{
					}
				};

				MainActivity.this.bindService(new Intent(MainActivity.this, SchedulerService.class),
						mConnection, Context.BIND_AUTO_CREATE);
			}
		});

		tab_welcome.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag)
			{
				final Handler mHandler = new Handler();

				View theView = MainActivity.this.findViewById(R.layout.welcome);
				if (theView == null) {
					LayoutInflater vi = (LayoutInflater) MainActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					theView = vi.inflate(R.layout.welcome, null);
				}

				MainActivity.this.freeSpaceIndicators = new ArrayList<FreeSpaceGauge>();

				MainActivity.this.freeSpaceIndicators.add(new FreeSpaceGauge(FreeSpaceGauge.Type.INTERNAL,
						theView.findViewById(R.id.free_space_gauge_internal), MainActivity.this));

				MainActivity.this.freeSpaceIndicators.add(new FreeSpaceGauge(
						FreeSpaceGauge.Type.SAMSUNG_DBDATA, theView
								.findViewById(R.id.free_space_gauge_samsung_dbdata),
						MainActivity.this));

				MainActivity.this.freeSpaceIndicators.add(new FreeSpaceGauge(FreeSpaceGauge.Type.SD_CARD,
						theView.findViewById(R.id.free_space_gauge_sdcard), MainActivity.this));

				MainActivity.this.freeSpaceIndicators.add(new FreeSpaceGauge(
						FreeSpaceGauge.Type.SD_CARD_EXT234, theView
								.findViewById(R.id.free_space_gauge_sdcard_ext234),
						MainActivity.this));

				MainActivity.this.freeSpaceIndicators.add(new FreeSpaceGauge(
						FreeSpaceGauge.Type.SAMSUNG_EXT_SD_CARD, theView
								.findViewById(R.id.free_space_gauge_samsung_external_sdcard),
						MainActivity.this));

				MainActivity.this.onResumeOrChangeTab();
				
				TextView textView = (TextView) theView.findViewById(R.id.welcometext);
				Button button = (Button) theView.findViewById(R.id.welcomebutton);

				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://search?q=pub:\"" + MARKET_PUBLISHER_NAME
								+ "\""));
						MainActivity.this.startActivity(intent);
					}
				});
				
				{
					Button button_dropboxSync = (Button) theView.findViewById(R.id.button_dropbox_sync);
					button_dropboxSync.setVisibility(
							SettingsActivity.getPref_dropboxEnabled(
									PreferenceManager.getDefaultSharedPreferences(MainActivity.this))
									&& BackupArchives.archiveDir != null ? View.VISIBLE : View.GONE);
					button_dropboxSync.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							DropboxEngine dropboxEngine = new DropboxEngine(
									MainActivity.this.getApplicationContext());
							dropboxEngine.doSync(MainActivity.this);
						}
					});
				}

				Button troubleshootingButton = (Button) theView
						.findViewById(R.id.troubleshooting_button);
				troubleshootingButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainActivity.this);
						builder.setTitle(R.string.auto_upgrade_for_busybox);
						builder.setMessage(getString(
								R.string.problems_in_app_X_are_often_caused_by_busybox,
								getString(R.string.app_name))
								+ "\n\n"
								+ getString(R.string.this_will_download_and_install_a_good_busybox_version)
								+ "\n\n"
								+ getString(
										R.string.about_X_MB_will_be_downloaded_to_app_Y_data, 1,
										getString(R.string.app_name))
								+ " "
								+ getString(R.string.your_system_will_not_be_modified));

						final String temppath = getApplicationContext().getFilesDir()
								+ "/busybox.new";
						final String final_path = getApplicationContext().getFilesDir()
								+ "/busybox";

						builder.setPositiveButton(R.string.yes_do_it,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										NotifChannel notifChannel = new NotifChannel_inApp(
												MainActivity.this);

										boolean started = new TestService(mHandler)
												.runTask(new TaskRunnable() {
													@Override
													public void run() {
														boolean success = false;
														try {
															final int nbrSteps = 1083568;
															notifChannel.notify_startProgress(
																	MainActivity.this.getString(R.string.downloading_busybox),
																	nbrSteps,
																	null,
																	MainActivity.this);

															String[] urls = {
																BUSYBOX_URL_1,
																BUSYBOX_URL_2
															};

															for (String busybox_url : urls) {
																Log.i(MainActivity.class.toString(),
																		"Will attempt to download from URL: "
																				+ busybox_url);

																BufferedInputStream is = null;
																BufferedOutputStream os = null;
																try {
																	URL url = new URL(busybox_url);
																	URLConnection conn = url
																			.openConnection();
																	is = new BufferedInputStream(
																			conn.getInputStream());
																	os = new BufferedOutputStream(
																			new FileOutputStream(
																					new File(
																							temppath)));
																	int step = 0;
																	while (true) {
																		int x = is.read();
																		if (x == -1)
																			break;
																		os.write(x);
																		step++;

																		// every 16 KB
																		if ((step & ((1 << 14) - 1)) == 0)
																			notifChannel
																					.notify_updateProgress(
																							null,
																							MainActivity.this.getString(R.string.downloading_busybox),
																							step);
																	}

																	Log.i(MainActivity.class
																			.toString(),
																			"Download complete !");
																	break;
																} catch (IOException e) {
																	Log.e(MainActivity.class
																			.toString(),
																			"Download failed !");
																	e.printStackTrace();
																	continue;
																} finally {
																	if (is != null)
																		is.close();
																	if (os != null)
																		os.close();
																}
															}
															
															new RootInvoker("chmod 755 "
																	+ temppath).waitFor();
															new RootInvoker(
																	"busybox chmod 755 "
																			+ temppath).waitFor();

															notifChannel
																	.notify_updateProgress(
																			null,
																			MainActivity.this.getString(R.string.verifying_busybox),
																			nbrSteps);

															String md5sum = md5OfFile(temppath);
															if (md5sum != null) {
																if (md5sum
																		.equals(BUSYBOX_MD5)) {
																	BUSYBOX_EXECUTABLE = temppath;
																	(new File(final_path)).delete();
																	if ((new File(final_path))
																			.exists() == false) {
																		success = (new File(
																				temppath))
																				.renameTo(new File(
																						final_path));
																	}
																}
															}
														} catch (IOException e) {
															e.printStackTrace();
														} catch (InterruptedException e) {
															e.printStackTrace();
														}

														notifChannel.notify_closeProgress();
														notifChannel
																.notify_finish(
																		success ? ((String) getString(
																				R.string.done_click_to_restart_app_X,
																				getString(R.string.app_name)))
																				: getString(R.string.failed_see_web_page_for_troubleshooting_steps),
																		MainActivity.class);

														if (success == false) {
															(new File(temppath)).delete();
														}
														
														reloadApp(false, MainActivity.this);
													}
												});

										if (started == false)
											notifChannel
													.notify_message(getString(R.string.an_operation_is_already_in_progress));
									}
								});

						if ((new File(final_path)).exists()) {
							builder.setNeutralButton(R.string.undo_it,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											NotifChannel notifChannel = new NotifChannel_inApp(
													MainActivity.this);

											boolean started = new TestService(mHandler)
													.runTask(new TaskRunnable() {
														@Override
														public void run() {
															notifChannel
																	.notify_startProgress(
																			getString(R.string.please_wait),
																			-1, null,
																			MainActivity.this);
															
															(new File(final_path)).delete();
															
															notifChannel
																	.notify_finish(
																			getString(R.string.done_click_to_restart_app_X,
																					getString(R.string.app_name)),
																			MainActivity.class);
															
															reloadApp(false, MainActivity.this);
														}
													});

											if (started == false)
												notifChannel
														.notify_message(getString(R.string.an_operation_is_already_in_progress));
										}
									});
						}
						builder.setNegativeButton(R.string.cancel, null);
						
						builder.show();
					}
				});

				Button donateButton = (Button) theView.findViewById(R.id.donatebutton);
				if (IS_PRO_VERSION && IS_MODACO_VERSION == false)
					donateButton.setVisibility(View.GONE);

				if (IS_MODACO_VERSION)
					donateButton.setText(R.string.modaco_plus_version);
				else
					donateButton.setText(getString(R.string.donate_button_text, TB_LICENSE_COST));

				donateButton.setTextColor(Color.BLUE);
				donateButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				donateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (IS_MODACO_VERSION)
							openDonationInfoPanel();
						else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									MainActivity.this);
							builder.setTitle(getString(R.string.donate_button_text,
									TB_LICENSE_COST));
							builder.setMessage(R.string.can_you_buy_apps_from_the_market);
							builder.setPositiveButton(R.string.YES,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											openProVersionOnMarket();
										}
									});
							builder.setNegativeButton(R.string.NO,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											openDonationInfoPanel();
										}
									});
							builder.show();
						}
					}

					private void openProVersionOnMarket() {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://details?id=com.pridatia.TitaniumBackupPro"));
						MainActivity.this.startActivity(intent);
					}

					private void openDonationInfoPanel() {
						AlertDialog.Builder builder;
						ScrollView scrollView;
						TextView textView;
						
						builder = new AlertDialog.Builder(MainActivity.this);
						scrollView = (ScrollView) View.inflate(MainActivity.this,
								R.layout.dialog_with_links, null);
						textView = (TextView) scrollView.findViewById(R.id.my_dialog_message);

						if (IS_MODACO_VERSION) {
							builder.setTitle(R.string.modaco_plus_version);
							textView
									.setText(Html
											.fromHtml(getString(
													R.string.modaco_1_html,
													getString(R.string.app_name))
													+ "<br/><br/>"
													+ getString(R.string.modaco_2_html)
													+ "<br/><br/>"
													+ getString(R.string.upgrade_2_html,
															PRODUCT_WEB_PAGE)));
						} else {
							builder.setTitle(R.string.how_to_upgrade);
							textView
									.setText(Html
											.fromHtml(getString(R.string.upgrade_1_html,
													getString(R.string.app_name), TB_LICENSE_COST)
													+ "<br/><br/>"
													+ getString(R.string.upgrade_2_html,
															PRODUCT_WEB_PAGE)
													+ "<br/><br/>"
													+ getString(R.string.upgrade_3_html,
															getString(R.string.app_name))
													+ "<br/><br/>"
													+ getString(R.string.many_thanks)));
						}
						builder.setPositiveButton(R.string.ok, null);
						builder.setNeutralButton(R.string.copy_email_address,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
										clipboardManager.setText(DEVELOPER_PAYPAL_EMAIL);
										Toast
												.makeText(
														MainActivity.this.getApplicationContext(),
														getString(
																R.string.paypal_email_address_X_copied_to_clipboard,
																DEVELOPER_PAYPAL_EMAIL),
														Toast.LENGTH_LONG).show();
									}
								});

						textView.setMovementMethod(LinkMovementMethod.getInstance());
						builder.setView(scrollView);

						builder.show();
					}
				});

				StringBuilder allText = buildStatusText(mHandler, theView);
				textView.setText(allText.toString());

				final View row2 = theView.findViewById(R.id.gaga_row2);
				final View row3 = theView.findViewById(R.id.gaga_row3);

				File extStorageDir = SystemInfo.getExtStorageDir();
				((TextView) row2.findViewById(R.id.text_col1)).setText(getString(R.string.external_storage));
				((TextView) row2.findViewById(R.id.text_col2)).setText(extStorageDir != null ? extStorageDir.getAbsolutePath() : getString(R.string.not_mounted));
				
				File archiveDir = BackupArchives.getArchiveDir();
				((TextView) row3.findViewById(R.id.text_col1)).setText(getString(R.string.backup_directory));
				((TextView) row3.findViewById(R.id.text_col2)).setText(archiveDir != null ? archiveDir.getAbsolutePath() : getString(R.string.not_available));
				
				verifyLzoCompatibility(mHandler);

				return theView;
			}
		});

		mTabHost.addTab(tab_welcome);

		if (rootAccessAndBusyBoxOK && SystemInfo.getExtStorageDir() != null) {
			final Handler mHandler = new Handler();

			showFirstStartMessage(mHandler);
			
			createAppListView();

			getTabHost().addTab(tab_backupRestore);
			getTabHost().addTab(tab_schedules);
		}

		if (workingState != null)
			getTabHost().setCurrentTab(workingState.currentTab);
		else
			getTabHost().setCurrentTab(0);
	}
	
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	menu.add(0, MENU_LEGEND, 0, R.string.legend);
    	menu.add(0, MENU_BATCH, 0, R.string.batch);
    	menu.add(0, MENU_FILTER, 0, R.string.filters);
    	menu.add(0, MENU_PREFERENCES, 0, R.string.preferences);
    	menu.add(0, MENU_REFRESH_APPS_LIST, 0, R.string.refresh_apps_list);
    	if (BackupArchives.archiveDir != null)
    		menu.add(0, MENU_MARKET_DOCTOR, 0, R.string.market_doctor);
    	menu.add(0, MENU_CLEANUP_DALVIK_CACHE, 0, R.string.cleanup_dalvik_cache);
    	menu.add(0, MENU_SEND_DATA, 0, R.string.send_data);

    	menu.add(0, MENU_CREATE_UPDATE_ZIP, 0, R.string.create_update_zip);
    	
    	menu.add(0, MENU_ABOUT, 0, R.string.about); 
    	menu.add(0, MENU_CHANGELOG, 0, R.string.changelog);
    	menu.add(0, MENU_RELOAD, 0, R.string.reload_app);
    	
	    return true; 
    } 

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    { 
        boolean result; 

        switch (item.getItemId()) { 
        case MENU_RELOAD: 
        	reloadApp(true, MainActivity.this);

        	result = true; 
            break; 

        case MENU_CREATE_UPDATE_ZIP:
        {
			Intent myIntent = new Intent(this, UpdateZipMakerActivity.class);
			startActivity(myIntent);
            result = true; 
        }
        	break;
        	
        case MENU_CLEANUP_DALVIK_CACHE:
        {
        	DalvikCache.cleanupDalvikCache(MainActivity.this);
            result = true; 
        }
        	break;

        case MENU_REFRESH_APPS_LIST:
        {
			final Handler mHandler = new Handler();
			loadEverything(mHandler);

            result = true; 
        }
        	break;

        case MENU_PREFERENCES: { 
        	Intent myIntent = new Intent(this, SettingsActivity.class);
			startActivityForResult(myIntent, CMD_PREFERENCES_LAUNCH);

            result = true; 
            break; 
        }

        case MENU_ABOUT: 
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.about);

            ScrollView scrollView = (ScrollView) View.inflate(this,
        			R.layout.dialog_with_links, null);
            TextView textView = (TextView) scrollView.findViewById(R.id.my_dialog_message);
            textView.setText(Html.fromHtml(
        			getString(R.string.about_1_html,
        					PRODUCT_WEB_PAGE, getString(R.string.app_name),
        					DEVELOPER_CONTACT_EMAIL, getString(R.string.app_name), DEVELOPER_NAME) +
        			"<br/><br/><i>" +
        			getString(R.string.about_2_html,
        					"Chris Contributor", "http://forum.partner.example/", "Partner Forum",
        					"http://forum.partner.example/category/363/device-specific/") +
        			"<br/><br/>" +
        			getString(R.string.about_support_html, SUPPORT_URL, SUPPORT_NAME) +
        			"</i>"
        		));

            textView.setMovementMethod(LinkMovementMethod.getInstance());
            
            builder.setPositiveButton(R.string.ok, null);
            
            builder.setView(scrollView);
            builder.show();

			result = true;
			break;
		}

        case MENU_LEGEND:
        {
        	MyLegendViewer legendWindow = new MyLegendViewer(this);
        	legendWindow.show();
            result = true; 
        }
        	break;

        case MENU_MARKET_DOCTOR:
        {
        	String theMessage = getString(R.string.welcome_to_market_doctor) + "\n\n" +
        			getString(R.string.this_will_scan_apps_and_verify_market_links) + "\n\n" +
        			getString(R.string.note_if_links_missing_from_my_downloads);
        	
        	if (IS_PRO_VERSION == false)
        		theMessage += "\n\n" + getString(R.string.market_doctor_in_donate_version_only);
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.market_doctor);
        	builder.setMessage(theMessage);
        	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					if (IS_PRO_VERSION)
					{
			        	NotifChannel notifChannel = new NotifChannel_inApp(MainActivity.this);
			        	Handler mHandler = new Handler();

						new MarketDoctor(notifChannel, MainActivity.this, mHandler);
					}
				}
			});
			builder.show();
            result = true; 
        }
        	break;

        case MENU_SEND_DATA:
            
        	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        	builder.setTitle(R.string.send_data);

        	LinearLayout scrollView = (LinearLayout) View.inflate(this,
        			R.layout.dialog_send_data, null);
        	
        	Button button_send_app_list_by_email = (Button) scrollView.findViewById(R.id.button_send_list_of_apps);
        	
        	builder.setView(scrollView);
			final AlertDialog dialog1 = builder.show();
        	
	    	button_send_app_list_by_email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					dialog1.dismiss();
					
		        	Intent emailIntent = new Intent(Intent.ACTION_SEND);
		        	emailIntent.setType("plain/text");
		        	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.list_of_apps));

		        	StringBuilder theBody = new StringBuilder();
		            for (MyAppInfo appInfo : listElems)
		            {
		            	if (appInfo.appExists())
		            		if (appInfo.isUserApp())
		            			theBody.append(appInfo.appGuiLabel).append(" (").append(appInfo.packageName).append(")\n");
		            }
		        	
		        	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, theBody.toString());
		        	
		        	MainActivity.this.startActivity(Intent.createChooser(emailIntent,
		        			getString(R.string.send_email_with)));
				}
			});
        	
        	result = true; 
            break; 

        case MENU_BATCH:
        {
            if (!rootAccessAndBusyBoxOK || SystemInfo.getExtStorageDir() == null)
            {
            	Toast.makeText(getApplicationContext(), R.string.system_requirements_not_met_please_check_error_messages_on_startup, Toast.LENGTH_SHORT).show();
            	result = false;
            }
            else
            {
	        	Intent myIntent = new Intent(this, BatchActivity.class);
	        	startActivityForResult(myIntent, CMD_BATCH_LAUNCH);
	            result = true;
            }
        }
        	break;

        case MENU_FILTER:
        {
        	MyFilterDialog filterDialog = new MyFilterDialog(this);
        	filterDialog.show();
            result = true; 
        }
        	break;

        case MENU_CHANGELOG:
        {
        	Intent myIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(PRODUCT_WEB_PAGE + "titanium_backup_changelog.txt"));
			startActivity(myIntent);
			
			result = true;
        }
        	break;

        default: 
            result = false; 
            break; 
        } 
        
        return result;
    }
    
	private static void addPackageNameToList(
			Vector<MyAppInfo> listElems,
			String packageName,
			SharedPreferences appLabelCache,
			PackageManager packageManager,
			Context context)
	{
		String appLabel_cached = appLabelCache.getString(
				packageName, null);
		
		final boolean foundInCache = appLabel_cached != null;
		
		MyAppInfo appInfo = new MyAppInfo(packageName, foundInCache, packageManager);
		appInfo.appGuiLabel = foundInCache ? (appInfo.appExists() == false ? packageName
				: appLabel_cached) : packageName;
		listElems.add(appInfo);
	}

	public static Vector<MyAppInfo> listDataElements(Context context, PackageManager packageManager)
	{
		final SharedPreferences appLabelCache = context.getSharedPreferences(APP_LABEL_CACHE, Context.MODE_PRIVATE);

		Log.i(MainActivity.class.getSimpleName(), "Listing data elements ...");
		
		final Vector<MyAppInfo> listElems = new Vector<MyAppInfo>();

		try {
			Set<String> allPackageNames;

			{
				BufferedReader br;
				{
					RootInvoker rootInvoker = new RootInvoker(BUSYBOX_EXECUTABLE + " ls --color=never " + SystemInfo.getDataDir());
					br = rootInvoker.getStdout();
			        allPackageNames = new HashSet<String>();
					for (;;)
					{
						String packageName = br.readLine();
						if (packageName == null)
							break;
						allPackageNames.add(packageName);
					}
					rootInvoker.waitFor();
				}

		        HAS_APPS_ORGANIZER = allPackageNames.contains(PACKAGE_APPS_ORGANIZER);
		        HAS_FOLDER_ORGANIZER = allPackageNames.contains(PACKAGE_FOLDER_ORGANIZER);
			}

			allPackageNames.addAll(BackupArchives.getArchivedPackagesList());

			allPackageNames.remove(context.getPackageName());
			allPackageNames.remove("org.zenthought.android.su");
			allPackageNames.remove("com.noshufou.android.su");

			for (MyAppInfo_Virtual.Type type : MyAppInfo_Virtual.Type.values()) {
				allPackageNames.remove(MyAppInfo_Virtual.getClassNameForType(type));
				if (MyAppInfo_Virtual.existsOnThisROM(type))
					listElems.add(new MyAppInfo_Virtual(type, context));
			}
			
			for (String packageName : allPackageNames) {
				addPackageNameToList(listElems, packageName, appLabelCache, packageManager, context);
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return listElems;
	}
	
	public static PackageInfo getSelfInfo(Context context, int flags)
	{
		try
		{
			PackageInfo theInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), flags);
			return theInfo;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException();
		}
	}

	public static String getSelfVersionName(Context context)
	{
		PackageInfo theInfo = getSelfInfo(context, 0);
		String versionName = theInfo.versionName;
		
		final String token = " ::";
		int idx = versionName.indexOf(token);
		if (idx != -1)
			versionName = versionName.substring(0, idx);
		return versionName;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (PackageInstaller.eventHandler_install.gotWorkToDo()) {
    		PackageInstaller.eventHandler_install.doStuffAfterAction(resultCode);
    	} else {
			if (requestCode == CMD_BATCH_LAUNCH && resultCode == CMD_BATCH_EXIT
					&& theAdapter != null) {
				theAdapter.notifyDataSetChanged();
				Log.i(this.toString(), "List refreshed");
			}

			if (requestCode == CMD_PREFERENCES_LAUNCH && resultCode == CMD_PREFERENCES_EXIT
					&& theAdapter != null) {
				Handler mHandler = new Handler();
				verifyLzoCompatibility(mHandler);
			}

			if (requestCode == CMD_PREFERENCES_LAUNCH
					&& resultCode == CMD_PREFERENCES_EXIT_AND_RELOAD_APP && theAdapter != null) {
				MainActivity.reloadApp(true, MainActivity.this);
			}
		}
    }
    
	public static ArrayAdapter<MyAppInfo> theAdapter;
	public static boolean isLoadingAppsList = false;
	private static boolean isShowingProgress = false;
	private TextView sortingInfoText;

	private void refreshSortingInfoText()
	{
		final ListSorting appListSorting = SettingsActivity.getPref_appListSorting(
				PreferenceManager.getDefaultSharedPreferences(this));
		String ordering_descr;
		switch (appListSorting)
		{
		case BY_APP_NAME:
			ordering_descr = getString(R.string.order_app_name);
			break;

		case BY_INSTALL_DATE:
			ordering_descr = getString(R.string.order_install_date);
			break;

		case BY_BACKUP_DATE:
			ordering_descr = getString(R.string.order_backup_date);
			break;
			
		case BY_BACKUP_FREQ:
			ordering_descr = getString(R.string.order_backup_frequency);
			break;
			
		case BY_APP_PLUS_DATA_SIZE:
			ordering_descr = getString(R.string.order_app_plus_data_size);
			break;
		
		case BY_DATA_LAST_MODIFIED:
			ordering_descr = getString(R.string.order_data_last_modified);
			break;
			
		default:
			throw new RuntimeException();
		}

		sortingInfoText.setText(getString(R.string.ordered_by_X, ordering_descr) + "\n" + getString(R.string.click_to_change));
	}
	
	private void createAppListView()
	{
		listView = new ListView(this);
		listView.setFastScrollEnabled(true);

		View theView = this.findViewById(R.layout.main_list_header);
		if (theView == null) {
			LayoutInflater vi = (LayoutInflater) MainActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			theView = vi.inflate(R.layout.main_list_header, null);
		}

		sortingInfoText = (TextView) theView.findViewById(R.id.sorting_info_text);
		TextView filtersEditText = (TextView) theView.findViewById(R.id.filters_edit_text);
		filtersEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					MyFilterDialog filterDialog = new MyFilterDialog(MainActivity.this);
					filterDialog.show();
			}
		});
		
		{
			refreshSortingInfoText();
		}
		
		listView.addHeaderView(theView);

		final Handler mHandler = new Handler();

		boolean mustLoadList = theAdapter == null;
		if (mustLoadList) {
			theAdapter = new MyArrayAdapter<MyAppInfo>(this, R.layout.doublerow, listElems)
			{
				@Override
				public View myGetView(int position, View v, ViewGroup parent)
				{
					MyAppInfo appInfo = getItem(position);
					if (appInfo == null)
						return v;
					
					LinearLayout wholeRow = (LinearLayout) v.findViewById(R.id.wholeRow);
					LabelColorsView labelColorsView = (LabelColorsView) v.findViewById(R.id.customCategoriesView);
					{
						labelColorsView.setAppInfo(appInfo);
						
						if (appInfo.isAppDisabled())
							wholeRow.setBackgroundResource(R.drawable.color_dkblue);
						else
							wholeRow.setBackgroundColor(Color.TRANSPARENT);
					}
					
					SortedMap<Calendar, BackupArchives.ArchiveEntry> archiveFiles = BackupArchives.getArchiveFilesForPackage(appInfo.packageName);

					TextView top_text = (TextView) v.findViewById(R.id.toptext);

					MyAppDisplayInfo appDisplayInfo = appInfo.getDisplayInfo(MainActivity.this);
					top_text.setTextColor(appDisplayInfo.theColor);
					top_text.setText(appDisplayInfo.theLabel);
					top_text.setPaintFlags(appDisplayInfo.getPaintFlags(top_text));

					{
						boolean show = appInfo.appExists() && appInfo.isUpdatedSystemApp();
						v.findViewById(R.id.updated_sys_app_indicator).setVisibility(
								show ? View.VISIBLE : View.GONE);
					}

					TextView bottom_text = (TextView) v.findViewById(R.id.bottomtext);
					
					final Calendar cal = MyFilterDialog.getLatestDateForPlatform(
							archiveFiles, currentFilterParams);
					
					if (archiveFiles.isEmpty())
						bottom_text.setText(R.string.no_backup_yet);
					else {
						String nbrBackups_text;
						{
							int nbrArchives = archiveFiles.size();
							boolean singular = nbrArchives == 1;
							nbrBackups_text = singular ? getString(R.string.one_backup) : getString(R.string.X_backups, nbrArchives);
						}
						bottom_text.setText(
								(new StringBuilder(nbrBackups_text))
								.append(" ")
								.append(cal != null ?
										((String) getString(
												R.string.latest_backup_at_X,
												(new SimpleDateFormat())
														.format(cal.getTime()))) : getString(R.string.none_from_chosen_platforms))
								.toString());
					}

					TextView sizeinfotext = (TextView) v.findViewById(R.id.sizeinfotext);
					final ListSorting listSorting = SettingsActivity.getPref_appListSorting(
							PreferenceManager.getDefaultSharedPreferences(getContext()));
					switch (listSorting)
					{
					case BY_APP_PLUS_DATA_SIZE:
						sizeinfotext.setVisibility(View.VISIBLE);
						sizeinfotext.setText(getString(R.string.app_size_X, Numbers.getUserFriendlySize(appInfo.sizeInfo.apk_size, true))
								+ " / "
								+ getString(R.string.data_size_X, Numbers.getUserFriendlySize(appInfo.sizeInfo.data_size, true)));
						sizeinfotext.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
						break;
						
					case BY_DATA_LAST_MODIFIED:
						sizeinfotext.setVisibility(View.VISIBLE);
						if (appInfo.lastModifiedDataInfo != null)
						{
							Calendar myCal = Calendar.getInstance();
							myCal.setTimeInMillis(appInfo.lastModifiedDataInfo);
							sizeinfotext.setText(getString(R.string.data_last_modified_on_X, (new SimpleDateFormat()).format(myCal.getTime())));
							
							boolean hasUpToDateBackup = hasAnUpToDateDataBackup(appInfo, archiveFiles);
							sizeinfotext.setTypeface(Typeface.defaultFromStyle(hasUpToDateBackup ? Typeface.NORMAL : Typeface.BOLD));
						}
						else
						{
							sizeinfotext.setText(getString(R.string.no_data));
							sizeinfotext.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
						}
						break;
						
					default:
						sizeinfotext.setVisibility(View.GONE);
						break;
					}
					
					ImageView img = (ImageView) v.findViewById(R.id.icon);
					appInfo.applyAppIcon(img);

					ImageView img2 = (ImageView) v.findViewById(R.id.statusIcon);
					int theImageResource;
					{
						theImageResource = R.drawable.warning_24x24;

						if (cal != null) {
							final ArchiveEntry archiveEntry = archiveFiles.get(cal);

							theImageResource = getIconForArchiveEntry(appInfo, archiveEntry);
						}
					}
					img2.setImageResource(theImageResource);

					return v;
				}
			};
		}

		listView.setAdapter(theAdapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// the first row is the list header
				int index = position - 1;
				if (index < 0) {
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					final ListSorting newSorting = ListSorting.values()[
					        (SettingsActivity.getPref_appListSorting(prefs).ordinal() + 1) % ListSorting.values().length];
					
					final Runnable applyGugu = new Runnable()
					{
						@Override
						public void run()
						{
							prefs.edit().putString("appListSorting", newSorting.toString()).commit();

							synchronized (MainActivity.class) {
							Vector<MyAppInfo> new_listElems_all = new Vector<MyAppInfo>(listElems_all);
							MyAppInfo.sortDataElements(new_listElems_all, currentFilterParams,
									MainActivity.this);

							listElems_all = new_listElems_all;
							}
							currentFilterApplier.run();
							
							refreshSortingInfoText();
						}
					};
					
					if (newSorting == ListSorting.BY_APP_PLUS_DATA_SIZE ||
							newSorting == ListSorting.BY_DATA_LAST_MODIFIED)
					{
						final ProgressDialog myProgressDialog = new MyProgressDialog(MainActivity.this);
						myProgressDialog.setMessage(getString(newSorting == ListSorting.BY_APP_PLUS_DATA_SIZE ?
								R.string.getting_full_app_size_information :
								R.string.getting_full_data_last_modification_information));
						myProgressDialog.show();

						new Thread()
						{
							@Override
							public void run() {
								for (final MyAppInfo appInfo : listElems_all) {
									if (newSorting == ListSorting.BY_APP_PLUS_DATA_SIZE)
										appInfo.loadSizeInformation();
									else
										appInfo.loadLastModifiedDataInformation();
								}

								mHandler.post(new SafeRunnable() {
									@Override
									public void safeRun() {
										myProgressDialog.dismiss();
										applyGugu.run();
									}
								});
							}
						}.start();
					}
					else
						applyGugu.run();
				} else {
					final MyAppInfo appInfo = MainActivity.theAdapter.getItem(index);

					if (appInfo.alreadyLoadedExtendedAppInfo == false)
						appInfo.loadExtendedAppInfo(packageManager, null, MainActivity.this);

					if (MainActivity.this.getTabHost().getCurrentTabTag().equals(TAB_ID_BACKUP_RESTORE)) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
						final CODEC app_codec = SettingsActivity.getPref_preferredCodec(prefs);
						final CODEC data_codec = SettingsActivity.getPref_preferredCodec(prefs);
						HighLevel.showProperties(appInfo, app_codec, data_codec, new SafeRunnable() {
							@Override
							public void safeRun() {
								MainActivity.theAdapter.notifyDataSetChanged();
							}
						}, MainActivity.this);
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				int index = position - 1;

				if (index < 0)
					return false;

				final MyAppInfo appInfo = MainActivity.theAdapter.getItem(index);

				final Dialog dialog = new Dialog(MainActivity.this) {
					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);

						setContentView(R.layout.dialog_special_features);

						setTitle(appInfo.appGuiLabel);

						final Button button_assign_labels_to_package = (Button) findViewById(R.id.button_assign_labels_to_package);
						final Button button_data_viewer = (Button) findViewById(R.id.button_data_viewer);
						final Button button_view_in_market = (Button) findViewById(R.id.button_view_in_market);
						final Button button_attach_to_market_forced = (Button) findViewById(R.id.button_attach_to_market_forced);
						final Button button_detach_from_market = (Button) findViewById(R.id.button_detach_from_market);
						final Button button_move_app_to_sd = (Button) findViewById(R.id.button_froyo_move_to_sd);
						final Button button_move_app_to_internal = (Button) findViewById(R.id.button_froyo_move_to_internal);

						final Button button_integrate_system_app_update = (Button) findViewById(R.id.button_integrate_system_app_update);

						final Button button_system_app_hack_by_recovery_exploit = (Button) findViewById(R.id.button_remove_system_app_by_recovery_exploit);

						TextView froyo_move_app_warning = (TextView) findViewById(R.id.froyo_move_app_warning);

						button_assign_labels_to_package.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								String dialogTitle = getString(R.string.assign_labels_to_package);
								String saveButtonLabel = getString(R.string.save_label_assignments);
								final Vector<id_label> listOfLabels = new Vector<id_label>();
								TBLabels.getAll(listOfLabels, MainActivity.this);

								for (id_label label : listOfLabels) {
									label.isChecked = TBLabels
											.labelContainsPackage(label, appInfo.packageName, getContext());
								}

								Runnable onSave = new Runnable() {
									@Override
									public void run() {
										SQLiteDatabase DB = new CustomDB(getContext())
												.getWritableDatabase();

										TBLabels.saveLabelAssignments_byPackage(DB,
												appInfo.packageName, listOfLabels, getContext());

										DB.close();

										TBLabels.invalidate();

										BackupRestore.backupOrDeleteMySettings_ifNeeded(getContext());
									}
								};

								(new LabelsChooser(listOfLabels, dialogTitle, saveButtonLabel, onSave, MainActivity.this))
													.show();
							}
						});

						button_view_in_market.setEnabled(appInfo.appIsVirtual() == false);

						boolean canAttachToMarket = false;

						boolean canDetachFromMarket = false;

						if (SQLITE_EXECUTABLE != null) {
							canDetachFromMarket = MarketDB.readRecord(appInfo.packageName) != null;
							canAttachToMarket = !canDetachFromMarket && appInfo.appExists();
						}

						button_detach_from_market.setEnabled(canDetachFromMarket);
						button_attach_to_market_forced.setEnabled(canAttachToMarket);

						button_integrate_system_app_update.setEnabled(appInfo.appExists()
								&& appInfo.isUpdatedSystemApp());

						boolean canMoveToSd = false;
						boolean canMoveToInternal = false;

						if (MyAppInfo.isAtLeastFroyo() && appInfo.appExists() && appInfo.isUserApp()) {
							ApkPathInfo apkPathInfo = appInfo.getApkPath(Digest.MD5);
							if (apkPathInfo != null && apkPathInfo.isPrivate == false) {
								final String pathOfApk = apkPathInfo.apk.getAbsolutePath();
								canMoveToInternal = pathOfApk.startsWith("/mnt/asec/");
								canMoveToSd = !canMoveToInternal;
							}
						}
						button_move_app_to_sd.setEnabled(canMoveToSd);
						button_move_app_to_internal.setEnabled(canMoveToInternal);

						froyo_move_app_warning.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
						froyo_move_app_warning.setVisibility(canMoveToSd || canMoveToInternal ? View.VISIBLE : View.INVISIBLE);

						final Dialog o = this;

						button_data_viewer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								o.dismiss();

								new MyDataViewer(appInfo, MainActivity.this);
							}
						});

						button_view_in_market.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://search?q=pname:\""
										+ appInfo.packageName + "\""));
								MainActivity.this.startActivity(intent);
							}
						});

						button_integrate_system_app_update.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								if (IS_PRO_VERSION == false) {
									Vibrate.vibrateShort(getContext());
									Toast.makeText(MainActivity.this, R.string.feature_only_in_donate_version, Toast.LENGTH_SHORT).show();
								}
								else
								{
									o.dismiss();
						
									integrateSystemAppUpdate(appInfo, mHandler);
								}
							}
						});

						button_attach_to_market_forced.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (IS_PRO_VERSION == false) {
									Vibrate.vibrateShort(getContext());
									Toast.makeText(MainActivity.this, R.string.feature_only_in_donate_version, Toast.LENGTH_SHORT).show();
								}
								else
								{
									o.dismiss();
	
									attachAppToMarket_forced(appInfo, mHandler);
								}
							}
						});
						
						button_detach_from_market.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								if (IS_PRO_VERSION == false)
								{
									Vibrate.vibrateShort(getContext());
									Toast
											.makeText(
													MainActivity.this,
													R.string.app_detach_needs_donate,
													Toast.LENGTH_SHORT).show();
								}
								else
								{
									o.dismiss();

									detachAppFromMarket(appInfo, mHandler);
								}
							}
						});

						button_move_app_to_internal.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								o.dismiss();

								moveApp_froyo(appInfo, false, mHandler);
							}
						});

						button_move_app_to_sd.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								File[] content = (new File("/mnt/asec/")).listFiles();
								if (content != null
										&& content.length == MAX_FROYO_APPS_ON_SECURE_PARTITION) {
									Toast
											.makeText(
													MainActivity.this,
													getString(
															R.string.froyo_does_not_support_more_than_X_apps_on_sd_card,
															Integer
																	.toString(MAX_FROYO_APPS_ON_SECURE_PARTITION)),
													Toast.LENGTH_LONG).show();
								} else {
									o.dismiss();

									moveApp_froyo(appInfo, true, mHandler);
								}
							}
						});

						button_system_app_hack_by_recovery_exploit.setEnabled(appInfo.appExists()
								&& appInfo.isSystemApp());
						button_system_app_hack_by_recovery_exploit
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												MainActivity.this);
										builder
												.setTitle(R.string.remove_system_app_by_recovery_exploit);
										builder
												.setMessage(getString(R.string.remove_system_app_by_recovery_exploit_info)
														+ "\n\n"
														+ getString(
																R.string.remove_system_app_by_recovery_exploit_credit,
																"Chris Contributor")
														+ "\n\n"
														+ getString(R.string.do_you_want_to_remove_it));
										builder.setPositiveButton(R.string.YES,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialogInterface, int i) {
														if (MyPropertiesViewer.forbiddenSystemPackages
																.contains(appInfo.packageName)) {
															MyPropertiesViewer
																	.show_cannot_remove_system_app_for_security_reasons_error(getContext());
														} else {
															String apkPath = PackageTools
																	.locate(appInfo);

															if (apkPath == null)
																MyPropertiesViewer
																		.show_cannot_remove_system_app_error(getContext());
															else {
																assert apkPath.startsWith("/system/");
																String partialPath = apkPath
																		.substring("/system/"
																				.length());

																File filesDir = MainActivity.this
																		.getFilesDir();
																File tmpFile = new File(filesDir,
																		"temp");

																try {
																	OutputStreamWriter os = new OutputStreamWriter(
																			new FileOutputStream(
																					tmpFile),
																			csEncoding);

																	os
																			.write("--update_package=SYSTEM:"
																					+ partialPath
																					+ "\n");
																	os.close();
																} catch (IOException e) {
																	e.printStackTrace();
																}

																Misc
																		.mkdirForRoot("/cache/recovery");
																Misc
																		.mvForRoot(
																				tmpFile
																						.getAbsolutePath(),
																				"/cache/recovery/command");
																Misc
																		.rebootDevice(
																				getContext(),
																				true);
															}
														}
													}
												});

										builder.setNegativeButton(R.string.NO,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialogInterface, int i) {
														Toast.makeText(getContext(),
																R.string.operation_cancelled,
																Toast.LENGTH_LONG).show();
													}
												});

										builder.show();
									}
								});
					}
				};
				dialog.show();

				return true;
			}
		});

		if (mustLoadList) {
			loadEverything(mHandler);
		} else {
			if (currentFilterDescription != null)
				updateTitle();
			if (myProgressDialog != null) {
				showMyProgressDialog();
			}
			if (isShowingProgress)
				showProgressInTitleBar(mHandler, true);
			
			if (MainActivity.this.workingState != null)
				listView.setSelection(MainActivity.this.workingState.y);
		}
	}

	public static boolean hasAnUpToDateDataBackup(MyAppInfo appInfo, SortedMap<Calendar, BackupArchives.ArchiveEntry> archiveFiles)
	{
		return appInfo.lastModifiedDataInfo == null ? // cannot false-detect if no modified date
				true :
				archiveFiles.isEmpty() == false &&
				archiveFiles.lastKey().getTimeInMillis() > appInfo.lastModifiedDataInfo;
	}
	
	private void loadEverything(final Handler mHandler)
	{
		final Handler mHandler2 = mHandler;
		
		if (isLoadingAppsList)
			(android.widget.Toast.makeText(getApplicationContext(), getString(R.string.apps_list_already_loading), Toast.LENGTH_SHORT)).show();
		else {
			isLoadingAppsList = true;

			showMyProgressDialog();

			new SafeThread()
			{
				@Override
				public void safeRun() {
					showProgressInTitleBar(mHandler2, true);

					loadBasicAppInfos(mHandler2);

					setPriority(MIN_PRIORITY);

					loadExtendedAppInfos(mHandler2);

					showProgressInTitleBar(mHandler2, false);

					mHandler2.post(new Runnable() {
						@Override
						public void run() {
							isLoadingAppsList = false;
						}
					});
				}
			}.start();
		}
	}

	private void showMyProgressDialog()
	{
		myProgressDialog = ProgressDialog.show(this, null, getString(R.string.searching_application_data), true);
	}

	private static void showProgressInTitleBar(Handler mHandler, final boolean show)
	{
		mHandler.post(new SafeRunnable() {
			@Override
			public void safeRun() {
				isShowingProgress = show;
				theInstance.setProgressBarIndeterminateVisibility(show);
			}
		});
	}

	public void loadBasicAppInfos(Handler mHandler)
	{
		final Vector<MyAppInfo> new_listElems_all = listDataElements(MainActivity.this, packageManager);
		
		// load size information if needed
		final ListSorting listSorting = SettingsActivity.getPref_appListSorting(
				PreferenceManager.getDefaultSharedPreferences(this));
		if (listSorting == ListSorting.BY_APP_PLUS_DATA_SIZE ||
				listSorting == ListSorting.BY_DATA_LAST_MODIFIED)
		{
			mHandler.post(new SafeRunnable()
			{
				@Override
				public void safeRun()
				{
					myProgressDialog.setMessage(getString(listSorting == ListSorting.BY_APP_PLUS_DATA_SIZE?
							R.string.getting_full_app_size_information :
							R.string.getting_full_data_last_modification_information));
				}
			});
			for (final MyAppInfo appInfo : new_listElems_all)
			{
				if (listSorting == ListSorting.BY_APP_PLUS_DATA_SIZE)
					appInfo.loadSizeInformation();
				else
					appInfo.loadLastModifiedDataInformation();
			}
		}

		final MyFilterDialog.FilterParameters fp = MyFilterDialog.loadFilter_orDefault(MainActivity.this);
		MyFilterDialog.createAndPrepareFilter(fp, MainActivity.this);
		MyAppInfo.sortDataElements(new_listElems_all, currentFilterParams, MainActivity.this);

		synchronized (MainActivity.class) {
			listElems_all = new_listElems_all;
		}

		mHandler.post(new SafeRunnable() {
			@Override
			public void safeRun() {
				try {
					myProgressDialog.dismiss();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				myProgressDialog = null;

				Toast.makeText(
						MainActivity.this.getApplicationContext(),
						getString(R.string.number_of_app_data_elements_is_X,
								Integer.valueOf(listElems_all.size())), Toast.LENGTH_SHORT).show();

				currentFilterApplier.run();
			}
		});
    }

	private static final String csEncoding = "UTF-8";

	private void moveApp_froyo(final MyAppInfo appInfo, final boolean toSdCard, Handler mHandler)
	{
		NotifChannel notifChannel = new NotifChannel_inApp(this);
		final MainActivity activity = this;
		
		boolean started = new TestService(mHandler).runTask(new TaskRunnable()
		{
			@Override
			public void run()
			{
				notifChannel.notify_startProgress(activity.getString(R.string.please_wait), -1, null, activity);

				boolean ok;
				try {
					// hidden API: PackageManager.movePackage(String, IPackageMoveObserver, int)
					Class<?> observerClass = Class.forName("android.content.pm.IPackageMoveObserver");
					Method movePackage = packageManager.getClass().getMethod("movePackage",
							String.class, observerClass, int.class);
					// 2 = MOVE_EXTERNAL_MEDIA, 1 = MOVE_INTERNAL
					movePackage.invoke(packageManager, appInfo.packageName, null, toSdCard ? 2 : 1);
					ok = true;
				} catch (Exception e) {
					e.printStackTrace();
					ok = false;
				}

				notifChannel.notify_closeProgress();
				notifChannel.notify_finish(activity.getString(ok ? R.string.operation_X_was_successful_for_app_Y
						: R.string.operation_X_failed_for_app_Y,
						activity.getString(R.string.move),
						appInfo.appGuiLabel), null);
			}
		});

		if (started == false)
			notifChannel.notify_message(getString(R.string.an_operation_is_already_in_progress));
	}
	
	private void attachAppToMarket_forced(final MyAppInfo appInfo, Handler mHandler)
	{
		final NotifChannel notifChannel = new NotifChannel_inApp(this);
		final MainActivity activity = this;
		
		final boolean started = new TestService(mHandler).runTask(new TaskRunnable()
		{
			@Override
			public void run()
			{
				notifChannel.notify_startProgress(activity.getString(R.string.please_wait), -1, null, activity);
				MarketDB.createRecord_and_killMarket(appInfo, packageManager);
				notifChannel.notify_closeProgress();
				notifChannel.notify_finish(activity.getString(R.string.attached_app_X_to_market, appInfo.appGuiLabel), null);
			}
		});

		if (started == false)
			notifChannel.notify_message(getString(R.string.an_operation_is_already_in_progress));
	}

	private void detachAppFromMarket(final MyAppInfo appInfo, Handler mHandler)
	{
		final NotifChannel notifChannel = new NotifChannel_inApp(this);
		final MainActivity activity = this;
		boolean started = new TestService(mHandler).runTask(new TaskRunnable()
		{
			@Override
			public void run()
			{
				notifChannel.notify_startProgress(activity.getString(R.string.please_wait), -1, null, activity);
				MarketDB.deleteRecord_and_killMarket(appInfo.packageName);
				notifChannel.notify_closeProgress();
				notifChannel.notify_finish(activity.getString(R.string.detached_app_X_from_market, appInfo.appGuiLabel), null);
			}
		});

		if (started == false)
			notifChannel.notify_message(getString(R.string.an_operation_is_already_in_progress));
	}
	
	private void integrateSystemAppUpdate(final MyAppInfo appInfo, final Handler mHandler)
	{
    	final NotifChannel notifChannel = new NotifChannel_inApp(this);
		final MainActivity activity = this;
		
		final boolean started = new TestService(mHandler).runTask(new TaskRunnable()
		{
			@Override
			public void run()
			{
				notifChannel.notify_startProgress(activity.getString(R.string.please_wait), -1, null, activity);

				boolean ok = false;
				{
					// replace the original system APK with the installed update
					ApkPathInfo apkPathInfo = appInfo.getApkPath(Digest.MD5);
					String systemApkPath = PackageTools.locate(appInfo);
					if (apkPathInfo != null && systemApkPath != null && systemApkPath.startsWith("/system/"))
					{
						Misc.mvForRoot(apkPathInfo.apk.getAbsolutePath(), systemApkPath);
						ok = true;
					}
				}
				
				notifChannel.notify_closeProgress();
				notifChannel.notify_finish(activity.getString(ok ?
						R.string.operation_X_was_successful_for_app_Y :
						R.string.operation_X_failed_for_app_Y,
						activity.getString(R.string.integrate),
						appInfo.appGuiLabel), null);
			}
		});
		
		if (started == false)
			notifChannel.notify_message(getString(R.string.an_operation_is_already_in_progress));
	}

	public static int getIconForArchiveEntry(final MyAppInfo appInfo, final ArchiveEntry archiveEntry)
	{
		final int theImageResource;
		final Properties props = BackupArchives.getPropertiesForArchive(archiveEntry);
		final File appBackupFile;
		{
			if (props == null)
				appBackupFile = null;
			else {
				appBackupFile = BackupArchives.getAppBackupFile(appInfo.packageName, props);
			}
		}
		if (appBackupFile == null || appBackupFile.isFile() == false)
			theImageResource = R.drawable.yes_24x24;
		else
			theImageResource = "1".equals(props.get("market")) ?
			        R.drawable.smiley_market_24x24 :
					R.drawable.smiley_24x24;
		return theImageResource;
	}
	
	private void loadExtendedAppInfos(Handler mHandler)
	{
		SharedPreferences appLabelCache = getSharedPreferences(APP_LABEL_CACHE, Context.MODE_PRIVATE);
		SharedPreferences.Editor appLabelCacheEditor = appLabelCache.edit();

		appLabelCacheEditor.clear();

		final long theThreshold_ms = 2000;

		long lastTime = System.currentTimeMillis();
		Vector<MyAppInfo> temp_listElems_all = new Vector<MyAppInfo>(listElems_all);
		for (int idx = 0; idx < temp_listElems_all.size(); idx++) {
			final MyAppInfo appInfo = temp_listElems_all.get(idx);
			appInfo.loadExtendedAppInfo(packageManager, appLabelCacheEditor, this);

			long thisTime = System.currentTimeMillis();

			if (((idx + 1) == temp_listElems_all.size()) || ((thisTime - lastTime) >= theThreshold_ms)) {
				lastTime = thisTime;

				mHandler.post(new SafeRunnable() {
					@Override
					public void safeRun() {
						theAdapter.notifyDataSetChanged();
					}
				});
			}
		}
		
		appLabelCacheEditor.commit();

		synchronized (MainActivity.class) {
			Vector<MyAppInfo> new_listElems_all = new Vector<MyAppInfo>(listElems_all);
			MyAppInfo.sortDataElements(new_listElems_all, currentFilterParams, this);
			listElems_all = new_listElems_all;
		}

		mHandler.post(new SafeRunnable() {
			@Override
			public void safeRun() {
				currentFilterApplier.run();
				Toast.makeText(MainActivity.this.getApplicationContext(),
						R.string.all_app_info_loaded_from_os, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@SuppressWarnings("unused")
	private String getAndroidId()
	{
		String android_id = Settings.System.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		return android_id;
	}

	private void verifyLzoCompatibility(Handler mHandler)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		final CODEC preferredCodec = SettingsActivity.getPref_preferredCodec(prefs);
		if (preferredCodec == CODEC.LZO && isLzoSupported == false) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("preferredCodec", CODEC.GZIP.toString());
			prefsEditor.commit();

			mHandler.post(new SafeRunnable() {
				@Override
				public void safeRun() {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(R.string.warning);
					builder.setMessage(R.string.compression_changed_to_gzip);
					builder.setPositiveButton(R.string.ok, null);
					builder.show();
				}
			});
		}
	}
	
	public static boolean loadLicense(Context appContext)
	{
		String sLicenseData = loadLicenseData(appContext);
		boolean licenseIsOK = sLicenseData != null;
		if (licenseIsOK)
			loadLicenseProperties(sLicenseData);
		return licenseIsOK;
	}

	public static String loadLicenseData(Context appContext)
	{
		final File appData_filesDir = appContext.getFilesDir();
		File licenseFile_internal = new File(appData_filesDir, "license.txt");
		try
		{
			if (licenseFile_internal.isFile() == false) {
				File licenseFile_external = new File(SystemInfo.getExtStorageDir(), "TitaniumBackup_license.txt");
				File licenseFile_external_samsung = new File(SystemInfo.getSamsungExtStorageDir(), "TitaniumBackup_license.txt");
				
				if (licenseFile_external.isFile())
					copyLicenseToInternal(appData_filesDir, licenseFile_internal, licenseFile_external);
				else if (licenseFile_external_samsung.isFile())
					copyLicenseToInternal(appData_filesDir, licenseFile_internal, licenseFile_external_samsung);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		String sLicenseData = LicenseFile.validateAndLoad(ciKeySizeBits, all_m,
				licenseFile_internal.getAbsolutePath(), csEncoding, excludedHashes, false);

		return sLicenseData;
	}

	private static void copyLicenseToInternal(final File appData_filesDir, File licenseFile_internal, File licenseFile_external)
			throws IOException
	{
		appData_filesDir.mkdir();
		BufferedReader reader = new BufferedReader(new FileReader(licenseFile_external));
		BufferedWriter writer = new BufferedWriter(new FileWriter(licenseFile_internal));
		for (;;)
		{
			int data = reader.read();
			if (data == -1)
				break;
			writer.write(data);
		}
		writer.close();
	}

	private static void loadLicenseProperties(String sLicenseData)
	{
		PRO_properties = new XProperties();
		
		PRO_properties.load(sLicenseData);
	}
	
	private static File extractSqlite3_fromAssets(Context context)
	{
		File localSqlite3;
		try
		{
			localSqlite3 = new File(context.getApplicationContext().getFilesDir(), "sqlite3");
			
			if (localSqlite3.isFile() == false || localSqlite3.length() != SQLITE3_FILE_LENGTH)
			{
				// extract sqlite from the APK
				String assetName = "sqlite3";
				extractAsset(assetName, localSqlite3, context);

				NormalInvoker normalInvoker = new NormalInvoker(new String[] { "chmod", "755", localSqlite3.getAbsolutePath() });
				normalInvoker.waitFor();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			localSqlite3 = null;
		}
		return localSqlite3;
	}

	private StringBuilder buildStatusText(Handler mHandler, View theView)
	{
		final View rowA = theView.findViewById(R.id.gaga_rowA);
		final View rowB = theView.findViewById(R.id.gaga_rowB);
		final View rowC = theView.findViewById(R.id.gaga_rowC);
		final View rowD = theView.findViewById(R.id.gaga_rowD);
		final View rowE = theView.findViewById(R.id.gaga_rowE);

		StringBuilder allText = new StringBuilder();
		allText.append(getString(R.string.welcome_to_X,
				getString(IS_PRO_VERSION ? R.string.pro_app_name : R.string.app_name))).append("\n");
		
		allText.append(getString(R.string.version_X, getSelfVersionName(this))).append("\n");
		
		if (IS_PRO_VERSION) {
			allText.append("\n");
			
			if (IS_MODACO_VERSION)
				allText.append("★ ").append(getString(R.string.modaco_plus_version)).append("\n");
			else 
				allText.append("★ ").append(getString(R.string.donate_version_thank_you)).append("\n");
				
			String customerName = PRO_properties.get("customerName");
			String customerEmail = PRO_properties.get("customerEmail");
			
			if (canCustomizeUserNameAndEmail()) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				
				String userName = SettingsActivity.getPref_customerName(prefs).trim();
				String userEmail = SettingsActivity.getPref_customerEmail(prefs).trim();
				if (userName.equals("") == false && userEmail.equals("") == false) {
					customerName = userName;
					customerEmail = userEmail;
				}
			}
			if (customerName != null && customerEmail != null) {
				allText.append("★ ").append(getString(R.string.registered_to_X, customerName)).append("\n");
				allText.append("★ ").append(customerEmail).append("\n");
			}
		} else {
			allText.append("\n★ ").append(getString(R.string.free_version)).append("\n");
			allText.append("★ ").append(getString(R.string.more_features_in_donate_version)).append("\n");
		}

		MainApplication mainApp = (MainApplication) getApplicationContext();

		String busyBoxVersion = mainApp.busyBoxVersion;

		final String rootAccessResult;
		if (busyBoxVersion != null)
			rootAccessResult = getString(R.string.ok_busybox_version_X, busyBoxVersion);
		else
			rootAccessResult = getString(R.string.FAILED);

		((TextView) rowA.findViewById(R.id.text_col1)).setText(getString(R.string.root_access)
				+ ":");
		((TextView) rowA.findViewById(R.id.text_col2)).setText(rootAccessResult);

		if (rootAccessAndBusyBoxOK)
		{
			if (mainApp.rootElev_mustShowError) {
				final String theLine_f = mainApp.rootElev_theLine;
				mHandler.post(new SafeRunnable() {
					@Override
					public void safeRun() {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle(R.string.warning);
						builder.setMessage(getString(R.string.whoami_reports_X_instead_of_root,
								theLine_f));
						builder.setPositiveButton(R.string.ok, null);
						builder.show();
					}
				});
			}

			((TextView) rowB.findViewById(R.id.text_col1))
					.setText(getString(R.string.hypershell_fast) + ":");
			if (RootInvoker.isSingleShellEnabled())
				((TextView) rowB.findViewById(R.id.text_col2)).setText(getString(R.string.YES));
			else
				((TextView) rowB.findViewById(R.id.text_col2))
						.setText(getString(R.string.no_donate_version_only));

			((TextView) rowC.findViewById(R.id.text_col1)).setText(getString(R.string.fast_auto_app_install) + ":");
			if (PackageInstaller.HAS_FAST_APP_INSTALL(this))
				((TextView) rowC.findViewById(R.id.text_col2)).setText(getString(R.string.yes_using_hypershell));
			else
				((TextView) rowC.findViewById(R.id.text_col2)).setText(getString(R.string.no_hypershell_needed));
			
			String sqLiteResult = null;
			{
				SqLiteInfo sqLiteInfo = ((MainApplication) getApplicationContext()).sqLiteInfo;
				
				if (sqLiteInfo.sqLiteVersion != null) {
					sqLiteResult = getString(
							sqLiteInfo.isSystemSqLite ? R.string.yes_sqlite_X_from_system
									: R.string.yes_sqlite_X_from_app, sqLiteInfo.sqLiteVersion);
					
					if (mainApp.showWarn_unknownSourcesNotEnabled)
						displaySystemConfigWarning(mHandler, getString(R.string.unknown_sources_not_enabled));

					if (mainApp.showWarn_usbDebuggingNotEnabled &&
							SettingsActivity.getPref_warnIfNoUsbDebug(PreferenceManager.getDefaultSharedPreferences(this)))
						displaySystemConfigWarning(mHandler, getString(R.string.usb_debugging_not_enabled));
					
				} else
					sqLiteResult = getString(R.string.no_market_relinking_disabled);
			}
			((TextView) rowD.findViewById(R.id.text_col1)).setText(getString(R.string.sqlite) + ":");
			((TextView) rowD.findViewById(R.id.text_col2)).setText(sqLiteResult);

			boolean dropboxEnabled = SettingsActivity.getPref_dropboxEnabled(PreferenceManager.getDefaultSharedPreferences(this));
			((TextView) rowE.findViewById(R.id.text_col1)).setText(getString(R.string.dropbox) + ":");
			((TextView) rowE.findViewById(R.id.text_col2)).setText(
					getString(dropboxEnabled ?
							R.string.YES
							:
							IS_PRO_VERSION ? R.string.NO : R.string.no_donate_version_only));
		}
		else
			mHandler.post(new SafeRunnable() {
				@Override
				public void safeRun() {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(R.string.error);
					builder.setMessage(R.string.could_not_acquire_root_privileges);
					builder.setPositiveButton(R.string.ok, null);
					builder.show();
				}
			});
		
		return allText;
	}

	public static SqLiteInfo detectSqLite(Context context)
	{
		String sqlite_executable = "sqlite3";
		String sqLiteVersion = SystemInfo.getSQLiteInfo(sqlite_executable);
		boolean isSystemSqlite = sqLiteVersion != null;
		if (sqLiteVersion == null)
		{
			File local_sqlite3 = extractSqlite3_fromAssets(context);
			if (local_sqlite3 != null) {
				sqlite_executable = local_sqlite3.getAbsolutePath();
				
				sqLiteVersion = SystemInfo.getSQLiteInfo(sqlite_executable);
			}
		}
		if (sqLiteVersion != null)
			SQLITE_EXECUTABLE = sqlite_executable;
		else
			SQLITE_EXECUTABLE = null;

		SqLiteInfo sqLite_y = new SqLiteInfo(sqLiteVersion, isSystemSqlite);
		return sqLite_y;
	}

	private void displaySystemConfigWarning(Handler mHandler, final String message)
	{
		mHandler.post(new SafeRunnable() {
			@Override
			public void safeRun() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(R.string.warning_system_configuration);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
		});
	}

	public static final class SqLiteInfo
	{
		public final String sqLiteVersion;
		public final boolean isSystemSqLite;

		public SqLiteInfo(final String sqLiteVersion, final boolean isSystemSqLite)
		{
			this.sqLiteVersion = sqLiteVersion;

			this.isSystemSqLite = isSystemSqLite;
		}
	}
	
	public static String readSystemSetting(String databaseName, String tableName, String settingName)
		throws IOException, InterruptedException
	{
		String result;
		{
			final RootInvoker rootInvoker = MyDataViewer.execSQL(databaseName,
					"SELECT value FROM " + tableName + " WHERE name = \"" + settingName + "\";");
			
			result = rootInvoker.getStdout().readLine();
			
			rootInvoker.waitFor();
		}
		return result;
	}
	
	public static Vector<MyAppInfo> getListElems_all()
	{
		return listElems_all;
	}

	public static String getFilterDescription() {
		return currentFilterDescription;
	}
	
	public static Vector<MyAppInfo> getListElems_filtered()
	{
		return new Vector<MyAppInfo>(listElems); // listElems is already filtered
	}

	public void setListElems(ArrayList<MyAppInfo> new_listElems, String filterDescription) {
		currentFilterDescription = filterDescription;

		updateTitle();

		theAdapter.clear();
		for (MyAppInfo appInfo : new_listElems) {
			theAdapter.add(appInfo);
		}
	}

	private void updateTitle()
	{
		theInstance
				.setTitle(getString(IS_PRO_VERSION ? R.string.pro_app_name : R.string.app_name)
						+ " - " + currentFilterDescription);
	}

	public void setFilterApplier(FilterParameters fp, Runnable filterApplier) {
		currentFilterParams = fp;
		currentFilterApplier = filterApplier;
	}
	
	public static boolean isCodecSupported(final CODEC codec)
	{
		return codec != CODEC.LZO || MainActivity.isLzoSupported;
	}

	private void showFirstStartMessage(Handler mHandler)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean showFirstStartMessage = prefs.getBoolean("showFirstStartMessage", true);
		if (showFirstStartMessage)
		{
			mHandler.post(new SafeRunnable()
			{
				@Override
				public void safeRun()
				{
					AlertDialog.Builder builder;
					ScrollView scrollView;
					TextView textView;

					{
						builder = new AlertDialog.Builder(MainActivity.this);
						scrollView = (ScrollView) View.inflate(MainActivity.this,
								R.layout.dialog_with_links, null);
						textView = (TextView) scrollView.findViewById(R.id.my_dialog_message);
			
						builder.setTitle(getString(R.string.app_name) + "\n>>> " + getString(R.string.First_Start) + " >>>");
						textView.setText(Html.fromHtml(
								getString(R.string.welcome) + "<br/><br/>" +
								getString(R.string.recommend_problems_button) + "<br/><br/>" +
								getString(R.string.for_more_info_and_tips_about_X,
										getString(R.string.app_name)) + "<br/><br/>" +
								getString(R.string.about_support_html, SUPPORT_URL, SUPPORT_NAME) + "<br/><br/>" +
								getString(R.string.thanks_for_using_my_app) + "<br/><br/>" +
								DEVELOPER_NAME));
						builder.setPositiveButton(R.string.ok, null);
            
						textView.setMovementMethod(LinkMovementMethod.getInstance());
						builder.setView(scrollView);

						builder.show();
					}
					
					prefs.edit().putBoolean("showFirstStartMessage", false).commit();
				}
			});
		}
	}

    public static final String SYS_PROP_PRODUCT_MODEL = "ro.product.model";

    public static final String SYS_PROP_VERSION_RELEASE = "ro.build.version.release";
    
    public static final String SYS_PROP_BUILD_DATE_UTC = "ro.build.date.utc";
    public static final String SYS_PROP_BUILD_DESCRIPTION = "ro.build.description";
    public static final String SYS_PROP_SERIALNO = "ro.serialno";

    public static final String[] ALL_SYS_PROPS = { SYS_PROP_PRODUCT_MODEL, SYS_PROP_VERSION_RELEASE,
    		SYS_PROP_BUILD_DESCRIPTION, SYS_PROP_BUILD_DATE_UTC, SYS_PROP_SERIALNO };
    
    public static final Map<String, String> MACHINE_INFO = new HashMap<String, String>();

	public static void getMachineInfo()
	{
		try {
			for (String theKey : ALL_SYS_PROPS) {
				RootInvoker rootInvoker = new RootInvoker("getprop " + theKey);
				String theData = rootInvoker.getStdout().readLine();
				rootInvoker.waitFor();
				if (theData != null)
				{
					if (theKey.equals(SYS_PROP_BUILD_DESCRIPTION))
					{
						int idx = theData.indexOf(", SSH password:");
						if (idx != -1)
							theData = theData.substring(0, idx);
					}
					
					MACHINE_INFO.put("sys_" + theKey, theData);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	static public interface Callback_NextActionAt {
		void run(long nextActionAt);
	}
	
	public static void service_reloadSchedules_X(final Context context, final Callback_NextActionAt callback)
	{
		final ServiceConnection mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				Log.i(MainActivity.class.toString(), "onServiceConnected()");
				SchedulerRemoteInterface mService = SchedulerRemoteInterface.Stub.asInterface(service);
				
				try
				{
					long nextActionAt = mService.reloadSchedules();
					
					Toast.makeText(context, R.string.new_schedules_are_in_effect, Toast.LENGTH_SHORT).show();
					
					callback.run(nextActionAt);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
				
				context.unbindService(this);
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};

		context.bindService(new Intent(context, SchedulerService.class),
				mConnection, Context.BIND_AUTO_CREATE);
	}

	public static void reloadApp(boolean doRun, Context context)
	{
		BackupArchives.invalidateCache();
		
		if (theInstance != null)
			theInstance.finish();
		theAdapter = null;
		MyProgressDialog.mWakeLock = null;

		((MainApplication) context.getApplicationContext()).myInit();

		if (doRun)
		{
			Intent myIntent = new Intent(context, MainActivity.class);
			context.startActivity(myIntent);
		}
	}
	
	private void onResumeOrChangeTab()
	{
		TabHost theTabHost = getTabHost();
		if (theTabHost != null)
		{
			String currentTabTag = getTabHost().getCurrentTabTag();
			if (TAB_ID_WELCOME.equals(currentTabTag))
				for (FreeSpaceGauge gauge : freeSpaceIndicators)
				{
					if (gauge != null)
						gauge.refresh();
				}
		}
	}
	
	public static boolean canCustomizeUserNameAndEmail()
	{
		return IS_MARKET_PAID_VERSION;
	}
	
	@Override
	public boolean onSearchRequested()
	{
		MyFilterDialog filterDialog = new MyFilterDialog(this);
		filterDialog.show();
		
		return true;
	}

}
