/*
 * Stands in for LitePal 1.x (org.litepal.crud.ClusterQuery), which no registry serves: what
 * DataSupport.where/select/order return. The parts chain in any order and build one SELECT over
 * the model's table in the current database: where(clause, values for its "?"...), select(columns)
 * (id is always read too), order(clause), limit(n), offset(n).
 */
package org.litepal.crud;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;
import org.litepal.crud.async.FindMultiExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClusterQuery {

    private String[] columns;
    private String where;
    private Object[] args = new Object[0];
    private String order;
    private Integer limit;
    private Integer offset;

    ClusterQuery() {
    }

    public ClusterQuery select(String... columns) {
        this.columns = columns;
        return this;
    }

    public ClusterQuery where(String... conditions) {
        if (conditions != null && conditions.length > 0) {
            where = conditions[0];
            args = Arrays.copyOfRange(conditions, 1, conditions.length, Object[].class);
        }
        return this;
    }

    ClusterQuery whereArgs(String clause, Object[] values) {
        where = clause;
        args = values;
        return this;
    }

    public ClusterQuery order(String column) {
        order = column;
        return this;
    }

    public ClusterQuery limit(int value) {
        limit = value;
        return this;
    }

    public ClusterQuery offset(int value) {
        offset = value;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return run(modelClass, order, limit);
    }

    public <T> FindMultiExecutor findAsync(Class<T> modelClass) {
        return new FindMultiExecutor(() -> find(modelClass));
    }

    /** First row in the given order (by id when none), or null. */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> rows = run(modelClass, order != null ? order : "id", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Last row in the given order (by id when none), or null. */
    public <T> T findLast(Class<T> modelClass) {
        List<T> rows = run(modelClass, order != null ? order : "id", limit);
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /** Number of matching rows; select, order, limit and offset play no part. */
    public int count(Class<?> modelClass) {
        SQLiteDatabase db = LitePal.getDatabase();
        String sql = "SELECT COUNT(*) FROM " + Schema.table(db, modelClass) + clause();
        try (Cursor c = Schema.query(db, sql, args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private String clause() {
        return where != null && !where.trim().isEmpty() ? " WHERE " + where : "";
    }

    private <T> List<T> run(Class<T> modelClass, String orderBy, Integer rows) {
        SQLiteDatabase db = LitePal.getDatabase();
        String table = Schema.table(db, modelClass);
        StringBuilder sql = new StringBuilder("SELECT ");
        if (columns == null || columns.length == 0) {
            sql.append('*');
        } else {
            sql.append(String.join(", ", columns));
            if (!Arrays.asList(columns).contains("id")) sql.append(", id");
        }
        sql.append(" FROM ").append(table).append(clause());
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        if (rows != null || offset != null) {
            sql.append(" LIMIT ").append(rows != null ? rows : -1);
            if (offset != null) sql.append(" OFFSET ").append(offset);
        }
        List<T> list = new ArrayList<>();
        try (Cursor c = Schema.query(db, sql.toString(), args)) {
            while (c.moveToNext()) {
                list.add(Schema.load(modelClass, c));
            }
        }
        return list;
    }
}
