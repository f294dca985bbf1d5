/*
 * Builds the content of a tab that lists schedule channels. It inflates the layout, installs a
 * SyncItemAdapter on the activity, fills it through refresh and connects three buttons. refresh
 * opens a cursor on the v_channels_lastEvent view and puts one SCHEDULE entry per row into the
 * activity's adapter. The cursor stays open in the package-visible field until the next refresh.
 * LastEventServiceConnection uses bindScheduleService and showNextWakeup to fetch the next wakeup
 * time and display it.
 */
package app.backup;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.ArrayList;

public final class LastEventTabFactory implements TabHost.TabContentFactory
{
	final MainActivity activity;
	Cursor cursor;
	private final ScheduleDbHelper dbHelper;

	public LastEventTabFactory(MainActivity paramMainActivity)
	{
		this.activity = paramMainActivity;
		this.cursor = null;
		this.dbHelper = new ScheduleDbHelper(this.activity);
	}

	public final void refresh()
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
	// Closes the previous cursor before replacing it, so each refresh leaves only one cursor open.
	if (this.cursor != null)
		this.cursor.close();
		this.cursor = db.query("v_channels_lastEvent", null, null, null, null, null, null);
		// The adapter gets one SCHEDULE entry per row, so its size matches the cursor's row count;
		// for example, 3 channels give 3 entries.
		int numChannels = this.cursor.getCount();
		MainActivity.getSyncAdapter(this.activity).clear();
		for (int i = 0; i < numChannels; i++) {
		MainActivity.getSyncAdapter(this.activity).add(MainActivity.SyncType.SCHEDULE);
		}
		MainActivity.populateSyncList(null, null, null, null, MainActivity.getSyncAdapter(this.activity), this.activity);
	}

	static void bindScheduleService(LastEventTabFactory factory, View view)
	{
		LastEventServiceConnection connection = new LastEventServiceConnection(factory, view);
		// 1 = Context.BIND_AUTO_CREATE
		factory.activity.bindService(new Intent(factory.activity, ScheduleService.class), connection, 1);
	}

	static void showNextWakeup(LastEventTabFactory factory, View view, long wakeup)
	{
		TextView textView = (TextView)view.findViewById(2131296543);
		// A value of -1 takes the second branch, with a fixed message. Any other value is
		// formatted as a date and time into a string resource.
		if (wakeup != -1L)
		{
			textView.setTextColor(-16711936);
			String str = factory.activity.getString(2131165525, new Object[] { DateTimeFormatter.formatDateTime(wakeup) });
			textView.setText(str);
		}
		else
		{
			textView.setTextColor(-65536);
			textView.setText(2131165526);
		}
	}

	@Override
	public final View createTabContent(String paramString)
	{
		// The Handler is created on the thread that builds the tab and is passed to the adapter
		// together with refreshRunnable.
		Handler localHandler = new Handler();
		View localView = ((LayoutInflater)this.activity.getSystemService("layout_inflater")).inflate(2130903120, null);
		ListView localListView = (ListView)localView.findViewById(2131296542);
		RefreshTabRunnable refreshRunnable = new RefreshTabRunnable(this, localView);
		// The adapter must be set on the activity before refresh runs, because refresh clears and
		// fills the activity's adapter.
		MainActivity.setSyncAdapter(this.activity, new SyncItemAdapter(this, this.activity, 2130903121, new ArrayList(), localHandler, refreshRunnable, localView));
		localListView.setAdapter(MainActivity.getSyncAdapter(this.activity));
		refresh();

		((Button)localView.findViewById(2131296546)).setOnClickListener(new StartSettingsClickListener(this));

		ActionClickListener2 localDoItClickListener = new ActionClickListener2(this, localView);
		((Button)localView.findViewById(2131296544)).setOnClickListener(localDoItClickListener);
		ChannelCreateClickListener createScheduleClickListener = new ChannelCreateClickListener(this, refreshRunnable);
		((Button)localView.findViewById(2131296545)).setOnClickListener(createScheduleClickListener);
		return localView;
	}
}
