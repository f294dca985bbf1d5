/*
 * Reads and writes labels and their package links in a SQLite database that has a labels table and
 * a packages table pairing a label id with a package name. Lookups by id, by package and for the
 * full list go through a static cache that loadCache builds in one pass on first use. reset drops
 * the cache so the next lookup reloads it. getPackageNames and both save methods use the database
 * directly and never update the cache, so cached lookups return old data until reset is called.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LabelStore
{
  /**
   * Null means not loaded. Only loadCache sets it and only reset clears it.
   */
  private static LabelCache cache = null;

  /**
   * Queries on every call, bypassing the cache. It returns an empty list when no row links the
   * label, and closes the cursor and the database before returning.
   */
  public static ArrayList<String> getPackageNames(long paramLong, Context paramContext)
  {
    ArrayList<String> paramValues = new ArrayList<String>();
    SQLiteDatabase localSQLiteDatabase = new LabelDatabaseHelper(paramContext).getReadableDatabase();
    Cursor localCursor = localSQLiteDatabase.query("packages", new String[] { "packageName" }, "id_label = " + paramLong, null, null, null, null);
    while (localCursor.moveToNext())
      paramValues.add(localCursor.getString(0));
    localCursor.close();
    localSQLiteDatabase.close();
    return paramValues;
  }

  public static ArrayList<BackupItem> getAllLabels(Context paramContext)
  {
    ArrayList<BackupItem> localArrayList = new ArrayList<BackupItem>();
    fillLabels(localArrayList, paramContext);
    return localArrayList;
  }

  public static ArrayList<BackupItem> getLabelsForPackage(String paramString, Context paramContext)
  {
    if (cache == null)
    	loadCache(paramContext);
    // This is the cached list itself, so a caller that changes it changes the cache. A package
    // with no labels instead gets a fresh empty list, never null.
    ArrayList<BackupItem> localArrayList = (ArrayList<BackupItem>)cache.labelsByPackage.get(paramString);
    if (localArrayList == null)
    	localArrayList = new ArrayList<BackupItem>();
    return localArrayList;
  }

  public static ArrayList<String> getPackageNames(BackupItem paramLabel, Context paramContext)
  {
    // The item's size field holds the label's row id, because loadCache stores _id there.
    return getPackageNames(paramLabel.size, paramContext);
  }

  public static void reset()
  {
    cache = null;
  }

  /**
   * Replaces every label link of one package: it deletes that package's rows, then inserts one row
   * per selected label. The transaction runs on the caller's database, which this method leaves
   * open. One ContentValues is reused, and only id_label changes between inserts.
   */
  public static void savePackageLabels(SQLiteDatabase db, String packageName, ArrayList<BackupItem> labels, Context context)
  {
    db.beginTransaction();
    db.delete("packages", "packageName = ?", new String[] { packageName });
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("packageName", packageName);
    Iterator<BackupItem> localIterator = labels.iterator();
    while (localIterator.hasNext())
    {
      BackupItem label = localIterator.next();
      if (label.selected)
      {
        localContentValues.put("id_label", Long.valueOf(label.size));
        db.insert("packages", null, localContentValues);
      }
    }
    // Marking success before endTransaction makes the delete and all inserts commit together.
    db.setTransactionSuccessful();
    db.endTransaction();
  }

  /**
   * Counterpart of savePackageLabels keyed by label. It removes all packages of the label, then
   * links each name in the set, so an empty set leaves the label with no packages.
   */
  public static void savePackageNames(SQLiteDatabase paramSQLiteDatabase, BackupItem paramBackupItem, Set<String> paramSet)
  {
    paramSQLiteDatabase.beginTransaction();
    paramSQLiteDatabase.delete("packages", "id_label = ?", new String[] { Long.toString(paramBackupItem.size) });
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("id_label", Long.valueOf(paramBackupItem.size));
    Iterator<String> localIterator = paramSet.iterator();
    while (localIterator.hasNext())
    {
      String str = localIterator.next();
      localContentValues.put("packageName", str);
      paramSQLiteDatabase.insert("packages", null, localContentValues);
    }
    paramSQLiteDatabase.setTransactionSuccessful();
    paramSQLiteDatabase.endTransaction();
  }

  public static void fillLabels(List<BackupItem> paramList, Context context)
  {
    if (cache == null)
    	loadCache(context);
    // Inserts the cached labels, sorted by name, at index 0, ahead of any items already in the
    // list.
    paramList.addAll(0, cache.labels);
  }

  /**
   * True when the package's cached labels include one of the kind loadCache creates whose id
   * equals the given label's id. The given label's own kind is not checked.
   */
  public static boolean hasLabel(BackupItem paramLabel, String paramString, Context context)
  {
    Iterator<BackupItem> labels = getLabelsForPackage(paramString, context).iterator();
    while (true)
    {
      if (labels.hasNext())
      {
        BackupItem label = labels.next();
        // Skips labels of another kind or another id. The loop ends only by returning true on a
        // match, or false once the iterator is exhausted.
        if ((label.type != BackupItem.BackupKind.TITANIUM_BACKUP) || (label.size != paramLabel.size))
          continue;
        return true;
      }
      return false;
    }
  }

  public static BackupItem getLabel(long paramLong, Context paramContext)
  {
    if (cache == null)
    	loadCache(paramContext);
    // Returns null for an id that is not in the labels table.
    return (BackupItem)cache.labelsById.get(Long.valueOf(paramLong));
  }

  /**
   * Builds all three cache views from two queries: labels ordered by labelName, then every
   * packages row grouped by package name. For example, rows (3, "a") and (5, "a") give "a" ->
   * [label 3, label 5].
   */
  private static void loadCache(Context context)
  {
    SQLiteDatabase db = new LabelDatabaseHelper(context).getReadableDatabase();
    ArrayList<BackupItem> labels = new ArrayList<BackupItem>();
    Cursor cursor = db.query("labels", new String[] { "_id", "labelName", "labelColor" }, null, null, null, null, "labelName");
    while (cursor.moveToNext())
    {
      BackupItem label = new BackupItem(BackupItem.BackupKind.TITANIUM_BACKUP, cursor.getLong(0), cursor.getString(1), cursor.getInt(2));
      labels.add(label);
    }
    cursor.close();
    Map<Long, BackupItem> labelsById = new HashMap<Long, BackupItem>();
    Iterator<BackupItem> labelsIter = labels.iterator();
    while (labelsIter.hasNext())
    {
      BackupItem label = labelsIter.next();
      labelsById.put(label.size, label);
    }
    Map<String, ArrayList<BackupItem>> labelsByPackage = new HashMap<String, ArrayList<BackupItem>>();
    cursor = db.query("packages", new String[] { "id_label", "packageName" }, null, null, null, null, null);
    while (cursor.moveToNext())
    {
      long l = cursor.getLong(0);
      String str = cursor.getString(1);
      ArrayList<BackupItem> arrayList = labelsByPackage.get(str);
      if (arrayList == null)
      {
        arrayList = new ArrayList<BackupItem>();
        labelsByPackage.put(str, arrayList);
      }
      // A packages row whose id has no label in the labels table adds null to that package's list.
      arrayList.add(labelsById.get(Long.valueOf(l)));
    }
    cursor.close();
    db.close();
    cache = new LabelCache(labels, labelsById, labelsByPackage);
}


/**
 * Holds one loaded snapshot. The fields are final, but the list and maps they point to can still
 * be changed.
 */
static final class LabelCache
{
public final ArrayList<BackupItem> labels;
public final Map<Long, BackupItem> labelsById;
public final Map<String, ArrayList<BackupItem>> labelsByPackage;

public LabelCache(ArrayList<BackupItem> paramArrayList, Map<Long, BackupItem> paramMap, Map<String, ArrayList<BackupItem>> paramMap1)
{
this.labels = paramArrayList;
this.labelsById = paramMap;
this.labelsByPackage = paramMap1;
}
}
}
