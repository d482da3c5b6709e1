/*
 * Talks to a remote filter store and manages filter packs for an Android service. It fetches the
 * store catalogue and per-pack details through OkHttp calls wrapped in RxJava Singles, downloads
 * preview images and filter files into a per-pack folder under the app cache directory, and
 * records the result as ActiveAndroid pack and filter rows. Catalogue entries are marked
 * DOWNLOADING from the ids of the current download and DOWNLOADED from the names of installed
 * packs; those names come from packs bundled under assets/filters, database packs and
 * subclass-supplied pre-installed packs. The public download entry point drives a progress dialog
 * and relays progress to a listener on the main thread. onCreate must run before any request,
 * because it builds the HTTP client and the main-thread handler.
 */
package com.welrovik.ultralabtools.services;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.welrovik.basecomponents.BaseApp;
import com.welrovik.basecomponents.services.BaseService;
import com.welrovik.basecomponents.utils.Utils;
import com.welrovik.ultralabtools.BaseConstants;
import com.welrovik.ultralabtools.app.UltralabApp;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.Price;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.tasks.events.EventHandler;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseImageService extends BaseService implements BaseConstants {

    /**
     * Relative folder and file names shared by the download, save and asset-listing code, so
     * stored paths match the files actually written.
     */
    public static final String FILTERS_PACKS = "/filtersPacks/";
    public static final String FILTERS_PREFIX = "filters/";
    public static final String PREVIEW_IMAGE = "PREVIEW_IMAGE";
    public static final String PREVIEW_IMAGE_LOWER = "preview_image";
    public static final String TEXTURES_PREFIX = "textures/";
    public static final String ASSETS_PREFIX = "file:///android_asset/";

    /**
     * Format templates whose placeholders are filled in order: project id, then product id where
     * present, then the device id. storeUrl may swap the host before formatting.
     */
    public static final String URL_GET_STORE_DATA = "https://filters-store.example/api/v3/application/store?projectId=%s&idfa=%s&platform=1&withTextures=true";
    public static final String URL_GET_IDS = "https://filters-store.example/api/v3/application/pack?projectId=%s&productId=%s&idfa=%s&platform=1";
    public static final String URL_GET_STORE_DETAIL_DATA = "https://filters-store.example/api/v3/application/pack?projectId=%s&productId=%s&idfa=%s&platform=1";
    public static final String STORE_URL_PROPERTY = "filterloop.store.url";

    /**
     * Product ids of the download in progress. It is replaced on each download call and reset to
     * empty only on successful completion; getStoreData reads it to flag packs as DOWNLOADING.
     */
    private List<String> currentDownloadingIds = new ArrayList<>();

    private OkHttpClient httpClient;

    /**
     * Holds only the most recent download, so a second download call replaces the reference that
     * cancel and onDestroy dispose.
     */
    private Disposable downloadDisposable;

    /**
     * Posts listener callbacks from io threads onto the main looper so that dialog and UI updates
     * run on the UI thread.
     */
    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        httpClient = getHttpClient();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each of connect, write and read gets its own 45 second limit; createRequest adds a 60 second
     * limit over the whole call.
     */
    private OkHttpClient getHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Combines the catalogue request with the installed pack names. Flags are applied in two
     * passes: DOWNLOADING first, in doOnSuccess, by product id; then DOWNLOADED, in the zipper, by
     * pack title, so a pack that matches both ends as DOWNLOADED.
     */
    public Single<List<StoreModel>> getStoreData() {
        final String url = String.format(Locale.getDefault(), storeUrl(URL_GET_STORE_DATA), UltralabApp.projectId, UltralabApp.uniqueDeviceId);
        Log.d("logd", "getStoreData: " + url);
        return Single.zip(createRequest(url)
                        .map(response -> {
                            List<StoreModel> models = new ArrayList<>();
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                JSONArray array = jsonObject.getJSONArray("Packs");
                                JSONArray offers = jsonObject.getJSONArray("Offers");
                                for (int i = 0; i < array.length(); i++) {
                                    // Every pack is paired with the first entry of Offers, which
                                    // is null when Offers is empty, whatever the pack index.
                                    JSONObject offerObject = offers.optJSONObject(0);
                                    JSONObject packObject = array.getJSONObject(i);
                                    models.add(new StoreModel(packObject, offerObject));
                                }
                                // An empty Packs array counts as a failure. It is thrown inside
                                // the try, so it reaches the subscriber wrapped as "Error parsing
                                // json: ..." like any other parse error.
                                if (models.isEmpty()) {
                                    throw new Exception("Empty answer from store");
                                }
                                return models;
                            } catch (Throwable t) {
                                throw new Exception("Error parsing json: " + t);
                            }
                        })
                        .doOnSuccess(models -> {
                            for (String s : currentDownloadingIds) {
                                for (StoreModel model : models) {
                                    if (model.getProductId().equalsIgnoreCase(s)) {
                                        model.setType(StoreModel.Type.DOWNLOADING);
                                    }
                                }
                            }
                        })
                        .subscribeOn(Schedulers.io()),
                getInstalled(),
                (models, list) -> {
                    for (StoreModel model : models) {
                        for (String s : list) {
                            if (model != null && s.equalsIgnoreCase(model.getPackTitle())) {
                                model.setType(StoreModel.Type.DOWNLOADED);
                            }
                        }
                    }
                    return models;
                });
    }

    /**
     * The response is a JSON array whose first element is the parent pack. Each entry of its
     * Action.Items becomes one StoreDetailModel paired with that parent. An empty item list or any
     * parse error ends as a bare "Error parse json" with no detail.
     */
    public Single<List<StoreDetailModel>> getStoreDetailData(String productId) {
        final String url = String.format(Locale.getDefault(), storeUrl(URL_GET_STORE_DETAIL_DATA),
                UltralabApp.projectId,
                productId,
                UltralabApp.uniqueDeviceId);
        Log.d("logd", "getStoreDetailData: " + url);
        return createRequest(url)
                .map(response -> {
                    List<StoreDetailModel> models = new ArrayList<>();
                    try {
                        JSONArray jsonArray = new JSONArray(response.body().string());
                        JSONObject parentPackJson = jsonArray.getJSONObject(0);
                        JSONObject action = parentPackJson.getJSONObject("Action");
                        JSONArray array = action.getJSONArray("Items");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject packObject = array.getJSONObject(i);
                            models.add(new StoreDetailModel(parentPackJson, packObject));
                        }
                        if (models.isEmpty()) {
                            throw new Exception("Empty answer for filter id: " + productId);
                        }
                        return models;
                    } catch (Throwable t) {
                        throw new Exception("Error parse json");
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Shows an optional progress dialog, starts the reactive download and routes every callback to
     * the caller's listener on the main thread. Product ids are added to the
     * "pref.downloaded.packs" set before any network work, and each is removed in
     * setDownloadedPack when its pack completes.
     */
    public void download(Activity activity, List<String> productIds, boolean showDialog, int parentPackSize, Price price, FiltersDownloadListener listener) {
        currentDownloadingIds = productIds;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BaseImageService.this);
        // The set returned by SharedPreferences must not be modified in place, so it is copied
        // into a new HashSet before the ids are added.
        Set<String> stringSet = new HashSet<>(preferences.getStringSet("pref.downloaded.packs", new HashSet<>()));
        stringSet.addAll(productIds);
        preferences.edit().putStringSet("pref.downloaded.packs", stringSet).apply();

        int size = productIds.size();
        // A single pack shows progress per filter instead of per pack
        int maxProgress = size;
        // For example, three product ids give a maximum of 3 with one step per pack. One id with
        // parentPackSize 12 gives 12 with one step per filter. One id with parentPackSize -1 gives
        // 1, and neither callback below increments it.
        if (size == 1 && parentPackSize != -1) {
            maxProgress = parentPackSize;
        }
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .theme(Theme.LIGHT)
                .cancelable(true)
                .canceledOnTouchOutside(false)
                .progressIndeterminateStyle(true)
                .progress(false, maxProgress, false)
                .cancelListener(dialog1 -> {
                    dialog1.dismiss();
                    if (downloadDisposable != null) {
                        downloadDisposable.dispose();
                        listener.onCancel();
                    }

                })
                .build();

        // Hides the dialog's private progressLabel view through reflection. Any failure here, such
        // as the field being absent, is ignored and leaves the label visible.
        try {
            Field f = MaterialDialog.class.getDeclaredField("progressLabel");
            f.setAccessible(true);
            ((TextView) f.get(dialog)).setVisibility(View.GONE);
        } catch (Throwable t) {
        }
        if (showDialog) {
            dialog.show();
        }

        // downloadPack calls only onFilterDownloaded and onPackDownloaded on this listener.
        // Completion and failure of the whole run reach the caller through the observer attached
        // below.
        downloadDisposable = download(productIds, price, new FiltersDownloadListener() {
            @Override
            public void onPackDownloaded(String productId) {
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onPackDownloaded(productId);
                    }
                    if (size > 1) {
                        dialog.incrementProgress(1);
                    }
                    // Runs after the caller's callback, so the stored id is cleared and
                    // EVENT_PACK_DOWNLOAD fires once per finished pack.
                    setDownloadedPack(productId);
                });
            }

            @Override
            public void onFilterDownloaded(StoreDetailModel model) {
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onFilterDownloaded(model);
                    }
                    if (size == 1 && parentPackSize != -1) {
                        dialog.incrementProgress(1);
                    }
                });
            }

            @Override
            public void onDownloadError(String error) {
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onDownloadError(error);
                    }
                });
            }

            @Override
            public void onCancel() {
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                });
            }

            @Override
            public void onDownloadFinish() {
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onDownloadFinish();
                    }
                    try {
                        dialog.dismiss();
                    } catch (Throwable t) {
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableCompletableObserver() {

            @Override
            public void onComplete() {
                // Clearing the ids here means later catalogue loads no longer flag these packs as
                // DOWNLOADING. The error path below leaves them in place.
                currentDownloadingIds = new ArrayList<>();
                if (listener != null) {
                    listener.onDownloadFinish();
                }
                try {
                    dialog.dismiss();
                } catch (Throwable t) {
                }
            }

            @Override
            public void onError(Throwable t) {
                if (listener != null) {
                    // The error reaches the caller only as its toString text.
                    listener.onDownloadError("" + t);
                }
                try {
                    dialog.dismiss();
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Removes a finished pack id from the pending set and broadcasts EVENT_PACK_DOWNLOAD with this
     * service as source. The catalogue reload only sets types on the freshly fetched models, and
     * failures there are just printed.
     */
    private void setDownloadedPack(String productId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BaseImageService.this);
        Set<String> stringSet = new HashSet<>(preferences.getStringSet("pref.downloaded.packs", new HashSet<>()));
        stringSet.remove(productId);
        preferences.edit().putStringSet("pref.downloaded.packs", stringSet).apply();
        getStoreData().subscribe(models -> {
            for (StoreModel model : models) {
                if (productId.equalsIgnoreCase(model.getProductId())) {
                    model.setType(StoreModel.Type.DOWNLOADED);
                }
            }
        }, Throwable::printStackTrace);
        EventHandler.event(EventHandler.Events.EVENT_PACK_DOWNLOAD, this, productId);
    }

    /**
     * Each product id is resolved to its detail list and then downloaded. flatMapSingle subscribes
     * to all ids at once, so packs may finish in any order, and one failing pack fails the whole
     * Completable.
     */
    private Completable download(List<String> productIds, Price price, FiltersDownloadListener listener) {
        return Observable.fromIterable(productIds)
                .flatMapSingle(this::getStoreDetailData)
                .flatMapCompletable(storeDetailModels -> downloadPack(storeDetailModels, price, listener))
                .subscribeOn(Schedulers.io());
    }

    /**
     * The list must be non-empty, because the first model supplies the product id and pack title.
     * Lists from getStoreDetailData always are. For each model the preview is fetched, then the
     * filter file. Once all filters are in, onPackDownloaded fires once and the whole list is
     * written to the database.
     */
    public Completable downloadPack(List<StoreDetailModel> storeDetailModels, Price price, FiltersDownloadListener listener) {
        return Observable.fromIterable(storeDetailModels)
                .flatMapSingle(this::downloadPreview)
                .flatMapSingle(this::downloadFilter)
                .doOnNext(storeDetailModel -> listener.onFilterDownloaded(storeDetailModel))
                .toList()
                .toFlowable()
                .doOnNext(models -> listener.onPackDownloaded(models.get(0).getProductId()))
                .toList()
                .toFlowable()
                .flatMapIterable(it -> it)
                .flatMapCompletable(models -> {
                    File folder = getPackFolder(models.get(0).getPackTitle());
                    return saveDownloadedFilters(models, folder, price);
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * The preview is named preview_image plus the extension taken from the pack icon URL. Only the
     * text after the last dot is used, so "icon.v2.png" gives "png", and a URL with no dot yields
     * itself. An existing file skips the download, so the preview is fetched at most once per pack
     * folder.
     */
    public Single<StoreDetailModel> downloadPreview(StoreDetailModel model) {
        File previewFile = childOf(getPackFolder(model.getPackTitle()),
                PREVIEW_IMAGE_LOWER + "." + model.getPackIcon().split("\\.")[model.getPackIcon().split("\\.").length - 1]
        );
        if (!previewFile.exists()) {
            return createRequest(model.getPackIcon())
                    .map(response -> {
                        try (FileOutputStream fos = new FileOutputStream(previewFile)) {
                            // The whole body is read into memory and written in one call;
                            // try-with-resources closes the stream even if the write throws.
                            fos.write(response.body().bytes());
                        }
                        return model;
                    });
        }
        return Single.fromCallable(() -> model);
    }

    /**
     * Unlike the preview, the filter file is downloaded and overwritten every time. It is named
     * after the model title plus the last dot-separated part of its file URL, which is the same
     * path saveDownloadedFilters records.
     */
    public Single<StoreDetailModel> downloadFilter(StoreDetailModel model) {
        return createRequest(model.getFile())
                .map(response -> {
                    File folder = getPackFolder(model.getPackTitle());
                    try (FileOutputStream fos = new FileOutputStream(childOf(folder, model.getTitle() + "." + model.getFile().split("\\.")[model.getFile().split("\\.").length - 1]))) {
                        fos.write(response.body().bytes());
                    }
                    return model;
                });
    }

    @NonNull
    private File getPackFolder(String packTitle) {
        // The result is the cache directory plus "/filtersPacks/" plus the pack title, created on
        // first use. childOf rejects titles that would resolve outside that base folder.
        File folder = childOf(new File(BaseApp.Companion.getCacheDirectory() + FILTERS_PACKS), packTitle);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Resolves name under base and returns it only if its canonical path is the base itself or
     * lies inside it. With base "/cache/filtersPacks", the name "../x" resolves to "/cache/x",
     * fails the prefix test and throws IllegalArgumentException. The name "." equals the base and
     * is accepted.
     */
    private static File childOf(File base, String name) {
        File file = new File(base, name);
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended before the prefix test so that a sibling such as
            // "/cache/filtersPacksX" does not pass as a child of "/cache/filtersPacks".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (filePath.equals(basePath) || filePath.startsWith(prefix)) {
                return file;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + name, e);
        }
        throw new IllegalArgumentException("Invalid file name: " + name);
    }

    /**
     * Expects a JSON array of objects and collects each ProductId string in order. The request
     * runs on io and the result is delivered on the main thread.
     */
    public Single<List<String>> getIds(String productId) {
        final String url = String.format(Locale.getDefault(), storeUrl(URL_GET_IDS), UltralabApp.projectId, productId, UltralabApp.uniqueDeviceId);
        return createRequest(url).map(response -> {
            List<String> ids = new ArrayList<>();
            JSONArray array = new JSONArray(response.body().string());
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                ids.add(item.getString("ProductId"));
            }
            return ids;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private static String storeUrl(String url) {
        // When the system property filterloop.store.url is set, it replaces the default store host
        // prefix, so every template can be pointed at another server without changing the
        // constants.
        return url.replace("https://filters-store.example", System.getProperty(STORE_URL_PROPERTY, "https://filters-store.example"));
    }

    /**
     * Executes the HTTP call synchronously on whatever thread subscribes, which is why callers add
     * subscribeOn(Schedulers.io()) or run inside a chain that already does.
     */
    protected Single<Response> createRequest(final String requestUrl) {
        return Single.<Response>create(emitter -> {
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .build();
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                emitter.onError(new IOException("Unexpected code " + response));
            }
            emitter.onSuccess(response);
        }).timeout(60, TimeUnit.SECONDS);
    }

    /**
     * Checks for fileName plus each extension, in the order png, jpeg, jpg, webp, and returns the
     * first that exists on disk. If only "a.jpg" exists, the result is "jpg"; if none exist, it
     * falls back to "png".
     */
    protected String getMimeType(String fileName) {
        String supportedTypes[] = {"png", "jpeg", "jpg", "webp"};
        for (int i = 0; i < supportedTypes.length; i++) {
            try {
                if (new File(fileName + "." + supportedTypes[i]).exists()) {
                    return supportedTypes[i];
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return supportedTypes[0];
    }

    /**
     * Overridable so a subclass can supply a different AssetManager to getFiltersFromAssets.
     */
    protected AssetManager getLocaleAssets() {
        return getAssets();
    }

    protected abstract List<FiltersPackModel> getPreInstalledFilters();

    /**
     * Writes one pack row and one row per filter inside a single ActiveAndroid transaction, which
     * is committed only if every step succeeds. endTransaction in finally runs on every path, and
     * a failure rolls back and is rethrown to fail the Completable.
     */
    protected Completable saveDownloadedFilters(List<StoreDetailModel> models, File baseFolder, Price price) {
        return getAllFilters()
                .flatMapCompletable(list -> Completable.fromAction(() -> {
                    try {
                        ActiveAndroid.beginTransaction();
                        FiltersPackModel packModel = null;

                        String packName = models.get(0).getPackTitle();
                        // Pack names are compared trimmed and case-insensitively against all known
                        // packs. If several match, the last one is reused; otherwise a new row is
                        // created.
                        for (FiltersPackModel pack : list) {
                            if (pack.getPackName().trim().equalsIgnoreCase(packName.trim())) {
                                packModel = pack;
                            }
                        }
                        if (packModel == null) {
                            packModel = new FiltersPackModel();
                        }
                        packModel.setPackName(packName);
                        packModel.setFromAssets(false);
                        packModel.setPackState(AbstractPackModel.PackState.INSTALLED);
                        packModel.setPrice(price);

                        String ext = models.get(0).getPackIcon().split("\\.")[models.get(0).getPackIcon().split("\\.").length - 1];
                        // The path is built the same way as in downloadPreview, so the stored
                        // preview points at the file saved there.
                        packModel.setPreviewPhoto(baseFolder.getAbsolutePath() + "/preview_image." + ext);

                        // The pack is saved before the filters are created, so it has a row for
                        // each filter to reference through setPackModel.
                        packModel.save();

                        List<FilterModel> filters = new ArrayList<>();

                        for (StoreDetailModel model : models) {
                            FilterModel filter = new FilterModel();
                            filter.setFromAssets(false);
                            filter.setPrice(price);
                            filter.setPackName(model.getPackTitle());
                            filter.setName(model.getTitle());

                            filter.setPath(baseFolder.getAbsolutePath() + "/" + model.getTitle() + "." + model.getFile().split("\\.")[model.getFile().split("\\.").length - 1]);
                            filter.setPackModel(packModel);
                            filters.add(filter);

                            filter.save();
                        }
                        packModel.setFilters(filters);
                        packModel.save();

                        ActiveAndroid.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                }).subscribeOn(Schedulers.io()));
    }

    public Single<List<FiltersPackModel>> getAllFilters() {
        // Asset packs come first, then database packs. The asset list object itself is extended
        // and returned.
        return Single.zip(getFiltersFromAssets(), getFiltersFromDB(), (list1, list2) -> {
            list1.addAll(list2);
            return list1;
        });
    }

    /**
     * Each subfolder of assets/filters becomes a free, installed pack. Its name is the folder name
     * with "_filters" replaced by a space, so "vintage_filters" becomes "vintage " with a trailing
     * space; name comparisons elsewhere trim it.
     */
    protected Single<List<FiltersPackModel>> getFiltersFromAssets() {

        return Single.create((SingleOnSubscribe<List<FiltersPackModel>>) emitter -> {
            AssetManager assets = getLocaleAssets();
            String[] filters = assets.list("filters");

            List<FiltersPackModel> assetPacks = new ArrayList<>();

            for (String filename : filters) {
                String[] packFilters = assets.list("filters" + File.separator + filename);

                FiltersPackModel pack = new FiltersPackModel();

                pack.setPackName(filename.replaceAll("_filters", " "));
                pack.setFromAssets(true);
                pack.setPackState(AbstractPackModel.PackState.INSTALLED);
                pack.setPrice(Price.FREE);

                List<FilterModel> filtersList = new ArrayList<>();
                for (String packFilter : packFilters) {
                    if (packFilter.contains(PREVIEW_IMAGE_LOWER) || packFilter.contains(PREVIEW_IMAGE)) {
                        pack.setPreviewPhoto(ASSETS_PREFIX + FILTERS_PREFIX + filename + "/" + packFilter);
                        continue;
                    }
                    FilterModel filter = new FilterModel();
                    filter.setFromAssets(true);
                    filter.setPackName(filename);
                    // The filter name is the text before the first dot, so "warm.v2.png" becomes
                    // "warm". The path stays relative to the asset root, without the asset URL
                    // prefix.
                    filter.setName(packFilter.split("\\.")[0]);
                    filter.setPath(FILTERS_PREFIX + filename + "/" + packFilter);
                    filter.setPackModel(pack);
                    filtersList.add(filter);

                }
                pack.setFilters(filtersList);

                assetPacks.add(pack);
            }
            emitter.onSuccess(assetPacks);
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Loads INSTALLED pack rows and adds the subclass's pre-installed packs, dropping any
     * pre-installed pack whose trimmed name matches a database pack case-insensitively. It sorts
     * by pack state ordinal, then by price ordinal, and finally drops asset-backed packs, because
     * getAllFilters adds those from getFiltersFromAssets.
     */
    private Single<List<FiltersPackModel>> getFiltersFromDB() {
        return Observable.<List<FiltersPackModel>>create(e -> {
            ArrayList<FiltersPackModel> filtersPacksDB = new ArrayList<>(new Select().from(FiltersPackModel.class).where("packState = ?", AbstractPackModel.PackState.INSTALLED).execute());
            List<FiltersPackModel> preInstalledFilters = getPreInstalledFilters();
            for (FiltersPackModel installedPack : filtersPacksDB) {
                Iterator<FiltersPackModel> iterator = preInstalledFilters.iterator();
                while (iterator.hasNext()) {
                    FiltersPackModel preInstalledPack = iterator.next();
                    if (preInstalledPack.getPackName().trim().equalsIgnoreCase(installedPack.getPackName().trim())) {
                        iterator.remove();
                    }
                }
            }
            filtersPacksDB.addAll(preInstalledFilters);

            Collections.sort(filtersPacksDB, (model, model2) -> {
                int compare = Utils.compare(model.getPackState().ordinal(), model2.getPackState().ordinal());
                if (compare != 0) return compare;
                else return Utils.compare(model.getPrice().ordinal(), model2.getPrice().ordinal());
            });
            e.onNext(filtersPacksDB);
            e.onComplete();
        }).flatMapIterable(it -> it)
                .filter(p -> !p.isFromAssets())
                .toList()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Gives the names of all packs, asset and database, whose state is INSTALLED. getStoreData
     * matches these names against store pack titles.
     */
    private Single<List<String>> getInstalledFilters() {
        return getAllFilters().toObservable()
                .flatMapIterable(it -> it)
                .filter(p -> p.getPackState() == AbstractPackModel.PackState.INSTALLED)
                .map(FiltersPackModel::getPackName)
                .toList();
    }

    public Single<List<String>> getInstalled() {
        return getInstalledFilters();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing here stops a running download from writing files or rows after the service is
        // gone.
        if (downloadDisposable != null) {
            downloadDisposable.dispose();
        }
    }

    /**
     * Callbacks for a download run. The public download method delivers them on the main thread.
     */
    public interface FiltersDownloadListener {
        void onPackDownloaded(String productId);

        void onFilterDownloaded(StoreDetailModel model);

        void onDownloadError(String error);

        void onCancel();

        void onDownloadFinish();
    }
}
