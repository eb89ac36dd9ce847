// Stand-in for LitePal (org.litepal): the SQLite object store behind LitePal, FluentQuery and
// LitePalSupport. One database file "litepal.db"; one table per model class (its simple name),
// one column per field, plus the row id "id". Tables are created on first use and missing
// columns are added. Internal to the stand-in.
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class LitePalStore {

    /**
     * The name is fixed and no litepal.xml is read. LitePal itself takes the database name,
     * version and mapped classes from assets/litepal.xml.
     */
    private static final String DB_NAME = "litepal.db";
    private static final Object LOCK = new Object();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    private static final Set<String> READY_TABLES = new HashSet<>();

    private static SQLiteOpenHelper helper;
    private static Context helperContext;
    private static Field idField;

    private LitePalStore() {
    }

    /** Inserts obj as a new row and returns its row id. */
    public static long insert(Object obj) {
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            String table = table(db, obj.getClass());
            List<Field> fields = fields(obj.getClass());
            String sql;
            if (fields.isEmpty()) {
                sql = "INSERT INTO " + quote(table) + " DEFAULT VALUES";
            } else {
                StringBuilder columns = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (Field f : fields) {
                    if (columns.length() > 0) {
                        columns.append(", ");
                        marks.append(", ");
                    }
                    columns.append(quote(f.getName()));
                    marks.append('?');
                }
                sql = "INSERT INTO " + quote(table) + " (" + columns + ") VALUES (" + marks + ")";
            }
            SQLiteStatement statement = db.compileStatement(sql);
            try {
                bind(statement, values(obj, fields), 1);
                return statement.executeInsert();
            } finally {
                statement.close();
            }
        }
    }

    /** Writes every field of obj into the rows matching where; returns the number of rows. */
    public static int update(Object obj, String where, String[] whereArgs) {
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            String table = table(db, obj.getClass());
            List<Field> fields = fields(obj.getClass());
            StringBuilder sql = new StringBuilder("UPDATE ").append(quote(table)).append(" SET ");
            if (fields.isEmpty()) {
                sql.append("\"id\" = \"id\"");
            }
            // Every stored field is written, including ones left at 0, false or null. LitePal's
            // own update skips fields holding their default value unless setToDefault names them.
            for (int i = 0; i < fields.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(quote(fields.get(i).getName())).append(" = ?");
            }
            sql.append(whereClause(where));
            List<Object> values = values(obj, fields);
            SQLiteStatement statement = db.compileStatement(sql.toString());
            try {
                bind(statement, values, 1);
                int index = values.size() + 1;
                for (String arg : whereArgs) {
                    if (arg == null) {
                        statement.bindNull(index++);
                    } else {
                        statement.bindString(index++, arg);
                    }
                }
                return statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        }
    }

    /**
     * Updates the rows matching where with obj's values and returns the first one's id; inserts
     * obj and returns the new id when none matches.
     */
    public static long saveOrUpdate(Object obj, String where, String[] whereArgs) {
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            String table = table(db, obj.getClass());
            long first = 0;
            Cursor cursor = db.rawQuery("SELECT \"id\" FROM " + quote(table) + whereClause(where)
                    + " ORDER BY \"id\" LIMIT 1", whereArgs);
            try {
                if (cursor.moveToFirst()) {
                    first = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
            if (first == 0) {
                return insert(obj);
            }
            update(obj, where, whereArgs);
            return first;
        }
    }

    /** The matching objects in id order (at most limit of them when limit > 0), never null. */
    public static <T> List<T> find(Class<T> modelClass, String where, String[] whereArgs, int limit) {
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            String table = table(db, modelClass);
            List<Field> fields = fields(modelClass);
            String sql = "SELECT * FROM " + quote(table) + whereClause(where) + " ORDER BY \"id\""
                    + (limit > 0 ? " LIMIT " + limit : "");
            List<T> result = new ArrayList<>();
            Cursor cursor = db.rawQuery(sql, whereArgs);
            try {
                while (cursor.moveToNext()) {
                    result.add(read(cursor, modelClass, fields));
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("LitePal: cannot load " + modelClass.getName(), e);
            } finally {
                cursor.close();
            }
            return result;
        }
    }

    public static int count(Class<?> modelClass, String where, String[] whereArgs) {
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            String table = table(db, modelClass);
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + quote(table) + whereClause(where), whereArgs);
            try {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The open database. It is rebuilt when the application context changes (every Robolectric
     * test gets a new application and a new data folder).
     */
    private static SQLiteDatabase db() {
        Context context = LitePalApplication.getContext();
        if (context == null) {
            throw new IllegalStateException("LitePal: LitePalApplication has not been created");
        }
        if (helper == null || helperContext != context) {
            if (helper != null) {
                try {
                    helper.close();
                } catch (RuntimeException ignored) {
                    // the old database may already be gone
                }
            }
            helperContext = context;
            helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // tables are made when a model class is first used
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            READY_TABLES.clear();
        }
        return helper.getWritableDatabase();
    }

    /** The table of modelClass, created or widened on its first use with this database. */
    private static String table(SQLiteDatabase db, Class<?> modelClass) {
        String table = modelClass.getSimpleName();
        if (READY_TABLES.contains(table)) {
            return table;
        }
        List<Field> fields = fields(modelClass);
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table))
                .append(" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields) {
            create.append(", ").append(quote(f.getName())).append(' ').append(sqlType(f.getType()));
            Column column = f.getAnnotation(Column.class);
            if (column != null && !column.nullable()) {
                create.append(" NOT NULL");
            }
        }
        db.execSQL(create.append(')').toString());

        Set<String> existing = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            int name = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(name).toLowerCase(Locale.ROOT));
            }
        } finally {
            cursor.close();
        }
        for (Field f : fields) {
            if (!existing.contains(f.getName().toLowerCase(Locale.ROOT))) {
                // Columns are only ever added here, whenever a field has no column yet, with no
                // version number involved. LitePal itself changes the schema only when the version
                // in litepal.xml rises, and it also drops columns of removed fields.
                db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(f.getName())
                        + " " + sqlType(f.getType()));
            }
        }
        READY_TABLES.add(table);
        return table;
    }

    /** Stored fields: declared, non-static, non-transient fields of a storable type, below LitePalSupport. */
    private static List<Field> fields(Class<?> modelClass) {
        synchronized (FIELDS) {
            List<Field> list = FIELDS.get(modelClass);
            if (list != null) {
                return list;
            }
            list = new ArrayList<>();
            Set<String> names = new HashSet<>();
            // Reserving "id" skips a model's own field of that name, so the field is never written
            // and never filled from the row. LitePal itself fills a declared id field with the row
            // id.
            names.add("id");
            for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class;
                 c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int modifiers = f.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || f.isSynthetic()
                            || sqlType(f.getType()) == null
                            || !names.add(f.getName().toLowerCase(Locale.ROOT))) {
                        continue;
                    }
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            FIELDS.put(modelClass, list);
            return list;
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class || type == char.class || type == Character.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        // Any other type, such as java.util.Date, gives null and is left out of the table. LitePal
        // itself stores Date fields.
        return null;
    }

    private static List<Object> values(Object obj, List<Field> fields) {
        List<Object> values = new ArrayList<>();
        try {
            for (Field f : fields) {
                values.add(f.get(obj));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("LitePal: cannot read " + obj.getClass().getName(), e);
        }
        return values;
    }

    private static void bind(SQLiteStatement statement, List<Object> values, int start) {
        int index = start;
        for (Object value : values) {
            if (value == null) {
                statement.bindNull(index);
            } else if (value instanceof Boolean) {
                statement.bindLong(index, (Boolean) value ? 1 : 0);
            } else if (value instanceof Float || value instanceof Double) {
                statement.bindDouble(index, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                statement.bindLong(index, ((Number) value).longValue());
            } else if (value instanceof byte[]) {
                statement.bindBlob(index, (byte[]) value);
            } else {
                statement.bindString(index, value.toString());
            }
            index++;
        }
    }

    private static <T> T read(Cursor cursor, Class<T> modelClass, List<Field> fields)
            throws ReflectiveOperationException {
        Constructor<T> constructor = modelClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        T obj = constructor.newInstance();
        for (Field f : fields) {
            int i = cursor.getColumnIndex(f.getName());
            if (i < 0) {
                continue;
            }
            Class<?> type = f.getType();
            if (cursor.isNull(i)) {
                if (!type.isPrimitive()) {
                    f.set(obj, null);
                }
                continue;
            }
            Object value;
            if (type == String.class) {
                value = cursor.getString(i);
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(i);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(i);
            } else if (type == short.class || type == Short.class) {
                value = cursor.getShort(i);
            } else if (type == byte.class || type == Byte.class) {
                value = (byte) cursor.getInt(i);
            } else if (type == boolean.class || type == Boolean.class) {
                value = cursor.getInt(i) != 0;
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(i);
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(i);
            } else if (type == byte[].class) {
                value = cursor.getBlob(i);
            } else {
                String s = cursor.getString(i);
                if (s.isEmpty()) {
                    continue;
                }
                value = s.charAt(0);
            }
            f.set(obj, value);
        }
        if (obj instanceof LitePalSupport) {
            idField().setLong(obj, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        }
        return obj;
    }

    private static Field idField() throws NoSuchFieldException {
        if (idField == null) {
            Field f = LitePalSupport.class.getDeclaredField("id");
            f.setAccessible(true);
            idField = f;
        }
        return idField;
    }

    private static String whereClause(String where) {
        return where == null || where.trim().isEmpty() ? "" : " WHERE (" + where + ")";
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }
}
