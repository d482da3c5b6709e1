// Stand-in for ActiveAndroid: a model class's table (from @Table/@Column), row reading and writing.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {
    public static final String ID = "Id";
    private static final Map<Class<?>, TableInfo> byClass = new ConcurrentHashMap<>();
    private static final Map<String, TableInfo> byName = new ConcurrentHashMap<>();

    public final String name;
    private final Class<? extends Model> type;
    private final Map<String, Field> columns = new LinkedHashMap<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        name = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Column column = f.getAnnotation(Column.class);
                if (column != null) {
                    f.setAccessible(true);
                    columns.put(column.name(), f);
                }
            }
        }
    }

    /** The table of a model class; it is created in the database on first use. */
    public static TableInfo of(Class<? extends Model> type) {
        TableInfo t = byClass.get(type);
        if (t == null) {
            t = new TableInfo(type);
            byClass.put(type, t);
            byName.put(t.name.toLowerCase(Locale.US), t);
        }
        ActiveAndroid.createTable(t);
        return t;
    }

    /** A known table by name (any case), or null. */
    public static TableInfo named(String name) {
        return byName.get(name.toLowerCase(Locale.US));
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            Class<?> t = e.getValue().getType();
            // Only floats and doubles get REAL, and only strings and enums get TEXT. Any other
            // type, a Date or a byte array included, gets INTEGER and takes the model-reference
            // branch in load. The library uses BLOB for byte arrays and its type serializers for
            // Date and similar types.
            String sqlType = t == float.class || t == Float.class || t == double.class || t == Double.class ? "REAL"
                    : t == String.class || t.isEnum() ? "TEXT" : "INTEGER";
            sql.append(", ").append(e.getKey()).append(' ').append(sqlType);
        }
        return sql.append(')').toString();
    }

    /** The value SQLite stores for a field value or query argument. */
    public static Object toSql(Object value) {
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Model) return ((Model) value).getId();
        return value;
    }

    ContentValues values(Model model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            Object v = toSql(e.getValue().get(model));
            if (v == null) values.putNull(e.getKey());
            else if (v instanceof Float || v instanceof Double) values.put(e.getKey(), ((Number) v).doubleValue());
            else if (v instanceof Number) values.put(e.getKey(), ((Number) v).longValue());
            else values.put(e.getKey(), v.toString());
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> select(String where, Object... args) {
        String[] sqlArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            sqlArgs[i] = String.valueOf(toSql(args[i]));
        }
        List<T> rows = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().query(name, null, where, sqlArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                rows.add((T) load(cursor));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Model load(Cursor cursor) throws ReflectiveOperationException {
        Constructor<? extends Model> ctor = type.getDeclaredConstructor();
        ctor.setAccessible(true);
        Model model = ctor.newInstance();
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            int i = cursor.getColumnIndex(e.getKey());
            Field f = e.getValue();
            Class<?> t = f.getType();
            if (i < 0 || cursor.isNull(i)) {
                if (!t.isPrimitive()) f.set(model, null);
                continue;
            }
            Object v;
            if (t == String.class) v = cursor.getString(i);
            else if (t == boolean.class || t == Boolean.class) v = cursor.getInt(i) != 0;
            else if (t == int.class || t == Integer.class) v = cursor.getInt(i);
            else if (t == long.class || t == Long.class) v = cursor.getLong(i);
            else if (t == float.class || t == Float.class) v = cursor.getFloat(i);
            else if (t == double.class || t == Double.class) v = cursor.getDouble(i);
            else if (t.isEnum()) v = Enum.valueOf((Class) t, cursor.getString(i));
            else {
                // Each reference costs a query and gives a fresh object. The library first looks
                // the row up in its entity cache and reuses that instance.
                List<Model> ref = of((Class<? extends Model>) t).select(ID + " = ?", cursor.getLong(i));
                v = ref.isEmpty() ? null : ref.get(0);
            }
            f.set(model, v);
        }
        return model;
    }
}
