// Stand-in for ActiveAndroid: base of stored models; save() inserts or updates its row by Id.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.util.List;

public abstract class Model {
    Long id;

    public final Long getId() {
        return id;
    }

    public final Long save() {
        TableInfo table = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        try {
            if (id == null) {
                id = db.insert(table.name, null, table.values(this));
            } else {
                db.update(table.name, table.values(this), TableInfo.ID + " = ?", new String[]{id.toString()});
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return id;
    }

    /** Rows of the given model whose column foreignKey points at this row. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + " = ?", getId()).execute();
    }

    @Override
    public boolean equals(Object obj) {
        if (id == null || obj == null || obj.getClass() != getClass()) return this == obj;
        return id.equals(((Model) obj).id);
    }

    @Override
    public int hashCode() {
        return id == null ? super.hashCode() : 31 * getClass().hashCode() + id.hashCode();
    }
}
