/*
 * Supplies ActiveAndroid with its database setup: one database, named from the app_name string
 * plus ".database.db", at schema version 5, holding tables for the five listed model classes.
 */
package com.welrovik.filterloop.db;

import android.util.Log;

import com.activeandroid.Configuration;
import com.activeandroid.content.ContentProvider;
import com.welrovik.filterloop.R;
import com.welrovik.filterloop.models.CustomTextureModel;
import com.welrovik.filterloop.models.TextureModel;
import com.welrovik.filterloop.models.TexturePackModel;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;

public class DBContentProvider extends ContentProvider {

    public DBContentProvider(){
        Log.d("logd","Initialize active android");
    }

    @Override
    protected Configuration getConfiguration() {
        // The file name comes from a string resource, so a different app_name value opens a
        // different database file. Adding or changing a model class goes together with raising the
        // version passed here.
        Configuration.Builder builder = new Configuration.Builder(getContext()).setDatabaseVersion(5).setDatabaseName(getContext().getResources().getString(R.string.app_name) + ".database.db").addModelClass(FilterModel.class).addModelClass(FiltersPackModel.class).addModelClass(TextureModel.class).addModelClass(TexturePackModel.class).addModelClass(CustomTextureModel.class);

        return builder.create();
    }
}
