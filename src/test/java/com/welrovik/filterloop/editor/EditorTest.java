/*
 * Drives the photo editor under Robolectric with native graphics. Most tests open EditActivity
 * through the Editor helpers on a generated 1600x1200 photo in a temporary folder, tap tabs and
 * list rows, and then read back several things: the GPUImage filter the view holds, which of
 * Apply, Try and the tabs are visible, the activities started, and the HistoryManager's steps.
 * Billing state lives in the static BillingClient.ownedSkus map, which tests fill before opening
 * the editor and which is cleared after every test. Rows saved through the model classes appear as
 * extra entries in the editor's pack lists. Private members such as the tile splitter and filter
 * fields are reached through ReflectionHelpers.
 */
package com.welrovik.filterloop.editor;

import static com.welrovik.filterloop.editor.Editor.click;
import static com.welrovik.filterloop.editor.Editor.tab;
import static com.welrovik.filterloop.editor.Editor.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.welrovik.filterloop.host.Host;
import com.welrovik.filterloop.models.AdjustModel;
import com.welrovik.filterloop.models.TexturePackModel;
import com.welrovik.filterloop.ui.activity.EditActivity;
import com.welrovik.filterloop.ui.activity.MainAlbumActivity;
import com.welrovik.filterloop.ui.activity.ShareActivity;
import com.welrovik.filterloop.ui.activity.StoreActivity;
import com.welrovik.filterloop.ui.activity.SubscriptionActivity;
import com.welrovik.filterloop.ui.adapters.delegates.DelegatedItem;
import com.welrovik.filterloop.ui.view.curves.CurvesView;
import com.welrovik.filterloop.models.CustomHistoryData;
import com.welrovik.ultralabtools.gpu.transformations.GPUFilterTransformation;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.HistoryManager;
import com.welrovik.ultralabtools.models.Price;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GpuImageChromaticFilterV3;

/** Issue 7: the editor's load, filters, adjustments and trends, curves, apply and history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * A fresh folder per test holds the generated photo, any LUT files and the saved results, and
     * Editor.open starts the host on its root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The owned SKUs map is static, so a purchase put in by one test would otherwise still price
     * content in the next one.
     */
    @After
    public void unpaid() {
        BillingClient.ownedSkus.clear();
    }

    /** A PAID filter pack as the store installs it: a pack row and one filter row with its LUT file. */
    private void installNoir() throws Exception {
        // Because the pack is PAID and INSTALLED, it shows up in the editor's pack list, third
        // after CLASSIC and FILM.
        FiltersPackModel pack = new FiltersPackModel();
        pack.setPackName("Noir");
        pack.setProductId("filterloop.pack.noir");
        pack.setPrice(Price.PAID);
        pack.setPackState(AbstractPackModel.PackState.INSTALLED);
        pack.save();
        FilterModel filter = new FilterModel();
        filter.setName("Dark");
        filter.setPackName("Noir");
        // The LUT is a 64x64 near-black PNG; the paid-filter test checks for a lookup bitmap 64
        // wide, which proves this file is the one the editor loaded.
        filter.setPath(Editor.save(tmp.newFile("Dark.png"), 64, 64, 0xff101010).getPath());
        filter.setPrice(Price.PAID);
        filter.setPackModel(pack);
        filter.save();
    }

    @Test
    public void loadFillsTheFourTabsPricedByTheUnpaidBilling() throws Exception {
        installNoir();
        EditActivity edit = Editor.open(tmp.getRoot());

        // The shown picture is 224x168 while the photo is 1600x1200, so the view works on a
        // smaller copy with the same 4:3 ratio.
        assertEquals(Arrays.asList(224, 168), Arrays.asList(Editor.shown(edit).getWidth(), Editor.shown(edit).getHeight()));
        // With empty history there is nothing to revert, so the revert button is hidden.
        assertEquals(View.GONE, edit.binding.revert.getVisibility());

        // Tab 0, the trends list, is shown by default, and every trend is PAID because no SKUs are
        // owned.
        assertEquals(Arrays.asList("CHROMATIC", "BEAUTIFY", "CURVES", "Overlays"), texts(edit));
        for (DelegatedItem trend : Editor.<DelegatedItem>items(edit)) assertEquals(Price.PAID, trend.getPrice());

        tab(edit, 1);
        // The trailing spaces are part of the labels as shown; the installed NOIR sits before
        // RETRO, and Get more is the last row.
        assertEquals(Arrays.asList("CLASSIC ", "FILM ", "NOIR", "RETRO", "Get more"), texts(edit));
        List<FiltersPackModel> packs = Editor.items(edit);
        // The two first packs are FREE while the installed Noir pack, and its one filter, stay
        // PAID.
        assertEquals(Arrays.asList(Price.FREE, Price.FREE, Price.PAID), Arrays.asList(
                packs.get(0).getPrice(), packs.get(1).getPrice(), packs.get(2).getPrice()));
        assertEquals(Price.PAID, packs.get(2).getFilters().get(0).getPrice());
        // RETRO is PRE_INSTALLED, which is why a tap on it in the store test opens the store
        // instead of listing filters.
        assertEquals(AbstractPackModel.PackState.PRE_INSTALLED, packs.get(3).getPackState());

        tab(edit, 2);
        assertEquals(Arrays.asList("LIGHT LEAKS", "PATTERNS", "GRUNGE", "Get more"), texts(edit));
        // The first texture pack, LIGHT LEAKS, holds two textures.
        assertEquals(2, Editor.<TexturePackModel>items(edit).get(0).getTextures().size());

        tab(edit, 3);
        List<AdjustModel> adjusts = Editor.items(edit);
        assertEquals(10, adjusts.size());
        // Ten adjusts, the first six FREE and the last four PAID: index 5 is FREE and index 6 is
        // PAID, which is why tapping row 6 in the adjust test shows Try.
        for (int i = 0; i < 10; i++) assertEquals(i < 6 ? Price.FREE : Price.PAID, adjusts.get(i).getPrice());
    }

    @Test
    public void filterPackFilterIntensityAndApplyMakeANewHistoryStep() throws Exception {
        EditActivity edit = Editor.open(tmp.getRoot());
        // currentPath is the file the editor works on; Apply replaces it with a newly saved file.
        String original = edit.currentPath;
        tab(edit, 1);
        // Row 0 opens CLASSIC; the list switches to its filters and its first filter goes on the
        // picture as a lookup filter.
        click(edit, 0);
        Host.waitFor(() -> edit.binding.filteredView.getFilter() instanceof GPUImageLookupFilter);
        assertEquals(Arrays.asList("COOL", "FADE", "WARM"), texts(edit));
        // While a filter is being tried, Apply shows, the tabs hide and the intensity seek bar
        // starts at 100.
        assertEquals(View.VISIBLE, edit.binding.filterApply.getVisibility());
        assertEquals(View.GONE, edit.binding.editTypesTab.getVisibility());
        assertEquals(100, edit.binding.seekBar.getProgress());

        // Keep the first filter's instance so the wait below can tell when the tap on FADE has
        // replaced it.
        GPUImageFilter cool = edit.binding.filteredView.getFilter();
        click(edit, 1);
        Host.waitFor(() -> edit.binding.filteredView.getFilter() != cool);
        GPUImageLookupFilter fade = (GPUImageLookupFilter) edit.binding.filteredView.getFilter();
        assertEquals(512, fade.getBitmap().getWidth());
        assertEquals(1f, fade.getIntensity(), 0);
        // Progress maps to intensity as progress / 100, so 40 gives 0.4 on the same filter
        // instance: the seek bar edits the filter in place.
        edit.binding.seekBar.setProgress(40);
        assertEquals(0.4f, fade.getIntensity(), 1e-6);

        // Editor.apply waits for exactly one more history step and for the processing buttons to
        // hide.
        Editor.apply(edit);
        assertNotEquals(original, edit.currentPath);
        Bitmap saved = BitmapFactory.decodeFile(edit.currentPath);
        // The saved result is 1600x1200, not the 224x168 preview, so apply renders on the
        // full-size photo.
        assertEquals(Arrays.asList(1600, 1200), Arrays.asList(saved.getWidth(), saved.getHeight()));
        // The newest history entry records the new path, and the revert badge counts one step.
        assertEquals(edit.currentPath, ((CustomHistoryData) HistoryManager.getInstance().last()).getImagePath());
        assertEquals("1", edit.binding.revertCount.getText().toString());
        assertEquals(View.VISIBLE, edit.binding.revert.getVisibility());
        assertEquals(View.VISIBLE, edit.binding.editTypesTab.getVisibility());
        // After apply the view is back to a plain GPUImageFilter and the tabs show again.
        assertEquals(GPUImageFilter.class, edit.binding.filteredView.getFilter().getClass());

        // Row 1 of the list shown after apply yields a tone curve filter. Its second composite
        // control point moves 128 to 135 on the 0..255 scale, checked as fractions of 255 (about
        // 0.502 and 0.529).
        click(edit, 1);
        Host.waitFor(() -> edit.binding.filteredView.getFilter() instanceof GPUImageToneCurveFilter);
        PointF[] matte = ReflectionHelpers.getField(edit.binding.filteredView.getFilter(), "rgbCompositeControlPoints");
        assertEquals(128 / 255f, matte[1].x, 1e-6);
        assertEquals(135 / 255f, matte[1].y, 1e-6);
    }

    /** A filter row's thumbnail: with no usable filter (its LUT file is gone), Glide gets its own resource back. */
    @Test
    public void thumbnailOfAFilterWithoutItsFileKeepsGlidesResource() {
        Application app = RuntimeEnvironment.getApplication();
        FilterModel gone = new FilterModel();
        // The path names a file in the temp folder that is never created.
        gone.setPath(new File(tmp.getRoot(), "Gone.png").getPath());
        // The input is an 8x8 bitmap from Glide's pool; assertSame demands that very object back,
        // not a copy.
        Resource<Bitmap> resource = BitmapResource.obtain(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Glide.get(app).getBitmapPool());
        assertSame(resource, new GPUFilterTransformation(app, gone).transform(app, resource, 8, 8));
    }

    @Test
    public void paidFilterShowsTryAndARefreshRepricesTheShownModels() throws Exception {
        installNoir();
        EditActivity edit = Editor.open(tmp.getRoot());
        tab(edit, 1);
        // Keep the Noir pack object shown in the list so the later refresh can be checked on this
        // same instance.
        FiltersPackModel noir = Editor.<FiltersPackModel>items(edit).get(2);
        // Row 2 is Noir; tapping it lists Dark and puts its 64-wide LUT on the picture.
        click(edit, 2);
        Host.waitFor(() -> edit.binding.filteredView.getFilter() instanceof GPUImageLookupFilter);
        FilterModel dark = Editor.<FilterModel>items(edit).get(0);
        // Paid content shows Try in place of Apply.
        assertEquals(View.VISIBLE, edit.binding.filterTry.getVisibility());
        assertEquals(View.GONE, edit.binding.filterApply.getVisibility());
        assertEquals(64, ((GPUImageLookupFilter) edit.binding.filteredView.getFilter()).getBitmap().getWidth());

        edit.binding.filterTry.performClick();
        // Try starts the subscription screen for a result, with a banner number and the pack's
        // name as extras.
        ShadowActivity.IntentForResult subs = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(SubscriptionActivity.class.getName(), subs.intent.getComponent().getClassName());
        assertEquals(4, subs.intent.getIntExtra("bundle.banner.video.number", -1));
        assertEquals("Noir", subs.intent.getStringExtra("bundle.open.subs.from"));

        // Owning this in-app SKU before the result arrives is what lets the refresh price the
        // content FREE.
        BillingClient.ownedSkus.put(BillingClient.SkuType.INAPP, Collections.singletonList("filterloop.unlock.pro.content"));
        // An OK result whose data carries action.refresh makes the editor re-read pricing.
        shadowOf(edit).receiveResult(subs.intent, Activity.RESULT_OK, new Intent("action.refresh"));
        Host.waitFor(() -> noir.getPrice() == Price.FREE && edit.binding.flipper.getDisplayedChild() == 0);
        // The refresh reprices the shown models in place: the same Dark instance stays in the pack
        // and now reads FREE, so Try hides and Apply shows.
        assertSame(dark, noir.getFilters().get(0));
        assertEquals(Price.FREE, dark.getPrice());
        assertEquals(View.GONE, edit.binding.filterTry.getVisibility());
        assertEquals(View.VISIBLE, edit.binding.filterApply.getVisibility());
    }

    @Test
    public void storeOpensFromPreinstalledPackAndFooterOnlyWithInternet() throws Exception {
        EditActivity edit = Editor.open(tmp.getRoot());
        tab(edit, 1);
        // Without Noir, row 2 is the PRE_INSTALLED RETRO, so the tap opens the store forced to its
        // product id and the tabs stay visible.
        click(edit, 2);
        Intent store = shadowOf(edit).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("filterloop.pack.retro", store.getStringExtra("bundle.force.product.id"));
        assertEquals(View.VISIBLE, edit.binding.editTypesTab.getVisibility());

        // Row 3 is the Get more footer, which opens the store with no forced product.
        click(edit, 3);
        store = shadowOf(edit).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertFalse(store.hasExtra("bundle.force.product.id"));

        // With no active network, the same footer tap starts nothing and shows a No internet
        // connection text instead.
        shadowOf((ConnectivityManager) edit.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(edit, 3);
        assertEquals(null, shadowOf(edit).getNextStartedActivity());
        // Lay out the window so the message view is measured before the texts are gathered from
        // the whole decor view.
        Editor.layout(edit);
        List<String> screen = new ArrayList<>();
        Host.texts(edit.getWindow().getDecorView(), screen);
        assertTrue(screen.toString(), screen.contains("No internet connection"));
    }

    @Test
    public void adjustsAndTrendsBuildTheirFiltersAndTheSeekBarAdjustsThem() throws Exception {
        EditActivity edit = Editor.open(tmp.getRoot());
        tab(edit, 3);
        // Adjust row 1 builds a contrast filter at 1.0, and progress 100 raises it to 1.5 on the
        // same instance.
        click(edit, 1);
        GPUImageContrastFilter contrast = (GPUImageContrastFilter) edit.binding.filteredView.getFilter();
        assertEquals(1f, ReflectionHelpers.<Float>getField(contrast, "contrast"), 1e-6);
        edit.binding.seekBar.setProgress(100);
        assertEquals(1.5f, ReflectionHelpers.<Float>getField(contrast, "contrast"), 1e-6);
        assertEquals(View.VISIBLE, edit.binding.filterApply.getVisibility());
        // Row 6 is the first PAID adjust, so Try shows; Cancel then drops it before the tab
        // changes.
        click(edit, 6);
        assertEquals(View.VISIBLE, edit.binding.filterTry.getVisibility());
        edit.binding.filterCancel.performClick();

        // On the trends tab, CHROMATIC has no seek bar, BEAUTIFY has one with a beauty level of
        // 0.5, and CURVES shows the curves panel with no seek bar.
        tab(edit, 0);
        click(edit, 0);
        assertTrue(edit.binding.filteredView.getFilter() instanceof GpuImageChromaticFilterV3);
        assertEquals(View.GONE, edit.binding.seekBar.getVisibility());
        click(edit, 1);
        assertEquals(View.VISIBLE, edit.binding.seekBar.getVisibility());
        assertEquals(0.5f, ReflectionHelpers.<Float>getField(edit.binding.filteredView.getFilter(), "beautyLevel"), 1e-6);
        click(edit, 2);
        assertEquals(View.VISIBLE, edit.binding.curvesHost.getRoot().getVisibility());
        assertEquals(View.GONE, edit.binding.seekBar.getVisibility());

        // Try on CURVES opens the subscription screen with banner number 2 and Curves as the
        // source.
        edit.binding.filterTry.performClick();
        Intent subs = shadowOf(edit).getNextStartedActivity();
        assertEquals(2, subs.getIntExtra("bundle.banner.video.number", -1));
        assertEquals("Curves", subs.getStringExtra("bundle.open.subs.from"));
    }

    @Test
    public void curvesChannelTabsRouteTheDraggedPointsToTheirChannel() throws Exception {
        EditActivity edit = Editor.open(tmp.getRoot());
        // No tab is selected, so row 2 of the default trends list is CURVES.
        click(edit, 2);
        // The curves view needs a real size, since drag turns curve units into pixels from its
        // width and height.
        Editor.layout(edit);
        CurvesView view = edit.binding.curvesHost.curvesView;
        GPUImageToneCurveFilter curve = (GPUImageToneCurveFilter) edit.binding.filteredView.getFilter();
        // Channel tab 2 selects GREEN.
        edit.binding.curvesHost.rgbTab.getTabAt(2).select();
        assertEquals(CurvesView.CurrentMode.GREEN, view.getCurrentMode());
        // Dragging the middle point from 0.5 to 0.8 moves only the green curve's second point,
        // while the composite and red curves keep exactly 0.5; the 0.02 tolerance absorbs pixel
        // rounding.
        drag(view, 0.5f, 0.5f, 0.5f, 0.8f);
        PointF[] green = ReflectionHelpers.getField(curve, "greenControlPoints");
        assertEquals(0.8f, green[1].y, 0.02);
        assertEquals(0.5f, ReflectionHelpers.<PointF[]>getField(curve, "rgbCompositeControlPoints")[1].y, 0);
        assertEquals(0.5f, ReflectionHelpers.<PointF[]>getField(curve, "redControlPoints")[1].y, 0);

        // Back on tab 0, a drag to 0.2 changes the composite point while green keeps its 0.8.
        edit.binding.curvesHost.rgbTab.getTabAt(0).select();
        drag(view, 0.5f, 0.5f, 0.5f, 0.2f);
        assertEquals(0.2f, ReflectionHelpers.<PointF[]>getField(curve, "rgbCompositeControlPoints")[1].y, 0.02);
        assertEquals(0.8f, ReflectionHelpers.<PointF[]>getField(curve, "greenControlPoints")[1].y, 0.02);
    }

    /** Drags on the curves view from one point to another, given in the curve's 0..1 units. */
    private static void drag(CurvesView view, float x0, float y0, float x1, float y1) {
        // r is a 6dp inset on each side, and the area the curve maps onto is the view minus 2r in
        // each axis.
        float r = 6 * view.getResources().getDisplayMetrics().density;
        float w = view.getWidth() - 2 * r, h = view.getHeight() - 2 * r;
        long t = SystemClock.uptimeMillis();
        // y is flipped because curve values grow upward and screen y grows downward: with density
        // 1 and a view 300 high, y = 0.8 lands at 6 + 0.2 * 288 = 63.6.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r + x0 * w, r + (1 - y0) * h, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, r + x1 * w, r + (1 - y1) * h, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r + x1 * w, r + (1 - y1) * h, 0));
    }

    @Test
    public void historyRevertsInOrderAndCompareCancelBackAndCloseNavigate() throws Exception {
        EditActivity edit = Editor.open(tmp.getRoot());
        String original = edit.currentPath;
        tab(edit, 3);
        // Adjust rows 2 and 4 are free and applied in turn, giving two history steps and the files
        // first and second.
        click(edit, 2);
        Editor.apply(edit);
        String first = edit.currentPath;
        click(edit, 4);
        Editor.apply(edit);
        String second = edit.currentPath;
        assertEquals("2", edit.binding.revertCount.getText().toString());

        // Close shares the current file, which is the result of the second apply.
        edit.binding.navigationClose.performClick();
        Intent share = shadowOf(edit).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(second, share.getStringExtra("bundle.image.path"));

        // Each revert steps back one file in order, second to first and then to the original,
        // where the revert button hides.
        edit.binding.revert.performClick();
        assertEquals(first, edit.currentPath);
        assertEquals("1", edit.binding.revertCount.getText().toString());
        edit.binding.revert.performClick();
        assertEquals(original, edit.currentPath);
        assertEquals(View.GONE, edit.binding.revert.getVisibility());

        long t = SystemClock.uptimeMillis();
        // Pressing on the picture shows the original image at once, and its drawable loads
        // afterwards; releasing hides it.
        edit.binding.filteredView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, edit.binding.originalImage.getVisibility());
        Host.waitFor(() -> edit.binding.originalImage.getDrawable() != null);
        edit.binding.filteredView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, edit.binding.originalImage.getVisibility());

        // While an adjust is being tried, a press no longer shows the original.
        click(edit, 0);
        edit.binding.filteredView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, edit.binding.originalImage.getVisibility());
        // Back during processing cancels the tried adjust: the buttons hide, the list is again the
        // ten adjusts and the view holds a plain filter.
        edit.onBackPressed();
        assertEquals(View.GONE, edit.binding.processingButtons.getVisibility());
        assertEquals(10, Editor.<AdjustModel>items(edit).size());
        assertEquals(GPUImageFilter.class, edit.binding.filteredView.getFilter().getClass());

        // The back arrow, with nothing in progress, returns to the album screen with
        // action.processing.cancel and FLAG_ACTIVITY_CLEAR_TOP.
        edit.binding.navigationBack.performClick();
        Intent back = shadowOf(edit).getNextStartedActivity();
        assertEquals(MainAlbumActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("action.processing.cancel", back.getAction());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void subscribedChromaticIsFreeAndAppliesInOnePass() throws Exception {
        // Owning a subscription SKU before the editor opens makes even the PAID CHROMATIC trend
        // show Apply.
        BillingClient.ownedSkus.put(BillingClient.SkuType.SUBS, Collections.singletonList("filterloop.weekly.sub"));
        EditActivity edit = Editor.open(tmp.getRoot());
        click(edit, 0);
        assertEquals(View.VISIBLE, edit.binding.filterApply.getVisibility());
        Editor.apply(edit);
        Bitmap saved = BitmapFactory.decodeFile(edit.currentPath);
        assertEquals(Arrays.asList(1600, 1200), Arrays.asList(saved.getWidth(), saved.getHeight()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tilesCoverThePictureOnceWithoutOverlap() throws Exception {
        EditActivity edit = Editor.open(tmp.getRoot());
        // count is tiles per side from the longer edge over 1500: 1600 gives ceil(1.07) = 2, 3100
        // gives 3, 1500 gives 1 and 4000 gives 3.
        for (int[] size : new int[][]{{1600, 1200}, {1200, 3100}, {1500, 1500}, {4000, 3000}}) {
            int count = (int) Math.ceil(Math.max(size[0], size[1]) / 1500f);
            RectF out = new RectF(0, 0, size[0], size[1]);
            // generateSegments is private, so it is called by reflection, and the first list its
            // Observable emits is the tiling.
            List<RectF> tiles = ((Observable<List<RectF>>) ReflectionHelpers.callInstanceMethod(edit, "generateSegments",
                    ReflectionHelpers.ClassParameter.from(float.class, 1500f),
                    ReflectionHelpers.ClassParameter.from(int.class, count),
                    ReflectionHelpers.ClassParameter.from(RectF.class, out))).blockingFirst();
            float area = 0;
            for (RectF tile : tiles) {
                // Each tile lies inside the picture with both sides at most 1500, and no two tiles
                // overlap; shared edges pass, since RectF.intersects needs overlap of positive
                // area.
                assertTrue(tile.toString(), out.contains(tile) && tile.width() <= 1500 && tile.height() <= 1500);
                for (RectF other : tiles) assertTrue(tile == other || !RectF.intersects(tile, other));
                area += tile.width() * tile.height();
            }
            // With no overlap, areas summing to width times height mean the tiles cover the
            // picture exactly, e.g. 1600 * 1200 = 1,920,000.
            assertEquals(size[0] * size[1], area, 0);
        }
    }
}
