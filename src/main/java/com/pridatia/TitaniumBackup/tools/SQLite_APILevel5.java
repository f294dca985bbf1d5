package com.pridatia.TitaniumBackup.tools;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.util.Log;

/** SQLite helpers that need API level 5 */
public final class SQLite_APILevel5 {
	/**
	 * This will keep the DB version 'unchanged'.
	 * 
	 * Call this while the database transaction is open,
	 * ie call it inside your onUpgrade()/onDowngrade() callback.
	 */
	public static void refuseToDowngradeDB(final SQLiteDatabase db, final int srcVersion) {
		Log.e(SQLite.class.getName(), "Refusing to downgrade database: " + db.getPath());
		
		// ==- Hack -==
	      // Close the transaction
	      db.endTransaction();
	      
	      // Re-open it, restoring the version on commit
	      db.beginTransactionWithListener(new SQLiteTransactionListener() {
	         public void onBegin() { }
	         // The replacement transaction writes srcVersion back when it commits.
	         public void onCommit() { db.setVersion(srcVersion); }
	         public void onRollback() { }
	      });		
	}
}
