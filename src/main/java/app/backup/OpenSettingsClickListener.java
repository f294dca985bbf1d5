/*
 * Opens the PrefUtils activity on one preference screen. The screen name is passed as an extra,
 * and request code 3 lets the hosting activity recognise the result.
 */
package app.backup;

import android.content.Intent;
import android.view.View;

final class OpenSettingsClickListener implements View.OnClickListener {
    private String screenName;
    private SyncItemAdapter adapter;

    OpenSettingsClickListener(SyncItemAdapter argAdapter, String argScreenName) {
        adapter = argAdapter;
        screenName = argScreenName;
    }

    @Override public final void onClick(View v) {
        Intent intent = new Intent(adapter.tabFactory.activity, PrefUtils.class);
        intent.putExtra("com.example.intent.extra.SCREEN_NAME", screenName);
        adapter.tabFactory.activity.startActivityForResult(intent, 3);
    }
}
