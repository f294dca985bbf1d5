/*
 * Changelog screen that loads a remote text page into a WebView, with rate and close buttons wired
 * to their listeners. The ChangelogWebViewClient it installs is given the progress bar and the
 * view.
 */
package com.pridatia.TitaniumBackup;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

public final class ViewChangelogActivity extends Activity {
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.changelog_viewer);
		final Button rate = (Button) findViewById(R.id.button_rate);
		final Button close = (Button) findViewById(R.id.button_close);
		final ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
		final WebView web = (WebView) findViewById(R.id.web_view);

		// The rate button's text embeds the app name, read from MainApplication's resource id.
		rate.setText(getString(R.string.rate_app_X, getString(MainApplication.getAppNameResId())));
		rate.setOnClickListener(new RateAppListener(this));
		close.setOnClickListener(new CloseChangelogListener(this));

		final ChangelogWebViewClient client = new ChangelogWebViewClient(this, progress, web);
		web.setWebViewClient(client);
		// The page loads asynchronously, after onCreate has returned.
		web.loadUrl("http://changelog.example/android/titanium_backup_changelog.txt");
	}
}
