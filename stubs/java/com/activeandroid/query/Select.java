// Stand-in for ActiveAndroid: new Select().from(Model class).where(clause, args).execute().
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

public final class Select {
    private Class<? extends Model> type;
    private String where;
    private Object[] args = new Object[0];

    public Select from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    /** Each ? in the clause is bound to the next argument (booleans as 1/0, enums by name, models by id). */
    public Select where(String clause, Object... args) {
        this.where = clause;
        this.args = args;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return TableInfo.of(type).select(where, args);
    }
}
