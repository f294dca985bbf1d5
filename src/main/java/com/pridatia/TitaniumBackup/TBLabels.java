/*
 * Keeps a process-wide in-memory copy of the label tables and writes label-to-package assignments
 * back to the database. The first read through getAll, getLabelsForPackage or getLabel_forId loads
 * the labels and packages tables into three structures. Later reads use that copy until invalidate
 * drops it. The two save methods write straight to the database without touching the copy, so
 * callers must invalidate afterwards for cached reads to see the change. getPackagesForLabel skips
 * the copy and queries the database on each call.
 */
package com.pridatia.TitaniumBackup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridatia.TitaniumBackup.MyFilterDialog.LabelType;
import com.pridatia.TitaniumBackup.MyFilterDialog.id_label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class TBLabels {
	/**
	 * Null means not loaded, and each cached reader reloads when it sees null.
	 */
	private static AllLabelData allLabelData = null;
	/**
	 * allLabels is sorted by name and labelId_to_label indexes the same objects by id.
	 * packageName_to_labels reuses those same label instances rather than creating copies.
	 */
	private static final class AllLabelData {
		public final ArrayList<MyFilterDialog.id_label> allLabels;
		public final Map<Long, MyFilterDialog.id_label> labelId_to_label;
		public final Map<String, ArrayList<MyFilterDialog.id_label>> packageName_to_labels;
		public AllLabelData(
				ArrayList<MyFilterDialog.id_label> allLabels2,
				Map<Long, MyFilterDialog.id_label> labelId_to_label2,
				Map<String, ArrayList<MyFilterDialog.id_label>> packageName_to_labels2) {
			allLabels = allLabels2;
			labelId_to_label = labelId_to_label2;
			packageName_to_labels = packageName_to_labels2;
		}
	}
	
	/** Invalidate the label cache in here. Must be called whenever the contents of the Labels tables are modified, directly or indirectly
	 */
	public static void invalidate() {
		allLabelData = null;
	}
	
	private static void loadEverythingFromDB(Context context) {
		SQLiteDatabase dummy;
		dummy = new CustomDB(context).getReadableDatabase();
		SQLiteDatabase DB = dummy;
		
		ArrayList<id_label> allLabels = new ArrayList<id_label>();
		{
			Cursor cursor = DB.query("labels", new String [] {"_id", "labelName", "labelColor"} /* fields */, null /* where */, null /* whereArgs */,
					null /* groupBy */, null /* having */, "labelName" /* orderBy */);
			while (cursor.moveToNext()) {
				final long label_id = cursor.getLong(0);
				final String label_name = cursor.getString(1);
				final int label_color = cursor.getInt(2);
				// Every label is tagged TITANIUM_BACKUP here, and labelContainsPackage matches on
				// that type.
				allLabels.add(new id_label(LabelType.TITANIUM_BACKUP, label_id, label_name, label_color));
			}
			cursor.close();
		}
		
		final Map<Long, id_label> labelId_to_label = new HashMap<Long, id_label>();
		for (id_label label : allLabels)
			labelId_to_label.put(label.id, label);
		
		
		final Map<String /* package name */ , ArrayList<id_label>> packageName_to_labels = new HashMap<String, ArrayList<id_label>>();
		{
			final Cursor cursor = DB.query("packages", new String [] {"id_label", "packageName"} /* fields */, null /* where */, null /* whereArgs */,
					null /* groupBy */, null /* having */, null /* orderBy */);
			while (cursor.moveToNext()) {
				final long labelId = cursor.getLong(0);
				final String packageName = cursor.getString(1);
				
				// Each packages row is one package-label pair, and rows for the same package
				// accumulate into one list. For example, rows (3,"a") and (5,"a") give "a" ->
				// [label 3, label 5].
				ArrayList<id_label> labels = packageName_to_labels.get(packageName);
				if (labels == null) {
					labels = new ArrayList<id_label>();
					packageName_to_labels.put(packageName, labels);
				}
				// A label id with no matching labels row makes get return null, and that null is
				// added to the list.
				labels.add(labelId_to_label.get(labelId));
			}
			cursor.close();
		}
		
		DB.close();

		allLabelData = new AllLabelData(allLabels, labelId_to_label, packageName_to_labels);
	}
	
	public static void getAll(List<id_label> listElems, Context context) {
		if (allLabelData == null)
			loadEverythingFromDB(context);
		
		// The labels are inserted at index 0, ahead of anything the caller already put in the
		// list.
		listElems.addAll(0, allLabelData.allLabels);
	}
	
	/** Gets all labels.
	 */
	public static List<id_label> getAll(Context context) {
		final ArrayList<id_label> result = new ArrayList<id_label>();
		getAll(result, context);
		return result;
	}
	
	public static boolean labelContainsPackage(id_label item, String packageName, Context context) {
		for (id_label theItem : getLabelsForPackage(packageName, context))
			if (theItem.type == LabelType.TITANIUM_BACKUP && theItem.id == item.id)
				return true;
		
		return false;
	}
	
	/**
	 * Replaces the package's assignments: it deletes all of the package's rows, then inserts one
	 * row for each label with isChecked set. The deletes and inserts are committed together in one
	 * transaction.
	 */
	public static void saveLabelAssignments_byPackage(SQLiteDatabase DB, String packageName, Vector<id_label> labels, Context context) {
		DB.beginTransaction();

		{ // remove the existing label assignments of that package
			DB.delete("packages", "packageName = ?", new String [] { packageName });
		}
		
		// now save the checked labels for that package
		
		final ContentValues values = new ContentValues();
		values.put("packageName", packageName);
		for (id_label item : labels) {
			if (item.isChecked) {
				// The same ContentValues is reused, so only id_label changes between inserts.
				values.put("id_label", item.id);
				DB.insert("packages", null, values);
			}
		}
		
		DB.setTransactionSuccessful();
		DB.endTransaction();
	}
	
	/**
	 * Replaces the label's assignments in one transaction: it deletes all of the label's rows,
	 * then inserts one row per package name in the set.
	 */
	public static void saveLabelAssignments_byLabel(SQLiteDatabase DB, id_label item, Set<String> packages) {
		DB.beginTransaction();

		{ // remove the existing package assignments of that label
			DB.delete("packages", "id_label = ?", new String [] { Long.toString(item.id) });
		}
		
		// now assign the label to each of the given packages
		
		final ContentValues values = new ContentValues();
		values.put("id_label", item.id);
		for (String packageName : packages) {
			values.put("packageName", packageName);
			DB.insert("packages", null, values);
		}
		
		DB.setTransactionSuccessful();
		DB.endTransaction();
	}
	
	public static ArrayList<id_label> getLabelsForPackage(final String packageName, final Context context) {
		if (allLabelData == null)
			loadEverythingFromDB(context);

		// This returns the cached list itself, so a caller that modifies it also modifies the
		// cache.
		ArrayList<id_label> result = allLabelData.packageName_to_labels.get(packageName);
		
		if (result == null)
			result = new ArrayList<id_label>();

		return result;
	}

	public static Collection<String> getPackagesForLabel(final id_label listElem, final Context context) {
		final ArrayList<String> result = new ArrayList<String>();
		
		final CustomDB dummy = new CustomDB(context);
		SQLiteDatabase DB = dummy.getReadableDatabase();
		// This reads the packages table directly, so unlike the cached readers it sees writes made
		// since the last load.
		Cursor cursor = DB.query("packages", new String [] {"packageName"} /* fields */, "id_label = " + listElem.id /* where */, null /* whereArgs */,
				null /* groupBy */, null /* having */, null /* orderBy */);
		while (cursor.moveToNext()) {
			final String packageName = cursor.getString(0);
			
			result.add(packageName);
		}
		cursor.close();
		
		DB.close();
		
		return result;
	}
	
	public static id_label getLabel_forId(Long filterByLabelId, Context context) {
		if (allLabelData == null)
			loadEverythingFromDB(context);

		// Returns null when no label has that id.
		return allLabelData.labelId_to_label.get(filterByLabelId);
	}
}
