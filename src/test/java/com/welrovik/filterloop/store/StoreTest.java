/*
 * Robolectric tests that drive the store screens against a local StoreServer, which serves files
 * from stubs/store on a loopback port. Before each test a fresh server and a fresh host app are
 * started, the app in its own temporary folder; after the test the server is stopped unless the
 * test has already nulled the field. The helpers lay RecyclerViews out at a fixed size to read
 * each row's texts, click rows by adapter position and look up ActiveAndroid rows by packName.
 * Assertions therefore cover both what the screens show and what downloading writes to files and
 * tables. download() walks one pack screen from its rows to its refresh result.
 */
package com.welrovik.filterloop.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.welrovik.basecomponents.adapters.BaseAdapter;
import com.welrovik.filterloop.R;
import com.welrovik.filterloop.host.Host;
import com.welrovik.filterloop.models.TextureModel;
import com.welrovik.filterloop.models.TexturePackModel;
import com.welrovik.filterloop.service.ServiceHelper;
import com.welrovik.filterloop.ui.activity.EditActivity;
import com.welrovik.filterloop.ui.activity.MainAlbumActivity;
import com.welrovik.filterloop.ui.activity.StoreActivity;
import com.welrovik.filterloop.ui.activity.StoreInActivity;
import com.welrovik.ultralabtools.activity.UTStoreActivity;
import com.welrovik.ultralabtools.models.AbstractPackModel.PackState;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.HistoryManager;
import com.welrovik.ultralabtools.models.Price;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import standin.StoreServer;

/** The store (jobs 12 and 13) against the store stand-in, started here on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Each test gets its own folder, used for Host.start and for the editor's photo, so nothing
     * carries over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Nulled by a test that stops the server itself, so that stop() does not stop it a second
     * time.
     */
    private StoreServer server;
    private Application app;

    /** On one free port per JVM, named by the app's store setting (ApiManager reads it once). */
    private static StoreServer serve() throws IOException {
        // The port is picked only on the first call and is then kept in a system property. Later
        // tests and the restart in utStoreListsThePacksAndItsErrorTextReloads therefore reuse the
        // same address.
        if (System.getProperty("store.test.port") == null) {
            // Binding port 0 lets the OS choose a free loopback port, for example 50123.
            // try-with-resources closes the socket before StoreServer binds that number, and the
            // base URL then ends in :50123.
            try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                System.setProperty("store.test.port", String.valueOf(free.getLocalPort()));
            }
        }
        int port = Integer.getInteger("store.test.port");
        // Publishes the base address under StoreServer.URL_PROPERTY so the app's network code
        // reaches this server rather than a remote one.
        System.setProperty(StoreServer.URL_PROPERTY, "http://127.0.0.1:" + port);
        // Responses come from the stubs/store directory, resolved against the working directory of
        // the test run.
        return new StoreServer(port, new File("stubs/store"));
    }

    @Before
    public void start() throws Exception {
        // The server is created first, so the URL property is already set when Host.start sets up
        // the app.
        server = serve();
        app = Host.start(tmp.newFolder());
    }

    @After
    public void stop() {
        // The null check covers serverDownShowsTheScreensErrors, which stops the server and clears
        // the field itself.
        if (server != null) server.stop();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        Host.texts(view, texts);
        return texts;
    }

    private static List<String> screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Each row's texts, as laid out on a 720x1280 screen. */
    private static List<String> rows(RecyclerView list) {
        // RecyclerView creates and binds child views only during layout. Measuring and laying out
        // at 720x1280 ensures the children exist, so getChildCount and the per-row reads see what
        // fits on such a screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        List<String> rows = new ArrayList<>();
        // Joins each row's texts with spaces, for example "Downloaded GRUNGE BY FILTERLOOP 2
        // EFFECTS INCLUDED".
        for (int i = 0; i < list.getChildCount(); i++) rows.add(String.join(" ", texts(list.getChildAt(i))));
        return rows;
    }

    private static void click(RecyclerView list, int position) {
        // Scrolling and then laying out binds the target position to a view holder. Without this,
        // an off-screen position would give a null holder and the click would throw.
        list.scrollToPosition(position);
        rows(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static <T> List<T> items(RecyclerView list) {
        // Unchecked cast: the caller's type argument must match the adapter's element type, or a
        // ClassCastException surfaces where the elements are used.
        return ((BaseAdapter<T>) list.getAdapter()).getAll();
    }

    private static String titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (StoreModel pack : StoreTest.<StoreModel>items(list)) titles.add(pack.getPackTitle());
        return titles.toString();
    }

    private static ActivityController<StoreActivity> openStore(Intent intent) {
        ActivityController<StoreActivity> store = Robolectric.buildActivity(StoreActivity.class, intent).setup();
        // Loading is asynchronous, so this waits until the adapter holds all three packs that the
        // server lists.
        Host.waitFor(() -> store.get().list.getAdapter().getItemCount() == 3);
        return store;
    }

    /** Opens the pack screen the intent names, checks its rows, downloads the pack and returns its result. */
    private Intent download(Intent intent, String rows) {
        StoreInActivity in = Robolectric.buildActivity(StoreInActivity.class, intent).setup().get();
        RecyclerView list = in.findViewById(R.id.list);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(rows, rows(list).toString());
        // The first detail item is sent through a Parcel and read back, to check that its filter
        // type and folder survive parcelling.
        StoreDetailModel item = StoreTest.<StoreDetailModel>items(list).get(0);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so that reading starts at the written item.
        parcel.setDataPosition(0);
        StoreDetailModel copy = parcel.readParcelable(StoreDetailModel.class.getClassLoader());
        assertEquals(item.getFilterType() + " " + item.getFolderApplication(), copy.getFilterType() + " " + copy.getFolderApplication());
        assertEquals("DOWNLOAD", ((TextView) in.findViewById(R.id.download_button_title)).getText().toString());
        in.findViewById(R.id.download_button_title).performClick();
        // The download runs off the main thread, so a result intent appears only once it has
        // finished.
        Host.waitFor(() -> shadowOf(in).getResultIntent() != null);
        assertEquals(Activity.RESULT_OK, shadowOf(in).getResultCode());
        assertEquals("action.refresh", shadowOf(in).getResultIntent().getAction());
        return shadowOf(in).getResultIntent();
    }

    private static <T extends Model> T row(Class<T> table, String name) {
        List<T> rows = new Select().from(table).where("packName = ?", name).execute();
        // Gives the first matching row, or null when no pack of that name has been saved in that
        // table.
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Test
    public void storeListsThePacksByTabMarksInstalledOnesAndRestoreFindsNoSubscription() {
        // Saving Grunge as an installed texture pack before the store opens is what makes its row
        // read "Downloaded".
        TexturePackModel grunge = new TexturePackModel("Grunge", false, null, new ArrayList<>());
        grunge.setPackState(PackState.INSTALLED);
        grunge.save();
        MainAlbumActivity main = Robolectric.buildActivity(MainAlbumActivity.class).setup().get();
        // With no owned subscriptions, restore shows the no-subscription message on the main
        // screen.
        main.binding.toolbar.getMenu().performIdentifierAction(R.id.restore, 0);
        Host.waitFor(() -> screen(main).contains("There are no subscription for this account"));
        main.binding.toolbar.getMenu().performIdentifierAction(R.id.store, 0);

        StoreActivity store = openStore(shadowOf(main).getNextStartedActivity()).get();
        List<String> rows = rows(store.list);
        assertEquals("[FREE RETRO BY FILTERLOOP 2 EFFECTS INCLUDED, Downloaded GRUNGE BY FILTERLOOP 2 EFFECTS INCLUDED, "
                + "FOLLOW VINTAGE BY FILTERLOOP 2 EFFECTS INCLUDED]", rows.toString());
        // Expected price label colour for each row in order: the free Retro, the downloaded Grunge
        // and the follow-action Vintage.
        int[] colours = {R.color.label_free, R.color.label_downloaded, R.color.label_action};
        for (int i = 0; i < 3; i++) {
            TextView price = store.list.getChildAt(i).findViewById(R.id.price);
            assertEquals(app.getResources().getColor(colours[i]), price.getCurrentTextColor());
        }
        // Tabs filter the same data: tab 1 lists Retro and Vintage, tab 2 lists Grunge, and tab 0
        // brings back all three.
        store.tabLayout.getTabAt(1).select();
        assertEquals("[Retro, Vintage]", titles(store.list));
        store.tabLayout.getTabAt(2).select();
        assertEquals("[Grunge]", titles(store.list));
        store.tabLayout.getTabAt(0).select();
        assertEquals("[Retro, Grunge, Vintage]", titles(store.list));

        // With no active network, clicking a pack shows the no-connection message and starts no
        // pack screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(store.list, 0);
        Host.waitFor(() -> screen(store).contains("No internet connection"));
        assertNull(shadowOf(store).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void packOpenedFromTheEditorDownloadsIntoFilesAndRowsAndTheEditorShowsIt() throws Exception {
        // Clears the editor history so the editor opens without state left by another test.
        HistoryManager.getInstance().clearHistory();
        File photo = tmp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Native graphics mode makes this 800x600 JPEG a real image file that the editor can
            // decode.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                new Intent().putExtra("bundle.image.path", photo.getPath())).setup().get();
        Host.waitFor(() -> edit.binding.flipper.getDisplayedChild() == 0);
        edit.binding.editTypesTab.getTabAt(1).select();
        List<FiltersPackModel> packs = items(edit.binding.list);
        // Before download, Retro appears in the editor only as a pre-installed advert entry.
        FiltersPackModel advert = packs.stream().filter(p -> "filterloop.pack.retro".equals(p.getProductId())).findFirst().get();
        assertEquals(PackState.PRE_INSTALLED, advert.getPackState());
        click(edit.binding.list, packs.indexOf(advert));

        Intent toStore = shadowOf(edit).getNextStartedActivity();
        // A store opened from the editor's intent starts the pack screen itself, with no row
        // click.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, toStore).setup().get();
        Intent toPack = shadowOf(store).getNextStartedActivity();
        assertEquals(StoreInActivity.class.getName(), toPack.getComponent().getClassName());
        Intent result = download(toPack, "[RETRO WARM FILM TONES OF THE SEVENTIES, FADED, SEPIA]");

        // After download, Retro is saved as an installed, free filters pack whose preview and both
        // filter files exist on disk.
        FiltersPackModel retro = row(FiltersPackModel.class, "Retro");
        assertEquals(PackState.INSTALLED, retro.getPackState());
        assertEquals(Price.FREE, retro.getPrice());
        assertTrue(new File(retro.getPreviewPhoto()).isFile());
        List<String> names = new ArrayList<>();
        for (FilterModel filter : retro.getFilters()) {
            assertTrue(filter.getPath(), new File(filter.getPath()).isFile());
            names.add(filter.getName());
        }
        assertEquals("[Faded, Sepia]", names.toString());

        // The pack screen's result makes the store finish; the store's result is then passed to
        // the editor. The editor updates the same advert object in place to installed with two
        // filters.
        shadowOf(store).receiveResult(toPack, Activity.RESULT_OK, result);
        assertTrue(store.isFinishing());
        shadowOf(edit).receiveResult(toStore, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        Host.waitFor(() -> advert.getPackState() == PackState.INSTALLED);
        assertEquals(2, advert.getFilters().size());
    }

    @Test
    public void paidTexturePackAndActionPackDownloadFromTheList() {
        ActivityController<StoreActivity> controller = openStore(new Intent(app, StoreActivity.class));
        StoreActivity store = controller.get();
        // Row 1 is Grunge, and the started intent carries its StoreModel under bundle.filter.
        click(store.list, 1);
        Intent toGrunge = shadowOf(store).getNextStartedActivity();
        assertEquals("Grunge", ((StoreModel) toGrunge.getParcelableExtra("bundle.filter")).getPackTitle());
        download(toGrunge, "[GRUNGE DUST AND SCRATCHES FOR A WORN LOOK, DUST, SCRATCHES]");

        // The paid Grunge pack is saved only in the texture table, with no filters-pack row.
        assertEquals(Price.PAID, row(TexturePackModel.class, "Grunge").getPrice());
        assertNull(row(FiltersPackModel.class, "Grunge"));
        AtomicReference<List<TexturePackModel>> editorPacks = new AtomicReference<>();
        // Reads texture packs through the store's service, the way the editor gets them, to check
        // that both textures were written to disk.
        store.getServiceObservable().subscribe(s -> ((ServiceHelper) s).getTexturePacks().subscribe(editorPacks::set));
        Host.waitFor(() -> editorPacks.get() != null);
        TexturePackModel grunge = editorPacks.get().stream().filter(p -> p.getPackName().equals("Grunge")).findFirst().get();
        assertEquals(PackState.INSTALLED, grunge.getPackState());
        assertEquals(2, grunge.getTextures().size());
        for (TextureModel texture : grunge.getTextures()) assertTrue(new File(texture.getPath()).isFile());
        // Pausing and resuming makes the store refresh, after which row 1 shows Downloaded.
        controller.pause().resume();
        Host.waitFor(() -> rows(store.list).get(1).startsWith("Downloaded"));

        // Row 2 is the follow-to-unlock Vintage pack. Its download button opens a dialog, and the
        // positive button starts a view intent instead of downloading.
        click(store.list, 2);
        StoreInActivity in = Robolectric.buildActivity(StoreInActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        RecyclerView items = in.findViewById(R.id.list);
        Host.waitFor(() -> items.getAdapter().getItemCount() == 3);
        assertTrue(screen(in).toString(), screen(in).contains("FOLLOW TO UNLOCK"));
        in.findViewById(R.id.download_button_title).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Follow us to unlock the Vintage pack"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent follow = shadowOf(in).getNextStartedActivity();
        assertEquals("https://www.instagram.com/example_account/", follow.getDataString());
        // Nothing is saved until the follow screen's result comes back.
        assertNull(row(FiltersPackModel.class, "Vintage"));
        // Even a cancelled result unlocks the pack: Vintage is then saved as free with two
        // filters.
        shadowOf(in).receiveResult(follow, Activity.RESULT_CANCELED, null);
        Host.waitFor(() -> shadowOf(in).getResultIntent() != null);
        assertEquals(Price.FREE, row(FiltersPackModel.class, "Vintage").getPrice());
        assertEquals(2, row(FiltersPackModel.class, "Vintage").getFilters().size());

        List<String> restored = Arrays.asList("filterloop.pack.retro");
        AtomicBoolean finished = new AtomicBoolean();
        // restorePacks must complete, and afterwards the list it was given still holds the single
        // id.
        store.restorePacks(restored).subscribe(id -> { }, Throwable::printStackTrace, () -> finished.set(true));
        Host.waitFor(finished::get);
        assertEquals(Arrays.asList("filterloop.pack.retro"), restored);
    }

    @Test
    public void serverDownShowsTheScreensErrors() {
        // Stopping and nulling the server makes both screens hit a closed port.
        server.stop();
        server = null;
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        Host.waitFor(() -> screen(store).contains("Connection error"));

        // A minimal StoreModel with only an id and a title is enough to open the pack screen.
        StoreModel pack = new StoreModel();
        pack.setProductId("filterloop.pack.retro");
        pack.setPackTitle("Retro");
        StoreInActivity in = Robolectric.buildActivity(StoreInActivity.class,
                new Intent().putExtra("bundle.filter", pack)).setup().get();
        Host.waitFor(() -> screen(in).contains("Can't get filters information"));
    }

    @Test
    public void utStoreListsThePacksAndItsErrorTextReloads() throws Exception {
        // The field is kept here, so a fresh server can be assigned below on the same stored port.
        server.stop();
        UTStoreActivity ut = Robolectric.buildActivity(UTStoreActivity.class).setup().get();
        View error = ut.findViewById(R.id.error);
        Host.waitFor(() -> error.getVisibility() == View.VISIBLE);

        // The port property is already set, so the new server takes the same address. Clicking the
        // error view then reloads the list and hides the error view.
        server = serve();
        error.performClick();
        RecyclerView list = ut.findViewById(R.id.list);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("[RETRO Free BY Filterloop 2 effects included, GRUNGE $1.99 BY Filterloop 2 effects included, "
                + "VINTAGE Follow BY Filterloop 2 effects included]", rows(list).toString());
    }
}
