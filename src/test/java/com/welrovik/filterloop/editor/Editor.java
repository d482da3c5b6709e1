package com.welrovik.filterloop.editor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrovik.basecomponents.adapters.BaseAdapter;
import com.welrovik.filterloop.host.Host;
import com.welrovik.filterloop.ui.activity.EditActivity;
import com.welrovik.ultralabtools.models.HistoryManager;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The editor as the album screen opens it, on a photo made here, and the taps a user makes on it. */
final class Editor {

    static File save(File file, int width, int height, int color) throws IOException {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Opens the editor on a 1600x1200 photo in folder and waits until its four lists are loaded. */
    static EditActivity open(File folder) throws IOException {
        HistoryManager.getInstance().clearHistory();
        Host.start(folder);
        File photo = save(new File(folder, "photo.jpg"), 1600, 1200, 0xff336699);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                new Intent().putExtra("bundle.image.path", photo.getPath())).setup().visible().get();
        Host.waitFor(() -> edit.binding.flipper.getDisplayedChild() == 0 && ((ImageView) edit.binding.filteredView.getChildAt(0)).getDrawable() != null);
        return edit;
    }

    static void layout(EditActivity edit) {
        View screen = edit.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
    }

    static void tab(EditActivity edit, int position) {
        edit.binding.editTypesTab.getTabAt(position).select();
    }

    /** Taps the row at position of the editor's list. */
    static void click(EditActivity edit, int position) {
        RecyclerView list = edit.binding.list;
        list.scrollToPosition(position);
        layout(edit);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (row.hasOnClickListeners() ? row : ((ViewGroup) row).getChildAt(0)).performClick();
        Host.waitFor(() -> true);
    }

    /** The texts the list shows, scrolled to its start. */
    static List<String> texts(EditActivity edit) {
        edit.binding.list.scrollToPosition(0);
        layout(edit);
        List<String> texts = new ArrayList<>();
        Host.texts(edit.binding.list, texts);
        return texts;
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> items(EditActivity edit) {
        return ((BaseAdapter<T>) edit.binding.list.getAdapter()).getAll();
    }

    /** The picture the editor's view shows. */
    static Bitmap shown(EditActivity edit) {
        return edit.binding.filteredView.getGPUImage().getBitmapWithFilterApplied();
    }

    /** Taps Apply and waits for the new history step and the reloaded picture. */
    static void apply(EditActivity edit) {
        int count = HistoryManager.getInstance().getHistoryCount();
        edit.binding.filterApply.performClick();
        Host.waitFor(() -> HistoryManager.getInstance().getHistoryCount() == count + 1
                && edit.binding.processingButtons.getVisibility() == View.GONE);
    }
}
