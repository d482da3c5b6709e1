/*
 * Runs the album, camera, sharing, preview and crop screens under Robolectric against a folder of
 * generated photos that Host.start serves as the device's pictures. Each test builds the
 * activities it needs, lays them out at 720x1280 with layout so that list rows and the crop view
 * have a size, and follows each request to start a screen by taking it from the shadow activity
 * and building that screen. The preview helpers wait for the picture to load, pick a crop mode by
 * its label and tap Apply, then read the saved crop back from the cache to check its size and
 * colour bands. RxJava scheduler overrides made by a test are undone after each test.
 */
package com.welrovik.filterloop.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.welrovik.filterloop.R;
import com.welrovik.filterloop.host.Host;
import com.welrovik.filterloop.mvp.model.AlbumModel;
import com.welrovik.filterloop.mvp.model.GalleryModel;
import com.welrovik.filterloop.ui.activity.AlbumActivity;
import com.welrovik.filterloop.ui.activity.EditActivity;
import com.welrovik.filterloop.ui.activity.MainAlbumActivity;
import com.welrovik.filterloop.ui.activity.PreviewActivity;
import com.welrovik.ultralabtools.views.CropImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * Albums, photos, camera, shared images, preview and crop, on photos made here: Trips holds three
 * JPEGs, Pets one JPEG turned by EXIF, a gif and an empty file. Media-store ids follow the paths:
 * 1 anim.gif, 2 empty.jpg, 3 turned.jpg, 4 square.jpg, 5 tall.jpg, 6 wide.jpg.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {
    /**
     * Band colours used when drawing the photos and when checking the cropped pixels.
     */
    static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    File wide, square, tall, turned;

    @Before
    public void photos() throws Exception {
        // Two folders, each of which the app is expected to show as an album named after the
        // folder.
        File trips = tmp.newFolder("photos", "Trips"), pets = tmp.newFolder("photos", "Pets");
        // Modification times of 1000, 2000 and 3000 seconds order Trips as square, tall, wide from
        // newest to oldest; turned, at 4000, is the newest photo overall.
        wide = jpeg(new File(trips, "wide.jpg"), 900, 300, 1000, RED, GREEN, BLUE);
        square = jpeg(new File(trips, "square.jpg"), 400, 400, 3000, GREEN);
        tall = jpeg(new File(trips, "tall.jpg"), 200, 300, 2000, BLUE);
        // Red on the left and blue on the right before rotation; the EXIF tag turns the image 90
        // degrees, so upright it is 300x600 with red at the top.
        turned = jpeg(new File(pets, "turned.jpg"), 600, 300, 4000, RED, BLUE);
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Saving the EXIF attributes rewrites the file, so its modification time is set again
        // afterwards.
        turned.setLastModified(4000_000);
        File gif = new File(pets, "anim.gif");
        try (OutputStream out = new FileOutputStream(gif)) {
            out.write(new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 255, 0, 0, 0, 0, 0,
                    ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'});
        }
        // The gif and the empty file are the newest files, yet the albums must leave them out: the
        // counts below are 4 photos in total and 1 in Pets.
        gif.setLastModified(5000_000);
        File empty = new File(pets, "empty.jpg");
        empty.createNewFile();
        empty.setLastModified(6000_000);
        app = Host.start(new File(tmp.getRoot(), "photos"));
    }

    @After
    public void reset() {
        // Undoes the IO scheduler override installed by applyBeforeLoadAndGifAreRefused, so later
        // tests load on the real scheduler.
        RxJavaPlugins.reset();
    }

    /** A JPEG of equal vertical colour bands, modified at the given second. */
    static File jpeg(File file, int w, int h, long modified, int... bands) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        for (int i = 0; i < bands.length; i++) {
            paint.setColor(bands[i]);
            // Band i spans w*i/n to w*(i+1)/n, so 900 pixels with three colours give red 0..300,
            // green 300..600 and blue 600..900.
            new Canvas(b).drawRect(w * i / bands.length, 0, w * (i + 1) / bands.length, h, paint);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The modified argument is in seconds, while setLastModified takes milliseconds.
        file.setLastModified(modified * 1000);
        return file;
    }

    static void layout(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // An exact measure and layout at a phone-sized screen gives views real sizes, which the
        // recycler lists need to create rows and the crop view needs to react to touches.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
    }

    static void tap(Activity activity, RecyclerView list, int position) {
        // The row must be scrolled into view and laid out before findViewHolderForAdapterPosition
        // can return its holder.
        list.scrollToPosition(position);
        layout(activity);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static List<String> texts(Activity activity) {
        Host.waitFor(() -> true);
        List<String> texts = new ArrayList<>();
        Host.texts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    static void assertColor(int expected, Bitmap b, int x, int y) {
        int c = b.getPixel(x, y);
        int d = Math.abs(Color.red(c) - Color.red(expected)) + Math.abs(Color.green(c) - Color.green(expected))
                + Math.abs(Color.blue(c) - Color.blue(expected));
        // A summed channel difference below 60 allows for JPEG compression error while still
        // telling red, green and blue apart.
        assertTrue(String.format("pixel %d,%d is %08x", x, y, c), d < 60);
    }

    /** The activity of that class the app started for result, skipping others (the launch upsell). */
    static ShadowActivity.IntentForResult started(Activity activity, Class<?> type) {
        ShadowActivity.IntentForResult next;
        // Drains the queue of activities started for result and returns the first one for the
        // requested class; it returns null when none is found, which the denied-permission check
        // relies on.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }

    static Uri media(int id) {
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    MainAlbumActivity mainScreen(Intent intent) {
        MainAlbumActivity main = Robolectric.buildActivity(MainAlbumActivity.class, intent).setup().visible().get();
        // Three rows means "All photos" plus the two folders have loaded.
        Host.waitFor(() -> main.binding.list.getAdapter().getItemCount() == 3);
        return main;
    }

    /** Runs the preview of an intent the app sent until its picture has loaded. */
    PreviewActivity preview(Intent intent) {
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().visible().get();
        CropImageView image = preview.findViewById(R.id.previewImage);
        // Loading is asynchronous. The wait also ends if the preview closes, so a failed load does
        // not hang the test.
        Host.waitFor(() -> image.getDrawable() != null || preview.isFinishing());
        // The crop view only draws and accepts touches once it has a size.
        layout(preview);
        return preview;
    }

    void tapMode(PreviewActivity preview, String mode) {
        RecyclerView modes = preview.findViewById(R.id.list);
        for (int i = 0; i < modes.getAdapter().getItemCount(); i++) {
            modes.scrollToPosition(i);
            layout(preview);
            View item = modes.findViewHolderForAdapterPosition(i).itemView;
            // Modes are found by their visible label, scrolling through the list because a row
            // exists only once it has been laid out.
            if (mode.contentEquals(((android.widget.TextView) item).getText())) {
                item.performClick();
                return;
            }
        }
        // Fails with the label that was not found.
        throw new AssertionError(mode);
    }

    /** Taps Apply and returns the cropped picture the preview hands back. */
    Bitmap apply(PreviewActivity preview) {
        preview.findViewById(R.id.navigation_apply).performClick();
        Host.waitFor(preview::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        File out = new File(shadowOf(preview).getResultIntent().getStringExtra("bundle.image.path"));
        // The crop is written to a new file in the app's photo_cache folder instead of over the
        // chosen photo.
        assertEquals(new File(app.getCacheDir(), "photo_cache"), out.getParentFile());
        return BitmapFactory.decodeFile(out.getPath());
    }

    @Test
    public void albumsThenPhotosNewestFirstThenTapOpensPreview() {
        MainAlbumActivity main = mainScreen(new Intent(app, MainAlbumActivity.class));
        List<AlbumModel> albums = ((com.welrovik.basecomponents.adapters.BaseAdapter<AlbumModel>) main.binding.list.getAdapter()).getAll();
        assertEquals("All photos", albums.get(0).getName());
        // The total of 4 counts only the four readable JPEGs, leaving out the gif and the empty
        // file.
        assertEquals(4, albums.get(0).getCount());
        Map<String, String> rest = new HashMap<>();
        for (AlbumModel a : albums.subList(1, 3)) rest.put(a.getName() + " " + a.getCount(), a.getPath());
        Map<String, String> expected = new HashMap<>();
        // Each album is represented by its newest photo: square for Trips and turned for Pets.
        expected.put("Trips 3", square.getPath());
        expected.put("Pets 1", turned.getPath());
        assertEquals(expected, rest);

        // The order of the two folder albums is not fixed, so the Trips row is located by its
        // name.
        int trips = albums.get(1).getName().equals("Trips") ? 1 : 2;
        tap(main, main.binding.list, trips);
        // Waits until the list has switched from albums to the three Trips photos.
        Host.waitFor(() -> main.binding.list.getAdapter().getItemCount() == 3
                && ((com.welrovik.basecomponents.adapters.BaseAdapter<?>) main.binding.list.getAdapter()).getItem(0) instanceof GalleryModel);
        List<GalleryModel> photos = ((com.welrovik.basecomponents.adapters.BaseAdapter<GalleryModel>) main.binding.list.getAdapter()).getAll();
        List<String> paths = new ArrayList<>();
        for (GalleryModel p : photos) paths.add(p.getPath());
        // Newest first by modification time: square at 3000, tall at 2000, wide at 1000.
        assertEquals(Arrays.asList(square.getPath(), tall.getPath(), wide.getPath()), paths);

        // Position 1 is tall.jpg, which opens in the preview with request code 18 and source 1 for
        // a gallery pick.
        tap(main, main.binding.list, 1);
        ShadowActivity.IntentForResult started = started(main, PreviewActivity.class);
        assertEquals(18, started.requestCode);
        assertEquals(PreviewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(photos.get(1).getUri(), started.intent.getData());
        assertEquals(1, started.intent.getIntExtra("bundle.source.content", -1));
    }

    @Test
    public void cameraAsksPermissionTakesPhotoAndOpensPreview() throws Exception {
        // With the camera permission denied, tapping the camera button must ask for it (request
        // code 100) rather than start the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainAlbumActivity main = mainScreen(new Intent(app, MainAlbumActivity.class));
        main.binding.camera.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered by hand, since Robolectric does not answer permission requests.
        main.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap shot = BitmapFactory.decodeFile(wide.getPath());
        // Writes a picture to the camera's output location the way a camera app would, using the
        // 900x300 wide photo.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult started = started(main, PreviewActivity.class);
        // Source 0 marks a camera shot; the preview receives the file itself, still 900 pixels
        // wide.
        assertEquals(0, started.intent.getIntExtra("bundle.source.content", -1));
        assertEquals(900, BitmapFactory.decodeFile(started.intent.getData().getPath()).getWidth());
        assertTrue(preview(started.intent).<CropImageView>findViewById(R.id.previewImage).getDrawable() != null);
    }

    @Test
    public void sharedImageOpensPreviewOrAsksForStorage() {
        // Media id 6 is wide.jpg.
        Uri stream = media(6);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_STREAM, stream);
        assertEquals(MainAlbumActivity.class.getName(),
                app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent view = new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_STREAM, stream);
        MainAlbumActivity denied = Robolectric.buildActivity(MainAlbumActivity.class, view).setup().visible().get();
        List<String> texts = texts(denied);
        // Without storage permission the shared picture is not opened; the screen instead shows a
        // prompt with an ALLOW button.
        assertTrue(texts.toString(), texts.contains("Permission denied") && texts.contains("ALLOW"));
        assertEquals(null, started(denied, PreviewActivity.class));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainAlbumActivity main = mainScreen(send);
        ShadowActivity.IntentForResult started = started(main, PreviewActivity.class);
        assertEquals(18, started.requestCode);
        assertEquals(stream, started.intent.getData());
        // Source 2 marks a picture shared from another app.
        assertEquals(2, started.intent.getIntExtra("bundle.source.content", -1));
    }

    @Test
    public void previewCropsTheChosenRatioAndOpensTheEditor() {
        MainAlbumActivity main = mainScreen(new Intent(app, MainAlbumActivity.class));
        Intent intent = new Intent(app, PreviewActivity.class).setData(media(6))
                .putExtra("bundle.source.content", 1);
        main.startActivityForResult(intent, 18);
        PreviewActivity preview = preview(started(main, PreviewActivity.class).intent);
        tapMode(preview, "4:3");
        Bitmap crop = apply(preview);
        // At 4:3 the centred frame on the 900x300 photo is 400/900 of the width, so it covers
        // pixels 250..650: a 400x300 crop within 3 pixels.
        assertTrue(crop.getWidth() + "x" + crop.getHeight(), Math.abs(crop.getWidth() - 400) <= 3 && Math.abs(crop.getHeight() - 300) <= 3);
        // Crop x 20, 200 and width - 20 fall at photo x 270, 450 and 630, which lie in the red,
        // green and blue bands.
        assertColor(RED, crop, 20, 150);
        assertColor(GREEN, crop, 200, 150);
        assertColor(BLUE, crop, crop.getWidth() - 20, 150);
        assertTrue("the user's photo stays", wide.isFile());

        // Feeding the preview's result back to the main screen must open the editor on the same
        // cropped file.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(shadowOf(preview).getResultIntent().getStringExtra("bundle.image.path"), edit.getStringExtra("bundle.image.path"));
    }

    @Test
    public void exifTurnedPhotoIsCroppedUpright() {
        PreviewActivity preview = preview(new Intent(app, PreviewActivity.class).setData(Uri.fromFile(turned)));
        tapMode(preview, "1:1");
        Bitmap crop = apply(preview);
        // The crop is taken from the upright 300x600 picture: at 1:1 it covers rows 150..450,
        // giving a 300x300 crop.
        assertTrue(crop.getWidth() + "x" + crop.getHeight(), Math.abs(crop.getWidth() - 300) <= 3 && Math.abs(crop.getHeight() - 300) <= 3);
        // Red ends up at the top and blue at the bottom, which shows the EXIF rotation was applied
        // before cropping.
        assertColor(RED, crop, 150, 20);
        assertColor(BLUE, crop, 150, crop.getHeight() - 20);
    }

    @Test
    public void frameMovesWithinThePictureAndResizesInItsRatio() {
        PreviewActivity preview = preview(new Intent(app, PreviewActivity.class).setData(Uri.fromFile(wide)));
        tapMode(preview, "1:1");
        CropImageView view = preview.findViewById(R.id.previewImage);
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
        int cx = view.getWidth() / 2, cy = view.getHeight() / 2;
        // A drag far past the edge is clamped, leaving the square frame against the right edge of
        // the picture.
        drag(view, cx, cy, cx + 2000, cy);
        RectF frame = view.getActualCropRect();
        assertEquals(shown.getWidth(), frame.right, 0.5f);
        assertEquals(shown.getWidth() - shown.getHeight(), frame.left, 0.5f);

        // The wide picture fills the view's width, so the view's width divided by the bitmap's
        // width converts bitmap pixels to screen pixels.
        float scale = (float) view.getWidth() / shown.getWidth();
        // Screen position of the frame's bottom-left corner, measured from the view centre.
        float left = cx + (frame.left - shown.getWidth() / 2f) * scale, bottom = cy + shown.getHeight() / 2f * scale;
        // Dragging that corner by +30 and -60 bitmap pixels pulls it towards the fixed top-right
        // corner. The 1:1 ratio then cuts the width to the new height, so the frame shrinks by
        // about 60 pixels while keeping its top and right edges.
        drag(view, left, bottom, left + 30 * scale, bottom - 60 * scale);
        RectF resized = view.getActualCropRect();
        assertEquals(resized.width(), resized.height(), 0.5f);
        assertEquals(frame.right, resized.right, 0.5f);
        assertEquals(0, resized.top, 0.5f);
        assertTrue(resized.width() < frame.width() - 20);

        Bitmap crop = apply(preview);
        assertEquals(crop.getWidth(), crop.getHeight(), 3);
        // The shrunken frame still lies in the rightmost band, so both of its corners are blue.
        assertColor(BLUE, crop, 5, 5);
        assertColor(BLUE, crop, crop.getWidth() - 5, crop.getHeight() - 5);
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // One move event carries the whole offset, so the frame jumps straight to its final place.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void applyBeforeLoadAndGifAreRefused() {
        TestScheduler io = new TestScheduler();
        // A TestScheduler that is never advanced keeps the picture from loading, so Apply is
        // pressed before there is anything to crop.
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        PreviewActivity early = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(app, PreviewActivity.class).setData(Uri.fromFile(wide))).setup().visible().get();
        early.findViewById(R.id.navigation_apply).performClick();
        assertTrue(texts(early).contains("Oops, image handling failed"));
        // The preview stays open after the refusal.
        assertFalse(early.isFinishing());
        RxJavaPlugins.reset();

        // Media id 1 is anim.gif, shared to the app so that the preview loads it.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, media(1));
        MainAlbumActivity main = mainScreen(share);
        PreviewActivity preview = preview(started(main, PreviewActivity.class).intent);
        preview.findViewById(R.id.navigation_apply).performClick();
        assertTrue(texts(preview).toString(), texts(preview).contains("Gif images are not supported"));
    }

    @Test
    public void pickerForTheEditorReturnsThePickedPhotoPath() {
        AlbumActivity picker = Robolectric.buildActivity(AlbumActivity.class,
                new Intent(app, AlbumActivity.class).putExtra("extra.max.size", 1024)).setup().visible().get();
        Host.waitFor(() -> picker.binding.list.getAdapter().getItemCount() == 3);
        tap(picker, picker.binding.list, 0);
        // The first tap opens the first album, whose 4 rows show that it is "All photos".
        Host.waitFor(() -> picker.binding.list.getAdapter().getItemCount() == 4);
        tap(picker, picker.binding.list, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Row 0 is the newest photo, turned.jpg, and its path comes back as the result.
        assertEquals(turned.getPath(), shadowOf(picker).getResultIntent().getStringExtra("bundle.image.path"));
    }
}
