/*
 * Robolectric tests of the share screen, run with native graphics so that bitmaps are really
 * encoded and drawn. Each test starts the host on the temp folder root, writes a 300x150 JPEG in
 * one colour, and opens ShareActivity with or without its path. Actions go through the binding's
 * views and are awaited with Host.waitFor, until the done view shows or a message appears. Saved
 * files are read back from the public Pictures folder and deleted. The watermark is checked pixel
 * by pixel, share buttons by their intents and content URIs, and printing through a PrintManager
 * shadow that captures the adapter.
 */
package com.welrovik.filterloop.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;

import com.welrovik.filterloop.host.Host;
import com.welrovik.filterloop.ui.activity.ShareActivity;
import com.welrovik.filterloop.ui.view.WatermarkImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 10: the share screen opened from the editor saves the image and hands it on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ShareActivity open(boolean withPath) throws Exception {
        // The root doubles as the media store's folder and as the folder where the edited photo is
        // written.
        Application app = Host.start(tmp.getRoot());
        Bitmap source = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
        // A single known colour lets the watermark test find changed pixels by their distance from
        // it.
        source.eraseColor(Color.rgb(40, 90, 160));
        File photo = new File(tmp.getRoot(), "edited.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            source.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Intent intent = new Intent(app, ShareActivity.class);
        // Without this extra the screen has no image, which the missing-image test relies on.
        if (withPath) intent.putExtra("bundle.image.path", photo.getPath());
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /** Saves at a size and returns the picture written, once the screen shows it is done. */
    private Bitmap save(ShareActivity share, int tab, boolean watermark) {
        share.binding.tabHost.getTabAt(tab).select();
        share.binding.watermakSwitch.setChecked(watermark);
        // Hiding the done view first makes the wait end on this save, not on an earlier one.
        share.binding.shareDone.setVisibility(View.GONE);
        share.binding.save.performClick();
        Host.waitFor(() -> share.binding.shareDone.getVisibility() == View.VISIBLE);
        // Exactly one file must be there, since each save's file is deleted once read; its name is
        // the app name and a dot-separated numeric timestamp.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("Filterloop - \\d{4}(\\.\\d\\d){5}\\.jpg"));
        // The saved path must also have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertTrue(saved[0].delete());
        return picture;
    }

    @Test
    public void saveWritesTheImageAtEachSizeAndBackLeaves() throws Exception {
        ShareActivity share = open(true);
        List<String> texts = new ArrayList<>();
        Host.texts(share.binding.shareRoot, texts);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("SMALL", "MEDIUM", "ORIGINAL", "Save", "Print")));
        assertTrue(share.binding.watermakSwitch.isChecked());
        Host.waitFor(() -> share.binding.previewImage.getDrawable() != null);

        // Tabs 0, 1 and 2 save at widths 100, 150 and 300 from the 300-wide source, and heights
        // stay at half the width, so tab 0 gives 100x50.
        int[] widths = {100, 150, 300};
        for (int tab = 0; tab < 3; tab++) {
            Bitmap saved = save(share, tab, false);
            assertEquals(widths[tab], saved.getWidth());
            assertEquals(widths[tab] / 2, saved.getHeight());
        }
        share.binding.navigationBack.performClick();
        assertTrue(share.isFinishing());
    }

    @Test
    public void watermarkChangesOnlyTheCornerAndOnlyWhenOn() throws Exception {
        ShareActivity share = open(true);
        for (boolean on : new boolean[]{false, true}) {
            // Tab 2 saves at the full 300x150, so saved pixel coordinates match the source.
            Bitmap saved = save(share, 2, on);
            // Utils.addWatermark's box: a quarter of the width, 2% inset, at the bottom right.
            int changedIn = 0;
            for (int x = 0; x < 300; x++) {
                for (int y = 0; y < 150; y++) {
                    int p = saved.getPixel(x, y);
                    // A pixel counts as changed when its channel differences from (40, 90, 160)
                    // add up to more than 24, which leaves room for JPEG error.
                    boolean changed = Math.abs(Color.red(p) - 40) + Math.abs(Color.green(p) - 90) + Math.abs(Color.blue(p) - 160) > 24;
                    // x runs 219 to 293: 75 px, a quarter of 300, ending 6 px (2% of 300) before
                    // the right edge. y runs 121 to 143, ending the same 6 px above the bottom.
                    boolean inBox = x >= 219 && x < 294 && y >= 121 && y < 144;
                    if (changed && !inBox) throw new AssertionError("changed outside the watermark at " + x + "," + y);
                    if (changed) changedIn++;
                }
            }
            // More than 100 changed pixels means a watermark was drawn; with the switch off there
            // must be 100 or fewer.
            assertEquals(on, changedIn > 100);
        }

        WatermarkImageView preview = share.binding.previewImage;
        Host.waitFor(() -> preview.getDrawable() != null);
        // The preview is drawn to a bitmap with the switch off, then on, to compare what the view
        // itself shows.
        Bitmap[] shown = new Bitmap[2];
        for (int on = 0; on < 2; on++) {
            share.binding.watermakSwitch.setChecked(on == 1);
            shown[on] = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
            preview.draw(new Canvas(shown[on]));
        }
        // Mapping the drawable's bounds through the image matrix gives where the image sits in the
        // view, so the check follows the view's scaling.
        RectF image = new RectF(preview.getDrawable().getBounds());
        preview.getImageMatrix().mapRect(image);
        int changed = 0;
        for (int x = 0; x < shown[0].getWidth(); x++) {
            for (int y = 0; y < shown[0].getHeight(); y++) {
                if (shown[0].getPixel(x, y) == shown[1].getPixel(x, y)) continue;
                // Each differing pixel must lie in the right 30% of the image's width, in the
                // lowest 30% of its height, and above its bottom edge.
                assertTrue(x + "," + y, x > image.right - image.width() * 0.3f && y > image.bottom - image.height() * 0.3f && y < image.bottom);
                changed++;
            }
        }
        assertTrue(changed > 100);
    }

    @Test
    public void shareTargetsSendTheSavedJpegToTheirApps() throws Exception {
        ShareActivity share = open(true);
        // Each button is paired with the package its send intent must name; null marks the buttons
        // that go through a chooser.
        Object[][] targets = {
                {share.binding.facebook, "com.facebook.katana"}, {share.binding.messenger, "com.facebook.orca"},
                {share.binding.instagram, "com.instagram.android"}, {share.binding.tumblr, "com.tumblr"},
                {share.binding.more, null}, {share.binding.mail, null}};
        for (Object[] target : targets) {
            ((View) target[0]).performClick();
            // The intent is started only after the image is saved, so the test waits for it to
            // appear.
            Host.waitFor(() -> shadowOf(share).peekNextStartedActivity() != null);
            Intent sent = shadowOf(share).getNextStartedActivity();
            if (target[1] == null) {
                assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(target[1], sent.getPackage());
            // Mail sends message/rfc822 and every other target sends image/jpeg.
            assertEquals(target[0] == share.binding.mail ? "message/rfc822" : "image/jpeg", sent.getType());
            Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream is a content URI under the app's file provider authority, and reading it
            // back must give the full 300-wide image.
            assertEquals("com.welrovik.filterloop.subs", uri.getAuthority());
            try (InputStream in = share.getContentResolver().openInputStream(uri)) {
                assertEquals(300, BitmapFactory.decodeStream(in).getWidth());
            }
        }
    }

    @Test
    public void missingImageOrTargetAppShowsAMessage() throws Exception {
        ShareActivity empty = open(false);
        // With no image path, save must show the failure message, leave the done view hidden and
        // write no file.
        empty.binding.save.performClick();
        Host.waitFor(() -> shown(empty, "Oops, image saving failed"));
        assertFalse(empty.binding.shareDone.getVisibility() == View.VISIBLE);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // listFiles is null when the Pictures folder was never created.
        assertTrue(pictures.listFiles() == null || pictures.listFiles().length == 0);

        ShareActivity share = open(true);
        // checkActivities(true) makes starting an activity that no app resolves fail, so the
        // button's target app counts as missing.
        shadowOf(share.getApplication()).checkActivities(true);
        share.binding.instagram.performClick();
        Host.waitFor(() -> shown(share, "The app is not installed"));
    }

    @Test
    @Config(shadows = Printer.class)
    public void printHandsTheSavedImageToThePrintFramework() throws Exception {
        ShareActivity share = open(true);
        // document is static and so outlives a test; it is reset so that the wait only ends on
        // this print.
        Printer.document = null;
        share.binding.print.performClick();
        Host.waitFor(() -> Printer.document != null);
        PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        // Lays out for A4 at 300 dpi with no margins in colour, and the callback stores the info;
        // the document name must be the app's name.
        Printer.document.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build(),
                new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        laidOut[0] = info;
                    }
                }, null);
        Host.waitFor(() -> laidOut[0] != null);
        assertEquals("Filterloop", laidOut[0].getName());
    }

    /** The system print service: keeps the document the app hands over. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Static, so the test reads what whichever shadow instance handled the call received.
         */
        static PrintDocumentAdapter document;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            document = adapter;
            // No print job is returned; the test needs only the adapter.
            return null;
        }
    }

    /**
     * True once the message is among the visible texts in the screen's window.
     */
    private static boolean shown(ShareActivity share, String message) {
        List<String> texts = new ArrayList<>();
        Host.texts(share.getWindow().getDecorView(), texts);
        return texts.contains(message);
    }
}
