/*
 * Stands in for LitePal 1.x (org.litepal.crud.DataSupport), which no registry serves: the base
 * class of the app's models, over Android's SQLite (see Schema for the mapping).
 * - save(): inserts every stored field, or updates the row when the object is already saved.
 * - Updates (save of a saved object, saveOrUpdate on a match, update(id), updateAll) write only
 *   fields that differ from their Java default (null, 0, false), plus those marked with
 *   setToDefault(field), which are written as 0/false/null; the marks are cleared afterwards.
 * - saveOrUpdate(where, values...) updates the matching rows, or inserts when none match.
 * - Static queries work on the current database (LitePal.use); "?" take the given values.
 * Its own state is transient, so Gson and the table mapping skip it.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.litepal.LitePal;
import org.litepal.crud.async.FindMultiExecutor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DataSupport {

    private transient long baseObjId;
    private transient Set<String> toDefault;
    private transient Map<String, Long> foreignKeys;

    // ---- instance ----

    public boolean save() {
        SQLiteDatabase db = LitePal.getDatabase();
        Schema.table(db, getClass());
        db.beginTransaction();
        try {
            persist(db);
            db.setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            Log.e("LitePal", "save failed", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public boolean saveOrUpdate(String... conditions) {
        if (conditions == null || conditions.length == 0) return save();
        SQLiteDatabase db = LitePal.getDatabase();
        Schema.table(db, getClass());
        db.beginTransaction();
        try {
            String table = Schema.table(db, getClass());
            Object[] args = tail(conditions);
            List<Long> ids = new ArrayList<>();
            try (Cursor c = Schema.query(db, "SELECT id FROM " + table + " WHERE " + conditions[0], args)) {
                while (c.moveToNext()) ids.add(c.getLong(0));
            }
            if (ids.isEmpty()) {
                persist(db);
            } else {
                changed(db, table, conditions[0], args);
                assignId(ids.get(0));
                saveAssociations(db, table);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            Log.e("LitePal", "saveOrUpdate failed", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public int update(long id) {
        SQLiteDatabase db = LitePal.getDatabase();
        return changed(db, Schema.table(db, getClass()), "id = ?", new Object[]{id});
    }

    public int updateAll(String... conditions) {
        SQLiteDatabase db = LitePal.getDatabase();
        boolean all = conditions == null || conditions.length == 0;
        return changed(db, Schema.table(db, getClass()), all ? null : conditions[0],
                all ? new Object[0] : tail(conditions));
    }

    /**
     * Goes through delete(getClass(), id), so associated rows are left in place here, unlike
     * LitePal, whose instance delete also clears the data that references this record.
     */
    public int delete() {
        if (baseObjId <= 0) return 0;
        int rows = delete(getClass(), baseObjId);
        baseObjId = 0;
        return rows;
    }

    public void setToDefault(String fieldName) {
        if (toDefault == null) toDefault = new HashSet<>();
        toDefault.add(fieldName.toLowerCase(Locale.ROOT));
    }

    // ---- static ----

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery().where(conditions);
    }

    public static ClusterQuery select(String... columns) {
        return new ClusterQuery().select(columns);
    }

    public static ClusterQuery order(String column) {
        return new ClusterQuery().order(column);
    }

    public static <T> T find(Class<T> modelClass, long id) {
        return new ClusterQuery().whereArgs("id = ?", new Object[]{id}).findFirst(modelClass);
    }

    public static <T> T findFirst(Class<T> modelClass) {
        return new ClusterQuery().findFirst(modelClass);
    }

    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        return query(ids).find(modelClass);
    }

    public static <T> FindMultiExecutor findAllAsync(Class<T> modelClass, long... ids) {
        return query(ids).findAsync(modelClass);
    }

    public static int count(Class<?> modelClass) {
        return new ClusterQuery().count(modelClass);
    }

    /** sql[0] is the statement, the rest the values of its "?". The caller closes the cursor. */
    public static Cursor findBySQL(String... sql) {
        return Schema.query(LitePal.getDatabase(), sql[0], tail(sql));
    }

    /**
     * Deletes only this table's row, so rows in other tables that point at it through a
     * "<table>_id" column stay behind; LitePal's own delete(modelClass, id) also removes the
     * associated data that references the deleted record.
     */
    public static int delete(Class<?> modelClass, long id) {
        SQLiteDatabase db = LitePal.getDatabase();
        return Schema.execute(db, "DELETE FROM " + Schema.table(db, modelClass) + " WHERE id = ?",
                new Object[]{id});
    }

    /**
     * Deletes only the matching rows of the model's own table; LitePal's deleteAll(modelClass,
     * ...) also removes the data in other tables that references them.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = LitePal.getDatabase();
        return deleteRows(db, Schema.table(db, modelClass), conditions);
    }

    public static int deleteAll(String tableName, String... conditions) {
        return deleteRows(LitePal.getDatabase(), tableName, conditions);
    }

    public static <T extends DataSupport> void saveAll(Collection<T> collection) {
        SQLiteDatabase db = LitePal.getDatabase();
        for (T model : collection) Schema.table(db, model.getClass());
        db.beginTransaction();
        try {
            for (T model : collection) {
                model.persist(db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- internals ----

    void assignId(long id) {
        baseObjId = id;
        Schema.assignIdField(this, id);
    }

    private static ClusterQuery query(long[] ids) {
        ClusterQuery q = new ClusterQuery();
        if (ids != null && ids.length > 0) {
            StringBuilder in = new StringBuilder("id IN (");
            Object[] args = new Object[ids.length];
            for (int i = 0; i < ids.length; i++) {
                in.append(i == 0 ? "?" : ", ?");
                args[i] = ids[i];
            }
            q.whereArgs(in.append(')').toString(), args);
        }
        return q;
    }

    private static Object[] tail(String[] parts) {
        return Arrays.copyOfRange(parts, 1, parts.length, Object[].class);
    }

    private static int deleteRows(SQLiteDatabase db, String table, String[] conditions) {
        boolean all = conditions == null || conditions.length == 0;
        return Schema.execute(db, "DELETE FROM " + table + (all ? "" : " WHERE " + conditions[0]),
                all ? new Object[0] : tail(conditions));
    }

    /** Inserts a new object with all its fields, or updates the saved one's row. */
    void persist(SQLiteDatabase db) {
        String table = Schema.table(db, getClass());
        if (baseObjId > 0) {
            changed(db, table, "id = ?", new Object[]{baseObjId});
        } else {
            ContentValues values = new ContentValues();
            for (Field f : Schema.fields(getClass())) {
                Schema.put(values, Schema.column(f), Schema.get(f, this));
            }
            if (foreignKeys != null) {
                for (Map.Entry<String, Long> fk : foreignKeys.entrySet()) {
                    values.put(fk.getKey(), fk.getValue());
                }
            }
            assignId(db.insertOrThrow(table, "id", values));
            toDefault = null;
        }
        saveAssociations(db, table);
    }

    /** Writes the changed and setToDefault-marked fields into the rows matching where. */
    private int changed(SQLiteDatabase db, String table, String where, Object[] whereArgs) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Field f : Schema.fields(getClass())) {
            String column = Schema.column(f);
            Object v = Schema.get(f, this);
            if (toDefault != null && toDefault.contains(column)) {
                columns.add(column);
                values.add(Schema.defaultOf(f.getType()));
            } else if (!Schema.isDefault(f.getType(), v)) {
                columns.add(column);
                values.add(v);
            }
        }
        if (foreignKeys != null) {
            for (Map.Entry<String, Long> fk : foreignKeys.entrySet()) {
                columns.add(fk.getKey());
                values.add(fk.getValue());
            }
        }
        toDefault = null;
        if (columns.isEmpty()) return 0;
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "\"" : ", \"").append(columns.get(i)).append("\" = ?");
        }
        if (where != null && !where.trim().isEmpty()) sql.append(" WHERE ").append(where);
        values.addAll(Arrays.asList(whereArgs));
        return Schema.execute(db, sql.toString(), values.toArray());
    }

    /** Points the models in this object's List<model> fields at its row ("<table>_id"). */
    private void saveAssociations(SQLiteDatabase db, String table) {
        for (Field f : Schema.associations(getClass())) {
            Collection<?> items = (Collection<?>) Schema.get(f, this);
            if (items == null) continue;
            String column = table + "_id";
            for (Object item : items) {
                DataSupport model = (DataSupport) item;
                if (model.foreignKeys == null) model.foreignKeys = new HashMap<>();
                model.foreignKeys.put(column, baseObjId);
                if (model.baseObjId > 0) {
                    Schema.execute(db, "UPDATE " + Schema.table(db, model.getClass()) + " SET " + column
                            + " = ? WHERE id = ?", new Object[]{baseObjId, model.baseObjId});
                }
            }
        }
    }
}
