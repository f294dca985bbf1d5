/*
 * Handles taps in the recommended-apps list by opening a view intent for the tapped entry.
 */
package app.backup;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

final class AppClickListener implements AdapterView.OnItemClickListener {

	private RecommendedAppsActivity activity;

	AppClickListener(RecommendedAppsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		RecommendedAppsActivity.AppEntry entry = (RecommendedAppsActivity.AppEntry) activity.appAdapter
				.getItem(position);
		// An entry's own url is used when set; otherwise a market details URI is built from its
		// package name.
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				entry.url != null ? Uri.parse(entry.url) : Uri
						.parse("market://details?id=" + entry.packageName)));
	}

}
