package app.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/** Saves the labels picked for one app (the selected items). */
final class BackupItemAdapter implements Runnable {
	private final Context context;
	private final AppEntry app;
	private final ArrayList<BackupItem> items;

	BackupItemAdapter(Context context, AppEntry app, ArrayList<BackupItem> items) {
		this.context = context;
		this.app = app;
		this.items = items;
	}

	@Override
	public final void run() {
		SQLiteDatabase db = new LabelDatabaseHelper(context).getWritableDatabase();
		LabelStore.savePackageLabels(db, app.packageName, items, context);
		db.close();
		LabelStore.reset();
	}
}
