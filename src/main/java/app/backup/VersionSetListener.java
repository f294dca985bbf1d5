/*
 * Transaction listener that sets the given database's version when its transaction commits and
 * does nothing on begin or rollback.
 */
package app.backup;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;

final class VersionSetListener implements SQLiteTransactionListener {
    private SQLiteDatabase database;
    private int version;

    VersionSetListener(SQLiteDatabase db, int newVersion) {
        database = db;
        version = newVersion;
    }

    @Override
    public final void onBegin() { }

    @Override
    public final void onCommit() {
        database.setVersion(version);
    }

    @Override
    public final void onRollback() { }
}
