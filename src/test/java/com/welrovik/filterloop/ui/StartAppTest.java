/*
 * Runs the app's start under Robolectric with native graphics, using the intents the app itself
 * produces. The launcher intent builds SplashActivity, and the intent that splash records is used
 * to build MainAlbumActivity. Once the album list has filled, the window is laid out at a fixed
 * size. The same laid-out view then supplies both the texts for the order check and the saved
 * picture.
 */
package com.welrovik.filterloop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welrovik.filterloop.host.Host;
import com.welrovik.filterloop.ui.activity.MainAlbumActivity;
import com.welrovik.filterloop.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the launcher intent, through the Application the manifest names, ends on the album
 * screen listing the sample photos' albums. Prints the screen's texts and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherEndsOnAlbumScreenWithTheSampleAlbums() throws Exception {
        Application app = Host.start(new File("stubs/photos"));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Robolectric only records the intent splash starts. If splash started nothing, next is
        // null and the following line fails with a NullPointerException rather than an assertion.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainAlbumActivity.class.getName(), next.getComponent().getClassName());

        MainAlbumActivity main = Robolectric.buildActivity(MainAlbumActivity.class, next).setup().visible().get();
        // The wait ends only when the adapter holds exactly 3 items, matching the three titles
        // looked up below.
        Host.waitFor(() -> main.binding.list.getAdapter().getItemCount() == 3);
        View screen = main.getWindow().getDecorView();
        // The view is measured and laid out by hand at exactly 720 by 1280, the bitmap's size, so
        // the texts and the drawing come from a full layout pass.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);

        List<String> texts = new ArrayList<>();
        Host.texts(screen, texts);
        System.out.println("Screen: " + main.getClass().getSimpleName() + "\n" + String.join("\n", texts));
        // indexOf gives -1 for a missing text, so the check passes only when all three titles are
        // present and All photos comes before both. On failure, the message is the whole list.
        int all = texts.indexOf("All photos");
        assertTrue(texts.toString(), all >= 0 && all < texts.indexOf("Camera") && all < texts.indexOf("Holidays"));

        Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
