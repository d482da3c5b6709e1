/*
 * Application base that sets up the ActiveAndroid database when the app is created, right after
 * BaseApp's own setup. Subclasses give the schema version, and they can turn the database off or
 * rename it.
 */
package com.welrovik.ultralabtools.app;

import android.support.annotation.NonNull;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.welrovik.basecomponents.BaseApp;
import com.welrovik.ultralabtools.R;

public abstract class UltralabApp extends BaseApp {


    @Override
    public void onCreate() {
        super.onCreate();
        initializeDatabase();
    }

    /**
     * Does nothing when needDatabase returns false. Otherwise the name and version come from the
     * overridable getters.
     */
    public void initializeDatabase() {
        if (needDatabase())
            ActiveAndroid.initialize(new Configuration.Builder(this)
                    .setDatabaseName(getDatabaseName())
                    .setDatabaseVersion(getDatabaseVersion())
                    .create());
    }

    protected boolean needDatabase() {
        return true;
    }

    @NonNull
    protected String getDatabaseName() {
        // The file name is taken from the app_name string resource with ".database.db" appended.
        return getString(R.string.app_name) + ".database.db";
    }


    protected abstract int getDatabaseVersion();
}
