/*
 * Shows a fixed list of recommended apps, each with an icon, title, description and "Installed"
 * marker, and sends taps to AppClickListener. onCreate stores the activity, its PackageManager and
 * LayoutInflater in fields before building the adapter. AppEntry and AppListAdapter reach these
 * fields through the enclosing instance when rows are drawn.
 */
package app.backup;

import android.app.ListActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class RecommendedAppsActivity extends ListActivity {

	/**
	 * Holds one list row's data. url is null unless given, which makes the click handler fall back
	 * to a market page for packageName.
	 */
	final class AppEntry {
		private RecommendedAppsActivity enclosingObject = RecommendedAppsActivity.this;
		public AppEntry(Drawable icon, String packageName, String title, String description) {
			this(icon, packageName, title, description, null);
		}
		public AppEntry(Drawable icon, String packageName, String title, String description, String url) {
			this.icon = icon;
			this.packageName = packageName;
			this.title = title;
			this.description = description;
			this.url = url;
		}
		public Drawable icon;
		public String packageName;
		public String title;
		public String description;
		public String url;
		
		/**
		 * The app counts as installed when getPackageInfo finds the package; NameNotFoundException
		 * means it is absent. The package manager is queried each time a row is bound, so the
		 * marker follows installs and removals when rows redraw.
		 */
		public final boolean isInstalled(Context context) {
			try {
				String versionName = enclosingObject.packageManager.getPackageInfo(packageName, 0).versionName;
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	final class AppListAdapter extends ArrayAdapter<AppEntry> {
		private final ArrayList<AppEntry> items;
		private RecommendedAppsActivity enclosingObject;

		public AppListAdapter(Context context, int textViewResourceId, ArrayList<AppEntry> items) {
			super(context, R.layout.appitem, items);
			this.enclosingObject = RecommendedAppsActivity.this;
			this.items = items;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Child views are looked up once when a row is inflated and cached in its tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				convertView = enclosingObject.inflater.inflate(R.layout.appitem, null);
				holder = new ViewHolder();
				holder.rootView = (RelativeLayout) convertView;
				holder.iconView = (ImageView) convertView.findViewById(R.id.item_icon);
				holder.titleView = (TextView) convertView.findViewById(R.id.item_title);
				holder.linkView = (TextView) convertView.findViewById(R.id.item_link);
				holder.descriptionView = (TextView) convertView.findViewById(R.id.item_description);
				holder.installedView = (TextView) convertView.findViewById(R.id.item_installed);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AppEntry i = items.get(position);
			// Each child view is null-checked, so a layout missing one of the ids still binds the
			// rest. The link view is always hidden.
			if (i != null) {
				if (holder.iconView != null) {
					holder.iconView.setImageDrawable(i.icon);
				}
				if (holder.titleView != null) {
					holder.titleView.setText(i.title);
					holder.titleView.setSelected(true);
				}
				if (holder.linkView != null) {
					holder.linkView.setVisibility(View.GONE);
				}
				if (holder.descriptionView != null) {
					holder.descriptionView.setText(i.description);
					holder.descriptionView.setTextColor(Color.YELLOW);
				}
				if (holder.installedView != null) {
					holder.installedView.setText(i.isInstalled(enclosingObject.activity)?"Installed":"");
				}
			}
			return convertView;
		}
	}

	/**
	 * Per-row cache of child views, stored as the row view's tag.
	 */
	static final class ViewHolder {
		RelativeLayout rootView;
		ImageView iconView;
		TextView titleView;
		TextView linkView;
		TextView descriptionView;
		TextView installedView;
	}

	/**
	 * Set to this in onCreate and used as the Context for installed checks and for the adapter.
	 */
	private RecommendedAppsActivity activity;
	private LayoutInflater inflater;
	private PackageManager packageManager;
	private final ArrayList<AppEntry> entries = new ArrayList<AppEntry>();
	/**
	 * Package-visible because AppClickListener reads entries from it by position.
	 */
	AppListAdapter appAdapter;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.other_apps);
		activity = this;
		packageManager = getPackageManager();
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Entries appear in the order they are added. Only the fifth one carries its own url; the
		// others open a market page for their package.
		entries.add(new AppEntry(getResources().getDrawable(R.drawable.com_rs_autokiller), "com.rs.autokiller", "AutoKiller Memory Optimizer", "Speed up android's inner memory routines"));
		entries.add(new AppEntry(getResources().getDrawable(R.drawable.com_rs_autorun), "com.rs.autorun", "Autorun Manager", "Control application startups"));
		entries.add(new AppEntry(getResources().getDrawable(R.drawable.backup_pro), "com.examplevendor.ExampleBackupPro", "Example Backup PRO Key \u2605 root", "More Example power: App freezer, multi backups, 0-click restore & MORE."));
		entries.add(new AppEntry(getResources().getDrawable(R.drawable.media_sync), "com.examplevendor.MediaSync", "Example Media Sync", "The reliable & battery-friendly way to sync your files to/from Dropbox & FTP."));
		entries.add(new AppEntry(getResources().getDrawable(R.drawable.lk), "com.lookout", "Lookout Security & Antivirus", "Secure your phone, download Lookout! Antivirus, phone locator, data backup & more!", "http://lookout.go2cloud.org/aff_c?offer_id=4&aff_id=AFFILIATE_ID&aff_sub=ExampleVendor&aff_sub2=ExampleBackup&aff_sub3=Featured_App&source=Partner"));
		entries.add(new AppEntry(getResources().getDrawable(R.drawable.juice_defender), "com.latedroid.juicedefender", "Juice Defender", "Reclaim your battery! Save power and extend battery life"));
		entries.add(new AppEntry(getResources().getDrawable(R.drawable.com_eclipsim_gpsstatus), "com.eclipsim.gpsstatus2", "GPS Status & Toolbox", "The ultimate gps toolbox"));
		appAdapter = new AppListAdapter(activity, R.layout.appitem, entries);
		setListAdapter(appAdapter);
		// The listener receives this activity to reach appAdapter and startActivity.
		getListView().setOnItemClickListener(new AppClickListener(this));
	}

}
