/*
 * Checks what application startup leaves behind under Robolectric: the session counter, the temp
 * and cache folders, and a working pack database. Robolectric creates the configured application
 * before each test method, so the first test inspects FilterloopApp directly. The second test
 * swaps in StartHookApp, whose start hook records the state it sees; the test then compares that
 * record with the expected values.
 */
package com.welrovik.filterloop.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.activeandroid.query.Select;
import com.welrovik.ultralabtools.app.UltralabApp;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.Price;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterloopAppTest {

    @Test
    public void startSetsUpPrefsCacheFoldersAndDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FilterloopApp);
        // A fresh application counts its first session as 1.
        assertEquals(1L, PreferenceManager.getDefaultSharedPreferences(app).getLong("prefs.sessions.count", 0));
        assertTrue(new File(app.getFilesDir(), "temp_files").isDirectory());
        assertTrue(new File(app.getCacheDir(), "photo_cache").isDirectory());

        FiltersPackModel pack = new FiltersPackModel();
        pack.setPackName("Retro");
        pack.setProductId("filterloop.pack.retro");
        pack.setPackState(AbstractPackModel.PackState.INSTALLED);
        pack.setPrice(Price.FREE);
        // Saving a pack and then finding it by its state shows that the pack table exists with
        // these columns.
        pack.save();

        List<FiltersPackModel> installed = new Select().from(FiltersPackModel.class)
                .where("packState = ?", AbstractPackModel.PackState.INSTALLED).execute();
        assertEquals(1, installed.size());
        assertEquals("Retro", installed.get(0).getPackName());
        assertEquals("filterloop.pack.retro", installed.get(0).getProductId());
    }

    /** An application whose start hook uses what BaseApp sets up: prefs, the cache folder and the Rx error handler. */
    public static class StartHookApp extends UltralabApp {
        /**
         * Filled in during application startup, before the test method runs, and read by the test
         * afterwards.
         */
        static String seen;

        @Override protected boolean isDebug() { return false; }
        @Override protected String getAppdkProjectId() { return "hook"; }
        @Override protected String getProjectId() { return "hook"; }
        @Override protected void handleException(Throwable throwable) { }
        @Override protected int getDatabaseVersion() { return 5; }

        @Override
        public void onCreate() {
            // Clearing RxJava's plugins first means the error handler seen in start can only have
            // been set by this onCreate.
            RxJavaPlugins.reset();
            super.onCreate();
        }

        @Override
        protected void start() {
            // Records "session count, temp folder exists, Rx handler set", for example "1 true
            // true".
            seen = PreferenceManager.getDefaultSharedPreferences(this).getLong("prefs.sessions.count", 0) + " "
                    + new File(getFilesDir(), "temp_files").isDirectory() + " " + (RxJavaPlugins.getErrorHandler() != null);
        }
    }

    @Test
    @Config(application = StartHookApp.class)
    public void startHookRunsAfterPrefsCacheFolderAndRxHandlerAreSet() {
        assertEquals("1 true true", StartHookApp.seen);
    }
}
