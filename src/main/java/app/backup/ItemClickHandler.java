/*
 * Handles taps in SqlExecutor's file list. Rows that carry a table reference read that table's
 * column names from its database and open a column chooser. Directory, file and database rows do
 * nothing.
 */
package app.backup;

import android.app.Dialog;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

final class ItemClickHandler
implements AdapterView.OnItemClickListener {
    final SqlExecutor dialog;

    ItemClickHandler(SqlExecutor sqlExecutor) {
        this.dialog = sqlExecutor;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SqlExecutor.TableRef tableRef = this.dialog.adapter.getItem(position).source;
        // Only table rows are built with a TableRef; every other FileEntry has a null source.
        if (tableRef == null) {
            return;
        }
        // Without an initialized LicenseChecker, the tap gives a 50 ms vibration and a toast
        // instead of the chooser.
        if (!LicenseChecker.isInitialized()) {
            ((Vibrator)this.dialog.getContext().getSystemService("vibrator")).vibrate(50L);
            ToastHelper.showToast(ToastHelper.appContext.getString(2131165600), 0);
            return;
        }
        // A TreeSet hands the chooser column names sorted and without duplicates.
        SortedSet<String> columnNames = new TreeSet<String>();
        // Read failures are only printed, which leaves the set empty and ends in the empty-set
        // toast below.
        try {
            MarketDatabase.readColumnNames(columnNames, tableRef.databasePath, tableRef.tableName, true);
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
        if (columnNames.isEmpty()) {
            ToastHelper.showToast(this.dialog.getContext().getString(2131166004, new Object[]{tableRef.tableName}), 1);
            return;
        }
        ArrayList columns = new ArrayList();
        for (String columnName : columnNames) {
            // Every column starts checked except "_id".
            columns.add(new SqlExecutor.ColumnItem(columnName, Boolean.valueOf(!columnName.equals("_id"))));
        }
        Dialog chooser = new FileChooserDialog(this, this.dialog.getContext(), columns, tableRef);
        chooser.setTitle(2131166000);
        chooser.show();
    }
}
