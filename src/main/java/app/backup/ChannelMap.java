package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores filter settings in the "filters" database: one filters row per filter, one criteria row
 * per criterion type and one params row per value.
 */
final class ChannelMap {
    /** Reserved filter names. */
    enum FilterType { _CUSTOM }

    /** Criterion types. */
    enum Table { FLAG, SEARCH_TEXT, LABELS_TB, PROPERTY }

    private static final Field[] FLAGS;

    static {
        ArrayList<Field> flags = new ArrayList<Field>();
        for (Field f : FilterDialog.FilterSettings.class.getDeclaredFields()) {
            if (f.getType() == boolean.class) {
                f.setAccessible(true);
                flags.add(f);
            }
        }
        FLAGS = flags.toArray(new Field[flags.size()]);
    }

    /** The criteria of a filter as "TYPE value" strings, in a stable order. */
    private static ArrayList<String> criteria(FilterDialog.FilterSettings f) {
        ArrayList<String> r = new ArrayList<String>();
        try {
            for (Field flag : FLAGS) {
                if (flag.getBoolean(f)) r.add(Table.FLAG + " " + flag.getName());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (f.searchText.length() != 0) r.add(Table.SEARCH_TEXT + " " + f.searchText);
        // Label values start with "<id>-", which LabelDeleteClickListener relies on.
        for (BackupItem bi : f.selectedLabels) r.add(Table.LABELS_TB + " " + bi.size + "-" + bi.type + "-" + bi.name);
        for (Map.Entry<String, HashSet<String>> e : f.checkedProperties.entrySet()) {
            for (String v : e.getValue()) {
                if (v != null) r.add(Table.PROPERTY + " " + e.getKey() + "=" + v);
            }
        }
        Collections.sort(r);
        return r;
    }

    /** Two filters with the same key select the same apps. */
    static String filterKey(FilterDialog.FilterSettings f) {
        return criteria(f).toString();
    }

    static boolean isReserved(String name) {
        return name.startsWith("_");
    }

    /** Parses a stored filter id; anything else (e.g. "all" or a label list) gives null. */
    static Long parseIdOrNull(String s) {
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Saves a filter. isTemp makes it the active filter (an unsaved one replaces the "_CUSTOM"
     * row); updateDb overwrites the row f.sortKey, otherwise a row is added. False on failure, e.g.
     * a name already in use.
     */
    static boolean writeFilter(FilterDialog.FilterSettings f, boolean isTemp, boolean updateDb, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            if (isTemp) {
                cv.put("isActive", false);
                db.update("filters", cv, null, null);
                if (f.sortKey == null) db.delete("filters", "name = ?", new String[] { f.filterType });
            }
            cv.put("name", f.filterType);
            cv.put("isActive", isTemp);
            long id;
            if (updateDb && f.sortKey != null) {
                id = f.sortKey;
                if (db.update("filters", cv, "_id = ?", new String[] { Long.toString(id) }) != 1) return false;
                db.delete("criteria", "id_filter = ?", new String[] { Long.toString(id) });
            } else {
                id = db.insertOrThrow("filters", null, cv);
                if (!isTemp) f.sortKey = id;
            }
            String type = null;
            long criterion = 0;
            for (String c : criteria(f)) {
                int sp = c.indexOf(' ');
                if (!c.substring(0, sp).equals(type)) {
                    type = c.substring(0, sp);
                    ContentValues crit = new ContentValues();
                    crit.put("id_filter", id);
                    crit.put("type", type);
                    criterion = db.insertOrThrow("criteria", null, crit);
                }
                ContentValues param = new ContentValues();
                param.put("id_criterion", criterion);
                param.put("value", c.substring(sp + 1));
                db.insertOrThrow("params", null, param);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Loads the filter with this id, or the active one when id is null and active is set. A missing
     * filter gives null, or the default filter when the active one was asked for.
     */
    static FilterDialog.FilterSettings loadFilter(Long id, boolean active, SQLiteDatabase db) {
        Cursor c = (id != null) ? db.query("filters", new String[] { "_id", "name" }, "_id = ?", new String[] { id.toString() }, null, null, null)
                : db.query("filters", new String[] { "_id", "name" }, "isActive = 1", null, null, null, null);
        FilterDialog.FilterSettings f = new FilterDialog.FilterSettings();
        boolean found = c.moveToNext();
        if (found) {
            f.filterType = c.getString(1);
            f.sortKey = isReserved(f.filterType) ? null : c.getLong(0);
            id = c.getLong(0);
        }
        c.close();
        if (!found) return active && id == null ? f : null;
        try {
            for (Field flag : FLAGS) flag.setBoolean(f, false);
            c = db.rawQuery("SELECT criteria.type, params.value FROM criteria INNER JOIN params ON criteria._id = params.id_criterion WHERE criteria.id_filter = ?",
                    new String[] { id.toString() });
            while (c.moveToNext()) {
                String v = c.getString(1);
                switch (Table.valueOf(c.getString(0))) {
                    case FLAG:
                        FilterDialog.FilterSettings.class.getDeclaredField(v).setBoolean(f, true);
                        break;
                    case SEARCH_TEXT:
                        f.searchText = v;
                        break;
                    case LABELS_TB:
                        String[] p = v.split("-", 3);
                        f.selectedLabels.add(new BackupItem(BackupItem.BackupKind.valueOf(p[1]), Long.parseLong(p[0]), p[2], 0));
                        break;
                    case PROPERTY:
                        int eq = v.indexOf('=');
                        HashSet<String> set = f.checkedProperties.get(v.substring(0, eq));
                        if (set == null) f.checkedProperties.put(v.substring(0, eq), set = new HashSet<String>());
                        set.add(v.substring(eq + 1));
                        break;
                }
            }
            c.close();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return f;
    }

    /** The saved (not reserved) filters, id to name, by name. */
    static Map<Long, String> getChannelMap(Context context) {
        Map<Long, String> r = new LinkedHashMap<Long, String>();
        SQLiteDatabase db = new FilterDatabaseHelper(context).getReadableDatabase();
        Cursor c = db.query("filters", new String[] { "_id", "name" }, null, null, null, null, "name");
        while (c.moveToNext()) {
            if (!isReserved(c.getString(1))) r.put(c.getLong(0), c.getString(1));
        }
        c.close();
        db.close();
        return r;
    }

    static String getChannelName(long id, Context context) {
        return getChannelMap(context).get(id);
    }
}
