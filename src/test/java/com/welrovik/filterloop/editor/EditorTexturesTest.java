/*
 * Exercises the editor's texture mode. A texture pack puts a two-input blend filter on the picture
 * whose class is the blend mode, tapping the selected texture again cycles through
 * TextureModel.TexturesMode, and the texture controls rotate, flip, invert, colorize and erase
 * that filter. It also checks several other paths: a texture apply yields one history step and a
 * full-size file, a paid texture pack shows Try and starts the subscription screen, and the
 * Overlays trend takes its texture from the album screen. CropUtils is tested for cutting a
 * transformed overlay's tile. Most tests open the editor through the Editor helpers and read
 * filter state straight from the view.
 */
package com.welrovik.filterloop.editor;

import static com.welrovik.filterloop.editor.Editor.click;
import static com.welrovik.filterloop.editor.Editor.tab;
import static com.welrovik.filterloop.editor.Editor.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welrovik.filterloop.R;
import com.welrovik.filterloop.common.CropUtils;
import com.welrovik.filterloop.databinding.ViewTexturesControlsBinding;
import com.welrovik.filterloop.host.Host;
import com.welrovik.filterloop.models.CustomTextureModel;
import com.welrovik.filterloop.models.TextureModel;
import com.welrovik.filterloop.models.TexturePackModel;
import com.welrovik.filterloop.ui.activity.AlbumActivity;
import com.welrovik.filterloop.ui.activity.EditActivity;
import com.welrovik.filterloop.ui.activity.SubscriptionActivity;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.HistoryManager;
import com.welrovik.ultralabtools.models.Price;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.GPUImageLightenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

/** Issue 8: textures, blend modes, texture controls, the custom texture and the texture apply. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTexturesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The cast holds only while a texture is applied, so callers first wait for a
     * GPUImageTwoInputFilter.
     */
    private static GPUImageTwoInputFilter texture(EditActivity edit) {
        return (GPUImageTwoInputFilter) edit.binding.filteredView.getFilter();
    }

    /** Opens the Light leaks pack and waits for its first texture on the picture. */
    private static EditActivity openLightLeaks(EditActivity edit) {
        // Tab 2 is textures, and row 0 is LIGHT LEAKS.
        tab(edit, 2);
        click(edit, 0);
        Host.waitFor(() -> edit.binding.filteredView.getFilter() instanceof GPUImageTwoInputFilter);
        return edit;
    }

    private static String modeLabel(EditActivity edit, int position) {
        // Lay out first so the row's view holder exists, then read its mode label.
        Editor.layout(edit);
        return ((TextView) edit.binding.list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.mode)).getText().toString();
    }

    @Test
    public void texturePackSelectsItsFirstTextureAndRetapsCycleTheBlendMode() throws Exception {
        EditActivity edit = openLightLeaks(Editor.open(tmp.getRoot()));
        assertEquals(Arrays.asList("SCREEN", "GLOW", "LEAK"), texts(edit));
        GPUImageTwoInputFilter glow = texture(edit);
        // The first texture, GLOW, starts in SCREEN blend at half intensity, the filter's 0.5
        // matching the seek bar's 50.
        assertSame(GPUImageScreenBlendFilter.class, glow.getClass());
        assertEquals(256, glow.getBitmap().getWidth());
        assertEquals(0.5f, glow.getIntensity(), 0);
        assertEquals(50, edit.binding.seekBar.getProgress());
        assertEquals(View.VISIBLE, edit.binding.filterApply.getVisibility());
        assertEquals(View.VISIBLE, edit.binding.texturesControls.getRoot().getVisibility());

        Bitmap glowBitmap = glow.getBitmap();
        // Intensity set before switching carries over, so LEAK starts at 0.7.
        edit.binding.seekBar.setProgress(70);
        click(edit, 1);
        Host.waitFor(() -> texture(edit).getBitmap() != glowBitmap);
        // GLOW's filter keeps its own bitmap, so LEAK got a new filter instance even in the same
        // blend mode.
        assertSame("two textures in one blend mode keep their own filters", glowBitmap, glow.getBitmap());
        assertEquals(0.7f, texture(edit).getIntensity(), 1e-6);
        assertEquals("SCREEN", modeLabel(edit, 1));

        TextureModel.TexturesMode[] modes = TextureModel.TexturesMode.values();
        // Starting at i = 1, modes[i % length] begins at the second mode and ends back on the
        // first, since each tap on the selected row advances one mode and the loop wraps once.
        for (int i = 1; i <= modes.length; i++) {
            TextureModel.TexturesMode mode = modes[i % modes.length];
            click(edit, 1);
            Host.waitFor(() -> texture(edit).getClass() == mode.getFilter().getClass());
            // The label is the enum name without BLEND_ and with spaces for underscores, so a name
            // shaped BLEND_X_Y reads X Y.
            assertEquals(mode.name().replace("BLEND_", "").replace('_', ' '), modeLabel(edit, 1));
            assertNotNull(texture(edit).getBitmap());
        }
    }

    @Test
    public void textureControlsTransformColorizeAndEraseTheAppliedTexture() throws Exception {
        EditActivity edit = openLightLeaks(Editor.open(tmp.getRoot()));
        ViewTexturesControlsBinding controls = edit.binding.texturesControls;
        GPUImageTwoInputFilter t = texture(edit);
        // Rotate steps 90 degrees per tap, from NORMAL to 90 to 180.
        controls.textureRotate.performClick();
        assertEquals(Rotation.ROTATION_90, t.getRotation());
        controls.textureRotate.performClick();
        assertEquals(Rotation.ROTATION_180, t.getRotation());
        // Each flip toggles, so two vertical flips cancel while the single horizontal flip stays.
        controls.textureFlipHorizontal.performClick();
        controls.textureFlipVertical.performClick();
        controls.textureFlipVertical.performClick();
        assertTrue(t.isFlipHorizontal());
        assertFalse(t.isFlipVertical());
        controls.textureInvert.performClick();
        assertTrue(t.isInverted());

        // Colorize shows its hue bar, and progress goes straight to the filter's hue, 200 giving
        // 200.
        controls.textureColorize.performClick();
        assertEquals(View.VISIBLE, controls.textureColorizeProgressHost.getVisibility());
        controls.textureColorizeProgress.setProgress(200);
        assertEquals(200, t.getHue());

        // Erase turns erasing on and hides the colorize bar; the eraser settings turn progress
        // into a fraction, 30 into 0.3 and 80 into 0.8.
        controls.textureErase.performClick();
        assertTrue(edit.binding.filteredView.isEraseEnabled());
        assertEquals(View.GONE, controls.textureColorizeProgressHost.getVisibility());
        controls.eraserSettings.performClick();
        assertEquals(View.VISIBLE, controls.eraserSettingsHost.getVisibility());
        controls.eraserSize.setProgress(30);
        controls.eraserHardness.setProgress(80);
        assertEquals(0.3f, ReflectionHelpers.<Float>getField(edit.binding.filteredView, "eraserSize"), 1e-6);
        assertEquals(0.8f, ReflectionHelpers.<Float>getField(edit.binding.filteredView, "eraserHardness"), 1e-6);
        // The view must be laid out so the press at 360,300 on the 720x1280 screen falls on the
        // picture and creates the erase mask.
        Editor.layout(edit);
        long now = SystemClock.uptimeMillis();
        edit.binding.filteredView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 360, 300, 0));
        assertNotNull(t.getEraseBitmap());

        // Choosing colorize again turns erasing off and hides the eraser settings.
        controls.textureColorize.performClick();
        assertFalse(edit.binding.filteredView.isEraseEnabled());
        assertEquals(View.GONE, controls.eraserSettingsHost.getVisibility());

        // Another texture gets a fresh filter with default rotation, no inversion and hue 360, and
        // the old filter's erase mask is cleared.
        click(edit, 1);
        Host.waitFor(() -> texture(edit) != t && texture(edit).getBitmap() != null && t.getEraseBitmap() == null);
        assertEquals(Rotation.NORMAL, texture(edit).getRotation());
        assertFalse(texture(edit).isInverted());
        assertEquals(360, texture(edit).getHue());
    }

    @Test
    public void textureApplyCutsTheOverlayPerTileAndPaidTexturesShowTry() throws Exception {
        // A PAID, INSTALLED texture pack with one PAID 300x200 texture, saved directly through the
        // models.
        TexturePackModel pack = new TexturePackModel("Dusk", false, null, null);
        pack.setProductId("filterloop.pack.dusk");
        pack.setPrice(Price.PAID);
        pack.setPackState(AbstractPackModel.PackState.INSTALLED);
        pack.save();
        TextureModel dusk = new TextureModel(false, "Haze",
                Editor.save(tmp.newFile("Haze.png"), 300, 200, 0x80ff8800).getPath(), "Dusk", pack);
        dusk.setPrice(Price.PAID);
        dusk.save();

        EditActivity edit = Editor.open(tmp.getRoot());
        tab(edit, 2);
        // The saved pack appears third, between PATTERNS and GRUNGE.
        assertEquals(Arrays.asList("LIGHT LEAKS", "PATTERNS", "DUSK", "GRUNGE", "Get more"), texts(edit));
        click(edit, 2);
        // Waiting for width 300 ensures the Haze file is the bitmap loaded, not another texture.
        Host.waitFor(() -> edit.binding.filteredView.getFilter() instanceof GPUImageTwoInputFilter
                && texture(edit).getBitmap().getWidth() == 300);
        assertEquals(View.VISIBLE, edit.binding.filterTry.getVisibility());
        assertEquals(View.GONE, edit.binding.filterApply.getVisibility());
        edit.binding.filterTry.performClick();
        Intent subs = shadowOf(edit).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), subs.getComponent().getClassName());
        // Try on a paid texture opens subscriptions with banner number 6 and the pack name as
        // source; Cancel then drops the tried texture.
        assertEquals(6, subs.getIntExtra("bundle.banner.video.number", -1));
        assertEquals("Dusk", subs.getStringExtra("bundle.open.subs.from"));
        edit.binding.filterCancel.performClick();

        // Row 0 is LIGHT LEAKS again, whose first texture bitmap is 256 wide.
        click(edit, 0);
        Host.waitFor(() -> texture(edit).getBitmap().getWidth() == 256);
        // Rotation, a flip and an erase press give the apply a transformed, masked overlay to cut
        // per tile, yet the result must still be one step and 1600x1200.
        edit.binding.texturesControls.textureRotate.performClick();
        edit.binding.texturesControls.textureFlipVertical.performClick();
        edit.binding.texturesControls.textureErase.performClick();
        Editor.layout(edit);
        long now = SystemClock.uptimeMillis();
        edit.binding.filteredView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 360, 300, 0));
        Editor.apply(edit);
        // Editor.open cleared the history, so one step means the apply added exactly one.
        assertEquals(1, HistoryManager.getInstance().getHistoryCount());
        Bitmap saved = BitmapFactory.decodeFile(edit.currentPath);
        assertEquals(Arrays.asList(1600, 1200), Arrays.asList(saved.getWidth(), saved.getHeight()));
    }

    @Test
    public void overlaysTrendTakesAPickedPhotoAsTextureAndCyclesItsBlendMode() throws Exception {
        EditActivity edit = Editor.open(tmp.getRoot());
        // With no tab chosen, row 3 of the trends list is Overlays, which first asks the album
        // screen for a photo with a maximum size of 1024.
        click(edit, 3);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(AlbumActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(1024, pick.intent.getIntExtra("extra.max.size", -1));
        // A cancelled pick leaves the trend unselected and the editor in mode NONE.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        CustomTextureModel overlays = Editor.<CustomTextureModel>items(edit).get(3);
        assertFalse(overlays.isSelected());
        assertEquals(EditActivity.EditModes.NONE, edit.getMode());

        click(edit, 3);
        pick = shadowOf(edit).getNextStartedActivityForResult();
        // The 2048x1024 pick comes back as a 1024x512 texture, capped at 1024 with its 2:1 ratio
        // kept.
        String path = Editor.save(tmp.newFile("mine.png"), 2048, 1024, 0xff00ff00).getPath();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("bundle.image.path", path));
        Host.waitFor(() -> edit.getMode() == EditActivity.EditModes.TEXTURE);
        GPUImageTwoInputFilter screen = texture(edit);
        assertSame(GPUImageScreenBlendFilter.class, screen.getClass());
        assertEquals(Arrays.asList(1024, 512), Arrays.asList(screen.getBitmap().getWidth(), screen.getBitmap().getHeight()));
        // The trend keeps the picked path and, unpaid, shows Try.
        assertEquals(path, overlays.getPath());
        assertEquals(View.VISIBLE, edit.binding.processingButtons.getVisibility());
        assertEquals(View.VISIBLE, edit.binding.filterTry.getVisibility());
        assertEquals("SCREEN", modeLabel(edit, 3));

        // A second tap on the selected Overlays cycles SCREEN to LIGHTEN on the same bitmap and
        // starts no new pick.
        click(edit, 3);
        assertSame(GPUImageLightenBlendFilter.class, texture(edit).getClass());
        assertSame(screen.getBitmap(), texture(edit).getBitmap());
        assertEquals("LIGHTEN", modeLabel(edit, 3));
        assertEquals(null, shadowOf(edit).getNextStartedActivityForResult());
    }

    /** Quarters red, green / blue, white; the picture is twice its size; the tile is its left half. */
    @Test
    public void cropUtilsCutsTheTileOfTheTransformedOverlay() throws Exception {
        // The 200x100 overlay is split by paint into four 100x50 quarters.
        Bitmap t = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        t.eraseColor(0xffff0000);
        paint(t, 100, 0, 0xff00ff00);
        paint(t, 0, 50, 0xff0000ff);
        paint(t, 100, 50, 0xffffffff);
        int red = 0xffff0000, green = 0xff00ff00, blue = 0xff0000ff, white = 0xffffffff;
        // {rotation, flipH, flipV, width, height, first colour, second colour (below or to the right)}
        int[][] cases = {
                {0, 0, 0, 100, 100, red, blue}, {0, 1, 0, 100, 100, green, white}, {0, 0, 1, 100, 100, red, blue},
                {90, 0, 0, 200, 50, blue, white}, {180, 0, 0, 100, 100, green, white}, {270, 0, 0, 200, 50, red, green}};
        for (int[] c : cases) {
            // The picture rect is 400x200, twice the overlay, and the tile is its left half; with
            // no transform that gives the overlay's left 100x100, red above blue.
            Bitmap tile = CropUtils.INSTANCE.croppToPart(t, new RectF(0, 0, 400, 200), new RectF(0, 0, 200, 200), c[0], c[1] == 1, c[2] == 1);
            String name = Arrays.toString(c);
            assertEquals(name, Arrays.asList(c[3], c[4]), Arrays.asList(tile.getWidth(), tile.getHeight()));
            boolean wide = c[3] > c[4];
            // A wide tile is probed at a quarter and three quarters across its middle row, a
            // square or tall one at a quarter and three quarters down its centre column; e.g.
            // 200x50 probes (50,25) and (150,25).
            assertEquals(name, c[5], tile.getPixel(wide ? c[3] / 4 : c[3] / 2, wide ? c[4] / 2 : c[4] / 4));
            assertEquals(name, c[6], tile.getPixel(wide ? 3 * c[3] / 4 : c[3] / 2, wide ? c[4] / 2 : 3 * c[4] / 4));
        }
        // A null overlay yields null rather than a tile.
        assertEquals(null, CropUtils.INSTANCE.croppToPart(null, new RectF(0, 0, 4, 4), new RectF(0, 0, 2, 2), 0, false, false));
    }

    private static void paint(Bitmap b, int left, int top, int color) {
        // Fills a 100x50 block from left, top, one setPixel call per pixel.
        for (int x = left; x < left + 100; x++) for (int y = top; y < top + 50; y++) b.setPixel(x, y, color);
    }
}
