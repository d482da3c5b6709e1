package com.welrovik.filterloop.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.activeandroid.query.Select;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.Price;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterloopAppTest {

    @Test
    public void startSetsUpPrefsCacheFoldersAndDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FilterloopApp);
        assertEquals(1L, PreferenceManager.getDefaultSharedPreferences(app).getLong("prefs.sessions.count", 0));
        assertTrue(new File(app.getFilesDir(), "temp_files").isDirectory());
        assertTrue(new File(app.getCacheDir(), "photo_cache").isDirectory());

        FiltersPackModel pack = new FiltersPackModel();
        pack.setPackName("Retro");
        pack.setProductId("filterloop.pack.retro");
        pack.setPackState(AbstractPackModel.PackState.INSTALLED);
        pack.setPrice(Price.FREE);
        pack.save();

        List<FiltersPackModel> installed = new Select().from(FiltersPackModel.class)
                .where("packState = ?", AbstractPackModel.PackState.INSTALLED).execute();
        assertEquals(1, installed.size());
        assertEquals("Retro", installed.get(0).getPackName());
        assertEquals("filterloop.pack.retro", installed.get(0).getProductId());
    }
}
