/*
 * Replaces the afinal library's FinalDb (net.tsz.afinal), which is not available: a small object
 * store on Android's SQLite with only the members this app uses. A class annotated @Table(name)
 * is kept in that table, one column per declared non-static, non-transient field of a simple type
 * (int, long, short, byte, boolean, float, double, their boxes, String); the @Id field (or a field
 * named "id" or "_id") is the primary key, autoincrement when it is an int or long. Tables are
 * created on first use, as afinal did. Every value goes to SQLite as a bound parameter.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FinalDb {

    private static final String TAG = "FinalDb";

    /**
     * Called when the database on disk has an older version than the one passed to create.
     */
    public interface DbUpdateListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private static final Map<Class<?>, TableInfo> tableInfos = new HashMap<>();

    private final SQLiteDatabase db;
    private final boolean debug;
    private final Set<String> checkedTables = new HashSet<>();

    private FinalDb(Context context, String dbName, boolean debug, int dbVersion, DbUpdateListener listener) {
        this.debug = debug;
        this.db = new DbHelper(context.getApplicationContext(), dbName, dbVersion, listener).getWritableDatabase();
    }

    public static FinalDb create(Context context, String dbName, boolean isDebug, int dbVersion, DbUpdateListener dbUpdateListener) {
        return new FinalDb(context, dbName, isDebug, dbVersion, dbUpdateListener);
    }

    /**
     * Inserts entity as a new row. An autoincrement id is written back into the entity's id field.
     */
    public void save(Object entity) {
        TableInfo info = checkTable(entity.getClass());
        ContentValues values = info.toValues(entity, !info.autoIncrement);
        debugSql("insert into " + info.tableName + " " + values);
        long rowId = db.insert(info.quotedName, null, values);
        // afinal's save leaves the entity's id field as it was and offers saveBindId for writing
        // the new id back. This save writes the row id into an int or long key whenever the insert
        // succeeds, and db.insert answers -1 when it fails.
        if (rowId != -1 && info.autoIncrement) {
            info.setId(entity, rowId);
        }
    }

    /**
     * Writes every column of entity into the row with the entity's id.
     */
    public void update(Object entity) {
        TableInfo info = checkTable(entity.getClass());
        Object id = info.getId(entity);
        if (id == null) {
            throw new IllegalArgumentException("update: " + info.tableName + " entity has no id");
        }
        ContentValues values = info.toValues(entity, false);
        debugSql("update " + info.tableName + " " + values + " where id=" + id);
        db.update(info.quotedName, values, quote(info.idColumn) + "=?", new String[]{String.valueOf(id)});
    }

    public void deleteById(Class<?> clazz, Object id) {
        TableInfo info = checkTable(clazz);
        debugSql("delete from " + info.tableName + " where id=" + id);
        db.delete(info.quotedName, quote(info.idColumn) + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * All rows of clazz's table; orderBy is an SQL ORDER BY clause without the keywords, or null.
     */
    public <T> List<T> findAll(Class<T> clazz, String orderBy) {
        return findAllByWhere(clazz, null, null, orderBy);
    }

    /**
     * Rows matching strWhere (an SQL condition with ? placeholders, or null for all rows), whose
     * values come from whereArgs.
     */
    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String[] whereArgs, String orderBy) {
        // afinal's findAllByWhere takes no whereArgs and expects the values to be written into
        // strWhere already. Here they go to SQLite as bound values for the ? placeholders in
        // strWhere, and a null whereArgs suits a condition that has no placeholders.
        TableInfo info = checkTable(clazz);
        debugSql("select from " + info.tableName + " where " + strWhere + " order by " + orderBy);
        List<T> result = new ArrayList<>();
        Cursor cursor = db.query(info.quotedName, null, strWhere, whereArgs, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                result.add(info.fromCursor(clazz, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private synchronized TableInfo checkTable(Class<?> clazz) {
        TableInfo info = getTableInfo(clazz);
        if (!checkedTables.contains(info.tableName)) {
            String sql = info.createSql();
            debugSql(sql);
            db.execSQL(sql);
            checkedTables.add(info.tableName);
        }
        return info;
    }

    private void debugSql(String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static synchronized TableInfo getTableInfo(Class<?> clazz) {
        TableInfo info = tableInfos.get(clazz);
        if (info == null) {
            info = new TableInfo(clazz);
            tableInfos.put(clazz, info);
        }
        return info;
    }

    /**
     * Table name, key and columns of one class, read by reflection.
     */
    private static class TableInfo {
        final String tableName;
        final String quotedName;
        final Field idField;
        final String idColumn;
        final boolean autoIncrement;
        final Map<String, Field> columns = new LinkedHashMap<>();

        TableInfo(Class<?> clazz) {
            Table table = clazz.getAnnotation(Table.class);
            tableName = table != null && table.name().length() > 0 ? table.name() : clazz.getName().replace('.', '_');
            quotedName = quote(tableName);

            Field idF = null;
            String idCol = null;
            Field namedId = null;
            for (Field f : clazz.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || sqlType(f.getType()) == null) {
                    continue;
                }
                f.setAccessible(true);
                Id id = f.getAnnotation(Id.class);
                if (id != null && idF == null) {
                    idF = f;
                    idCol = id.column().length() > 0 ? id.column() : f.getName();
                    continue;
                }
                if (namedId == null && (f.getName().equals("id") || f.getName().equals("_id"))) {
                    namedId = f;
                }
                columns.put(f.getName(), f);
            }
            if (idF == null && namedId != null) {
                idF = namedId;
                idCol = namedId.getName();
                columns.remove(idCol);
            }
            if (idF == null) {
                throw new IllegalArgumentException(clazz.getName() + " has no @Id field and no id field");
            }
            idField = idF;
            idColumn = idCol;
            Class<?> t = idF.getType();
            autoIncrement = t == int.class || t == Integer.class || t == long.class || t == Long.class;
        }

        String createSql() {
            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quotedName).append(" (")
                    .append(quote(idColumn)).append(' ')
                    .append(autoIncrement ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(idField.getType()) + " PRIMARY KEY");
            for (Map.Entry<String, Field> e : columns.entrySet()) {
                sb.append(", ").append(quote(e.getKey())).append(' ').append(sqlType(e.getValue().getType()));
            }
            return sb.append(')').toString();
        }

        ContentValues toValues(Object entity, boolean withId) {
            ContentValues values = new ContentValues();
            if (withId) {
                putValue(values, idColumn, read(idField, entity));
            }
            for (Map.Entry<String, Field> e : columns.entrySet()) {
                putValue(values, e.getKey(), read(e.getValue(), entity));
            }
            return values;
        }

        Object getId(Object entity) {
            return read(idField, entity);
        }

        void setId(Object entity, long rowId) {
            Class<?> t = idField.getType();
            write(idField, entity, t == int.class || t == Integer.class ? (Object) (int) rowId : (Object) rowId);
        }

        <T> T fromCursor(Class<T> clazz, Cursor cursor) {
            T entity;
            try {
                Constructor<T> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                entity = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + clazz.getName(), e);
            }
            readColumn(cursor, idColumn, idField, entity);
            for (Map.Entry<String, Field> e : columns.entrySet()) {
                readColumn(cursor, e.getKey(), e.getValue(), entity);
            }
            return entity;
        }

        private static void readColumn(Cursor cursor, String column, Field field, Object entity) {
            int index = cursor.getColumnIndex(column);
            if (index < 0 || cursor.isNull(index)) {
                return;
            }
            Class<?> t = field.getType();
            Object value;
            if (t == int.class || t == Integer.class) {
                value = cursor.getInt(index);
            } else if (t == long.class || t == Long.class) {
                value = cursor.getLong(index);
            } else if (t == short.class || t == Short.class) {
                value = cursor.getShort(index);
            } else if (t == byte.class || t == Byte.class) {
                value = (byte) cursor.getInt(index);
            } else if (t == boolean.class || t == Boolean.class) {
                value = cursor.getInt(index) != 0;
            } else if (t == float.class || t == Float.class) {
                value = cursor.getFloat(index);
            } else if (t == double.class || t == Double.class) {
                value = cursor.getDouble(index);
            } else {
                value = cursor.getString(index);
            }
            write(field, entity, value);
        }

        private static void putValue(ContentValues values, String column, Object value) {
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof Boolean) {
                values.put(column, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof Integer) {
                values.put(column, (Integer) value);
            } else if (value instanceof Long) {
                values.put(column, (Long) value);
            } else if (value instanceof Short) {
                values.put(column, (Short) value);
            } else if (value instanceof Byte) {
                values.put(column, (Byte) value);
            } else if (value instanceof Float) {
                values.put(column, (Float) value);
            } else if (value instanceof Double) {
                values.put(column, (Double) value);
            } else {
                values.put(column, value.toString());
            }
        }

        private static Object read(Field field, Object entity) {
            try {
                return field.get(entity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void write(Field field, Object entity, Object value) {
            try {
                field.set(entity, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * SQLite type of a field type, or null when the type is not stored.
     */
    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == String.class) {
            return "TEXT";
        }
        // Date, java.sql.Date and char fields end up here, so they are left out of the table and
        // never stored. afinal keeps those types as columns too.
        return null;
    }

    /**
     * Opens the database file; tables are made on first use, so onCreate has nothing to do.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        private final DbUpdateListener listener;

        DbHelper(Context context, String name, int version, DbUpdateListener listener) {
            super(context, name, null, version);
            this.listener = listener;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // With no listener this does nothing, so the old tables stay as they were on an
            // upgrade. afinal's helper drops every table when no listener was given.
            if (listener != null) {
                listener.onUpgrade(db, oldVersion, newVersion);
            }
        }
    }
}
