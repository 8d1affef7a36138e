/*
 * Part of the stand-in for LitePal 1.x (no registry serves it): maps model classes onto SQLite.
 * Table = class simple name lowercased; an "id" integer key; one lowercased column per
 * non-static, non-transient field of a stored type (numbers, boolean, char, String, Date,
 * byte[]), inherited ones included. A model's own int/long "id" field mirrors the key. A field
 * List<X> with X a model adds the column "<table>_id" to X's table. Tables are created or
 * extended with new columns on first use in each database. Also binds query values, null
 * included, and reads rows back into objects.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Schema {

    private static final Map<SQLiteDatabase, Set<Class<?>>> READY = new WeakHashMap<>();
    private static final Map<SQLiteDatabase, Set<Class<?>>> CREATED = new WeakHashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private Schema() {
    }

    /**
     * Creates or extends the table of cls in db (once per database) and returns its name. A table already made is
     * answered without the creation lock, so a thread inside a transaction never waits for a thread that waits for
     * that transaction's connection.
     */
    public static String table(SQLiteDatabase db, Class<?> cls) {
        synchronized (CREATED) {
            Set<Class<?>> created = CREATED.get(db);
            if (created != null && created.contains(cls)) return tableName(cls);
        }
        String table = create(db, cls);
        synchronized (CREATED) {
            CREATED.computeIfAbsent(db, k -> new HashSet<>()).add(cls);
        }
        return table;
    }

    private static synchronized String create(SQLiteDatabase db, Class<?> cls) {
        String table = tableName(cls);
        Set<Class<?>> ready = READY.get(db);
        if (ready == null) {
            ready = new HashSet<>();
            READY.put(db, ready);
        }
        if (ready.add(cls)) {
            Map<String, String> columns = new LinkedHashMap<>();
            for (Field f : fields(cls)) {
                columns.put(column(f), sqlType(f.getType()));
            }
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                    .append(" (id integer primary key autoincrement");
            for (Map.Entry<String, String> c : columns.entrySet()) {
                sql.append(", \"").append(c.getKey()).append("\" ").append(c.getValue());
            }
            db.execSQL(sql.append(')').toString());
            addMissing(db, table, columns);
            for (Field f : associations(cls)) {
                Map<String, String> fk = new LinkedHashMap<>();
                fk.put(table + "_id", "integer");
                addMissing(db, table(db, manySide(f)), fk);
            }
        }
        return table;
    }

    private static void addMissing(SQLiteDatabase db, String table, Map<String, String> columns) {
        Set<String> have = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            int name = c.getColumnIndex("name");
            while (c.moveToNext()) {
                have.add(c.getString(name).toLowerCase(Locale.ROOT));
            }
        }
        for (Map.Entry<String, String> c : columns.entrySet()) {
            if (!have.contains(c.getKey())) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + c.getKey() + "\" " + c.getValue());
            }
        }
    }

    static String tableName(Class<?> cls) {
        return cls.getSimpleName().toLowerCase(Locale.ROOT);
    }

    static String column(Field f) {
        return f.getName().toLowerCase(Locale.ROOT);
    }

    /** Stored fields of cls and its superclasses, the key field left out. */
    static List<Field> fields(Class<?> cls) {
        List<Field> list = FIELDS.get(cls);
        if (list == null) {
            list = new ArrayList<>();
            Set<String> names = new HashSet<>();
            for (Field f : all(cls)) {
                String name = column(f);
                if (sqlType(f.getType()) != null && !name.equals("id") && !name.equals("_id")
                        && names.add(name)) {
                    list.add(f);
                }
            }
            FIELDS.put(cls, list);
        }
        return list;
    }

    /** The model's own int/long field named id (or _id), or null. */
    static Field idField(Class<?> cls) {
        for (Field f : all(cls)) {
            String name = column(f);
            Class<?> t = f.getType();
            if ((name.equals("id") || name.equals("_id")) && (t == long.class || t == Long.class
                    || t == int.class || t == Integer.class)) {
                return f;
            }
        }
        return null;
    }

    /** Fields List<X> (any Collection) whose X is a model. */
    static List<Field> associations(Class<?> cls) {
        List<Field> list = new ArrayList<>();
        for (Field f : all(cls)) {
            if (manySide(f) != null) list.add(f);
        }
        return list;
    }

    private static Class<?> manySide(Field f) {
        if (!Collection.class.isAssignableFrom(f.getType())) return null;
        Type g = f.getGenericType();
        if (!(g instanceof ParameterizedType)) return null;
        Type arg = ((ParameterizedType) g).getActualTypeArguments()[0];
        return arg instanceof Class && DataSupport.class.isAssignableFrom((Class<?>) arg)
                ? (Class<?>) arg : null;
    }

    private static List<Field> all(Class<?> cls) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class || t == Date.class) {
            return "integer";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "real";
        }
        if (t == String.class || t == char.class || t == Character.class) return "text";
        if (t == byte[].class) return "blob";
        return null;
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when v is what the field holds before anything is assigned (null, 0, false). */
    static boolean isDefault(Class<?> t, Object v) {
        if (v == null) return true;
        if (!t.isPrimitive()) return false;
        if (v instanceof Boolean) return !(Boolean) v;
        if (v instanceof Character) return (Character) v == 0;
        return ((Number) v).doubleValue() == 0;
    }

    /** The value a column gets for a field marked with setToDefault. */
    static Object defaultOf(Class<?> t) {
        if (!t.isPrimitive()) return null;
        return t == boolean.class ? Boolean.FALSE : (Object) 0L;
    }

    /** Column names are quoted in the SQL written here, as a field may be named like a keyword (index). */
    static void put(ContentValues cv, String name, Object v) {
        String column = '"' + name + '"';
        if (v == null) cv.putNull(column);
        else if (v instanceof Boolean) cv.put(column, (Boolean) v ? 1 : 0);
        else if (v instanceof Float || v instanceof Double) cv.put(column, ((Number) v).doubleValue());
        else if (v instanceof Number) cv.put(column, ((Number) v).longValue());
        else if (v instanceof Date) cv.put(column, ((Date) v).getTime());
        else if (v instanceof byte[]) cv.put(column, (byte[]) v);
        else cv.put(column, v.toString());
    }

    static void bind(SQLiteProgram p, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object v = args[i];
            if (v == null) p.bindNull(i + 1);
            else if (v instanceof Boolean) p.bindLong(i + 1, (Boolean) v ? 1 : 0);
            else if (v instanceof Float || v instanceof Double) p.bindDouble(i + 1, ((Number) v).doubleValue());
            else if (v instanceof Number) p.bindLong(i + 1, ((Number) v).longValue());
            else if (v instanceof Date) p.bindLong(i + 1, ((Date) v).getTime());
            else if (v instanceof byte[]) p.bindBlob(i + 1, (byte[]) v);
            else p.bindString(i + 1, v.toString());
        }
    }

    /** rawQuery that also binds null values (as SQL NULL). */
    static Cursor query(SQLiteDatabase db, String sql, Object[] args) {
        return db.rawQueryWithFactory((d, driver, editTable, q) -> {
            bind(q, args);
            return new SQLiteCursor(driver, editTable, q);
        }, sql, null, null);
    }

    /** Runs an UPDATE or DELETE and returns the number of rows it changed. */
    static int execute(SQLiteDatabase db, String sql, Object[] args) {
        SQLiteStatement st = db.compileStatement(sql);
        try {
            bind(st, args);
            return st.executeUpdateDelete();
        } finally {
            st.close();
        }
    }

    /** A new object of cls holding the cursor's current row. */
    static <T> T load(Class<T> cls, Cursor c) {
        T o = newInstance(cls);
        for (Field f : fields(cls)) {
            int i = c.getColumnIndex(column(f));
            if (i < 0 || c.isNull(i)) continue;
            set(f, o, read(c, i, f.getType()));
        }
        int i = c.getColumnIndex("id");
        if (i >= 0 && !c.isNull(i)) {
            long id = c.getLong(i);
            if (o instanceof DataSupport) ((DataSupport) o).assignId(id);
            else assignIdField(o, id);
        }
        return o;
    }

    static void assignIdField(Object o, long id) {
        Field f = idField(o.getClass());
        if (f == null) return;
        Class<?> t = f.getType();
        set(f, o, t == int.class || t == Integer.class ? (Object) (int) id : (Object) id);
    }

    private static Object read(Cursor c, int i, Class<?> t) {
        if (t == boolean.class || t == Boolean.class) return c.getLong(i) != 0;
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == short.class || t == Short.class) return c.getShort(i);
        if (t == byte.class || t == Byte.class) return (byte) c.getInt(i);
        if (t == float.class || t == Float.class) return c.getFloat(i);
        if (t == double.class || t == Double.class) return c.getDouble(i);
        if (t == char.class || t == Character.class) {
            String s = c.getString(i);
            return s.isEmpty() ? '\0' : s.charAt(0);
        }
        if (t == Date.class) return new Date(c.getLong(i));
        if (t == byte[].class) return c.getBlob(i);
        return c.getString(i);
    }

    /** No-argument constructor if any, else the shortest one, fed zero, false, "" or null. */
    private static <T> T newInstance(Class<T> cls) {
        Constructor<?>[] all = cls.getDeclaredConstructors();
        Arrays.sort(all, Comparator.comparingInt(Constructor::getParameterCount));
        Exception last = null;
        for (Constructor<?> ctor : all) {
            Class<?>[] types = ctor.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = blank(types[i]);
            }
            try {
                ctor.setAccessible(true);
                return cls.cast(ctor.newInstance(args));
            } catch (Exception e) {
                last = e;
            }
        }
        throw new IllegalStateException("cannot create " + cls.getName(), last);
    }

    private static Object blank(Class<?> t) {
        if (t == String.class) return "";
        if (t == boolean.class || t == Boolean.class) return false;
        if (t == char.class || t == Character.class) return '\0';
        if (t == int.class || t == Integer.class) return 0;
        if (t == long.class || t == Long.class) return 0L;
        if (t == short.class || t == Short.class) return (short) 0;
        if (t == byte.class || t == Byte.class) return (byte) 0;
        if (t == float.class || t == Float.class) return 0f;
        if (t == double.class || t == Double.class) return 0d;
        return null;
    }
}
