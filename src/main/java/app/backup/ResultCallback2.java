package app.backup;

import android.content.Context;

import java.util.Map;

/**
 * Background task behind IntegrateClickListener: turns each listed Dalvik cache file into an odex
 * next to its system APK.
 */
final class ResultCallback2 extends DeferredTask {
	private final IntegrateClickListener listener;

	ResultCallback2(IntegrateClickListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		Context context = listener.context;
		Map<String, String> files = listener.extras;
		String title = context.getString(R.string.integrate_dalvik_cache);
		owner.show(title, context.getString(R.string.please_wait), files.size(), null, context);
		int i = 0, done = 0;
		// Keys are cache paths, values the system APKs they belong to.
		for (String apk : files.values()) {
			owner.updateProgress(title, apk, i++);
			if (PathUtils.integrateOdex(apk, apk, context))
				done++;
		}
		owner.dismiss();
		owner.showToast(context.getString(R.string.integrate_dalvik_done, done, files.size()), NotificationHelper.NotificationStyle.STYLE_BASIC, null);
		owner.release();
	}
}
