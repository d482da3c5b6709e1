// Stand-in for ActiveAndroid: opens the SQLite database, creates model tables, runs transactions.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
    private static Context context;
    private static SQLiteOpenHelper helper;
    private static final Set<String> created = new HashSet<>();

    private ActiveAndroid() {
    }

    /** Later calls for the same application only add their model tables. */
    public static synchronized void initialize(Configuration configuration) {
        // A second call with the same context only adds its model tables, whereas the library
        // ignores every call after the first. A different context replaces the helper and forgets
        // which tables were made.
        if (helper == null || context != configuration.context) {
            context = configuration.context;
            helper = new SQLiteOpenHelper(context, configuration.databaseName, null, configuration.databaseVersion) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            created.clear();
        }
        for (Class<? extends Model> type : configuration.modelClasses) {
            TableInfo.of(type);
        }
    }

    public static SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    static synchronized void createTable(TableInfo table) {
        if (created.add(table.name)) {
            getDatabase().execSQL(table.createSql());
        }
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
