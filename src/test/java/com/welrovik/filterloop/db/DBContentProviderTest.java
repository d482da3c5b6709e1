/*
 * Saves a filter pack and one filter through the model classes' own save methods, then reads them
 * back through the application's ContentResolver with content URIs for the Packs and Filters
 * tables, so the rows come back through the registered provider rather than through the models.
 * The pack query selects by productId. The Id from that cursor then becomes the selection argument
 * for the Filters query on its FiltersPackModel column, so the two queries must run nested in this
 * order. Both cursors close through try-with-resources.
 */
package com.welrovik.filterloop.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database provider (job 16) answers queries on the app's tables with the rows it saved. */
@RunWith(RobolectricTestRunner.class)
public class DBContentProviderTest {

    @Test
    public void providerReturnsSavedPacksAndFilters() {
        Application app = RuntimeEnvironment.getApplication();
        FiltersPackModel pack = new FiltersPackModel();
        pack.setPackName("Retro");
        pack.setProductId("filterloop.pack.retro");
        pack.save();
        FilterModel filter = new FilterModel();
        filter.setName("Sepia");
        filter.setPackModel(pack);
        filter.save();

        try (Cursor packs = app.getContentResolver().query(Uri.parse("content://com.welrovik.filterloop.subs.db/Packs"),
                new String[]{"Id", "packName", "packState"}, "productId = ?", new String[]{"filterloop.pack.retro"}, null)) {
            assertTrue(packs.moveToFirst());
            assertEquals(1, packs.getCount());
            assertEquals("Retro", packs.getString(1));
            // The pack state is never set above, so this checks that a saved pack reads back as
            // INSTALLED without one.
            assertEquals("INSTALLED", packs.getString(2));
            // The filter row refers to its pack by the pack's Id, read as a string from column 0
            // of the still-open pack cursor.
            try (Cursor filters = app.getContentResolver().query(Uri.parse("content://com.welrovik.filterloop.subs.db/Filters"),
                    new String[]{"name"}, "FiltersPackModel = ?", new String[]{packs.getString(0)}, null)) {
                assertTrue(filters.moveToFirst());
                assertEquals("Sepia", filters.getString(0));
            }
        }
    }
}
