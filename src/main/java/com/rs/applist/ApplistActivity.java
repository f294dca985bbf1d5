/*
 * Shows a fixed list of related apps in a list screen. onCreate builds every entry with its icon,
 * package name, title and description, hands the list to an adapter and attaches a click listener.
 * bindView copies one entry into the views of a list row.
 */
package com.rs.applist;

import android.app.ListActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.pridatia.TitaniumBackup.R;

import java.util.ArrayList;

public class ApplistActivity extends ListActivity {

	AppListAdapter adapter;
	Context context;
	PackageManager pm;
	LayoutInflater inflater;
	/**
	 * Filled once in onCreate, before the adapter is built from it, so rows appear in the order
	 * the entries are added.
	 */
	private final ArrayList<AppEntry> apps = new ArrayList<AppEntry>();
	
	/**
	 * Fills the views of a list row with the given app entry.
	 */
	void bindView(AppEntry entry, ViewHolder holder) {
		// Each view is null-checked, so a row layout that lacks any of these views still binds
		// without failing.
		if (holder.icon != null) {
			holder.icon.setImageDrawable(entry.icon);
		}
		if (holder.name != null) {
			holder.name.setText(entry.name);
			// A TextView must be selected before it will marquee-scroll text that is too long to
			// fit.
			holder.name.setSelected(true);
		}
		if (holder.extraView != null) {
			// The extra view is hidden on every row this screen binds.
			holder.extraView.setVisibility(View.GONE);
		}
		if (holder.description != null) {
			holder.description.setText(entry.description);
			holder.description.setTextColor(Color.YELLOW);
		}
		if (holder.status != null) {
			// Apps that are not installed get an empty status, so only installed apps show a
			// label.
			holder.status.setText(entry.isInstalled() ? "Installed" : "");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.related_apps);

		context = this;
		pm = getPackageManager();
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

		apps.add(new AppEntry(this, getResources().getDrawable(R.drawable.ic_app_autokiller), "com.rs.autokiller", "AutoKiller Memory Optimizer", "Speed up android's inner memory routines"));
		apps.add(new AppEntry(this, getResources().getDrawable(R.drawable.ic_app_autorun), "com.rs.autorun", "Autorun Manager", "Control application startups"));
		apps.add(new AppEntry(this, getResources().getDrawable(R.drawable.ic_app_titanium_backup_pro), "com.pridatia.TitaniumBackupPro", "Titanium Backup PRO Key \u2605 root", "More Titanium power: App freezer, multi backups, 0-click restore & MORE."));
		apps.add(new AppEntry(this, getResources().getDrawable(R.drawable.ic_app_timedia), "com.pridatia.MediaSync", "Titanium Media Sync", "The reliable & battery-friendly way to sync your files to/from Dropbox & FTP."));
		apps.add(new AppEntry(this, getResources().getDrawable(R.drawable.lookout_icon_black_54x52), "com.lookout", "Lookout Security & Antivirus", "Secure your phone, download Lookout! Antivirus, phone locator, data backup & more!", "http://lookout.go2cloud.org/aff_c?offer_id=4&aff_id=YOUR_AFFILIATE_ID&aff_sub=TitaniumTrack&aff_sub2=TitaniumBackup&aff_sub3=Featured_App&source=Partner"));
		apps.add(new AppEntry(this, getResources().getDrawable(R.drawable.ic_app_juice), "com.latedroid.juicedefender", "Juice Defender", "Reclaim your battery! Save power and extend battery life"));
		apps.add(new AppEntry(this, getResources().getDrawable(R.drawable.ic_app_gps), "com.eclipsim.gpsstatus2", "GPS Status & Toolbox", "The ultimate gps toolbox"));

		// The activity is passed twice, once as itself and once as the context field, which holds
		// the same object.
		adapter = new AppListAdapter(this, context, apps);
		setListAdapter(adapter);
		
		getListView().setOnItemClickListener(new AppClickListener(this));
	}
}
