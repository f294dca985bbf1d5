/*
 * Creates the "filters" SQLite database at version 1: a filters table with an isActive index,
 * criteria rows linked by id_filter, and params rows linked by id_criterion. Delete triggers
 * cascade down the chain, and a view flattens it into one row per filter, criterion and param.
 */
package app.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class FilterDatabaseHelper extends SQLiteOpenHelper {
   public FilterDatabaseHelper(Context context) {
      super(context, "filters", null, 1);
   }

   public final void onCreate(SQLiteDatabase db) {
      // Names are UNIQUE and NOT NULL, so inserting a duplicate or missing name fails.
      String sql = "CREATE TABLE filters (_id " + "INTEGER PRIMARY KEY AUTOINCREMENT, name " + "VARCHAR UNIQUE NOT NULL, isActive " + "BOOLEAN NOT NULL DEFAULT '0')";
      db.execSQL(sql);
      sql = "CREATE INDEX filters_isActive_idx ON " + "filters(isActive)";
      db.execSQL(sql);
      sql = "CREATE TABLE criteria (_id " + "INTEGER PRIMARY KEY " + "AUTOINCREMENT, id_filter " + "INTEGER NOT NULL, type VARCHAR NOT NULL)";
      db.execSQL(sql);
      sql = "CREATE TABLE params (_id " + "INTEGER PRIMARY KEY " + "AUTOINCREMENT, id_criterion " + "INTEGER NOT NULL, value VARCHAR NOT NULL)";
      db.execSQL(sql);
      // Deleting a filter deletes its criteria, and each of those deletes fires the next trigger,
      // which removes that criterion's params.
      sql = "CREATE TRIGGER fkd_criteria_id_filter " + "BEFORE DELETE ON filters " + "FOR EACH ROW BEGIN DELETE FROM " + "criteria WHERE id_filter = OLD._id; END";
      db.execSQL(sql);
      sql = "CREATE TRIGGER fkd_params_id_criterion " + "BEFORE DELETE ON criteria " + "FOR EACH ROW BEGIN DELETE FROM " + "params WHERE id_criterion = OLD._id; END";
      db.execSQL(sql);
      // Inner joins mean a filter with no criteria, or a criterion with no params, does not appear
      // in the view.
      sql = "CREATE VIEW v_filters_criteria_params AS " + "SELECT filters._id _id, filters.isActive isActive, " + "filters.name name, criteria.type type, params.value value " + "FROM filters INNER JOIN criteria ON filters._id = criteria.id_filter " + "INNER JOIN params ON criteria._id = params.id_criterion";
      db.execSQL(sql);
      // Runs the upgrade path from version 1 to 1, which only does the downgrade check, right
      // after the schema is built.
      this.onUpgrade(db, 1, 1);
   }

   public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      if(DatabaseMigrator.checkDowngrade(db, oldVersion, newVersion)) {
         return;
      }
   }
}
