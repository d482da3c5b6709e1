/*
 * Feeds the pack lists and installs through RxJava Singles and Completables that do their work on
 * the io scheduler. Texture lists combine bundled asset folders with database rows, and advertised
 * store packs are added only when no installed pack has the same title. getInstalled adds
 * installed texture titles to the base names. saveDownloadedFilters writes texture downloads in a
 * single ActiveAndroid transaction and passes every other type to the base class.
 */
package com.welrovik.filterloop.service;

import android.content.res.AssetManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.welrovik.basecomponents.utils.Utils;
import com.welrovik.filterloop.models.TextureModel;
import com.welrovik.filterloop.models.TexturePackModel;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.Price;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.services.BaseImageService;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's background service. Filter packs come from BaseImageService; texture packs are read
 * the same way: assets/textures/&lt;pack&gt;/ (preview_image.* plus one image per texture), then
 * the installed TexturePack rows. Store packs not yet installed are advertised from
 * assets/preinstalled/&lt;filters|textures&gt;/&lt;productId&gt;/&lt;Pack Title&gt;.&lt;ext&gt;,
 * the one image being the pack preview.
 */
public class ServiceHelper extends BaseImageService {

    private static final String PREINSTALLED_PREFIX = "preinstalled/";

    /**
     * Delegates entirely to the base class; textures are not included here.
     */
    public Single<List<FiltersPackModel>> getFiltersPacks() {
        return getAllFilters();
    }

    public Single<List<TexturePackModel>> getTexturePacks() {
        return getAllTextures();
    }

    public Single<List<TexturePackModel>> getAllTextures() {
        // zip waits for both sources and then appends the database list to the assets list, so
        // bundled packs come first; if either source fails, the zipped Single fails too.
        return Single.zip(getTexturesFromAssets(), getTexturesFromDB(), (list1, list2) -> {
            list1.addAll(list2);
            return list1;
        });
    }

    @Override
    protected List<FiltersPackModel> getPreInstalledFilters() {
        List<FiltersPackModel> packs = new ArrayList<>();
        // Each item is {productId, title, preview Uri} in the order listPreInstalled builds it.
        for (String[] item : listPreInstalled("filters")) {
            FiltersPackModel pack = new FiltersPackModel();
            pack.setProductId(item[0]);
            pack.setPackName(item[1]);
            pack.setPreviewPhoto(item[2]);
            pack.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
            packs.add(pack);
        }
        return packs;
    }

    private List<TexturePackModel> getPreInstalledTextures() {
        List<TexturePackModel> packs = new ArrayList<>();
        for (String[] item : listPreInstalled("textures")) {
            TexturePackModel pack = new TexturePackModel(item[1], false, item[2], new ArrayList<>());
            pack.setProductId(item[0]);
            pack.setPackState(AbstractPackModel.PackState.PRE_INSTALLED);
            packs.add(pack);
        }
        return packs;
    }

    /**
     * {productId, pack title, preview Uri} of each advertised pack of the given kind.
     */
    private List<String[]> listPreInstalled(String kind) {
        List<String[]> items = new ArrayList<>();
        AssetManager assets = getLocaleAssets();
        // For kind "textures" the root is "preinstalled/textures", and each folder under it is one
        // product id.
        String root = PREINSTALLED_PREFIX + kind;
        try {
            for (String productId : assets.list(root)) {
                for (String file : assets.list(root + "/" + productId)) {
                    // For example, a file "Pack Title.png" under product folder p1 gives {"p1",
                    // "Pack Title", ASSETS_PREFIX + root + "/p1/Pack Title.png"}; only the last
                    // extension is cut off the title.
                    items.add(new String[]{productId, file.substring(0, file.lastIndexOf('.')),
                            ASSETS_PREFIX + root + "/" + productId + "/" + file});
                }
            }
        } catch (IOException e) {
            // An IOException ends the listing early, but the items gathered before it are still
            // returned.
            e.printStackTrace();
        }
        return items;
    }

    private Single<List<TexturePackModel>> getTexturesFromAssets() {
        return Single.fromCallable(() -> {
            AssetManager assets = getLocaleAssets();
            List<TexturePackModel> packs = new ArrayList<>();
            // Each asset folder becomes one pack named after the folder, and its preview starts
            // out null until a preview file is found.
            for (String folder : assets.list("textures")) {
                TexturePackModel pack = new TexturePackModel(folder, true, null, new ArrayList<>());
                for (String file : assets.list(TEXTURES_PREFIX + folder)) {
                    String path = ASSETS_PREFIX + TEXTURES_PREFIX + folder + "/" + file;
                    // The match is a substring test against either spelling, so when several files
                    // match, the one listed last becomes the preview.
                    if (file.contains(PREVIEW_IMAGE_LOWER) || file.contains(PREVIEW_IMAGE)) {
                        pack.setPreviewPhoto(path);
                    } else {
                        // The texture title is the file name up to its first dot, so "wood.v2.jpg"
                        // gives "wood".
                        pack.getTextures().add(new TextureModel(true, file.split("\\.")[0], path, folder, pack));
                    }
                }
                packs.add(pack);
            }
            return packs;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Installed texture packs, then the advertised ones whose title no installed pack has; sorted
     * by state, then price.
     */
    private Single<List<TexturePackModel>> getTexturesFromDB() {
        return Single.fromCallable(() -> {
            // The query result is copied into an ArrayList, which the loop below appends
            // advertised packs to.
            List<TexturePackModel> packs = new ArrayList<>(new Select().from(TexturePackModel.class)
                    .where("packState = ?", AbstractPackModel.PackState.INSTALLED).execute());
            for (TexturePackModel preInstalled : getPreInstalledTextures()) {
                boolean installed = false;
                for (TexturePackModel pack : packs) {
                    // Titles are trimmed and compared without case, so an installed "Vintage "
                    // hides an advertised "vintage".
                    installed |= pack.getPackName().trim().equalsIgnoreCase(preInstalled.getPackName().trim());
                }
                if (!installed) {
                    packs.add(preInstalled);
                }
            }
            // Order follows the declaration order of the PackState enum, and the Price enum breaks
            // ties within a state.
            Collections.sort(packs, (model, model2) -> {
                int compare = Utils.compare(model.getPackState().ordinal(), model2.getPackState().ordinal());
                return compare != 0 ? compare : Utils.compare(model.getPrice().ordinal(), model2.getPrice().ordinal());
            });
            return packs;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Adds the installed texture packs to the installed filter packs, so the store marks both.
     */
    @Override
    public Single<List<String>> getInstalled() {
        // getTexturesFromDB also returns advertised packs, so the state check keeps only installed
        // texture titles.
        return Single.zip(super.getInstalled(), getTexturesFromDB(), (names, packs) -> {
            for (TexturePackModel pack : packs) {
                if (pack.getPackState() == AbstractPackModel.PackState.INSTALLED) {
                    names.add(pack.getPackName());
                }
            }
            return names;
        });
    }

    /**
     * Texture packs are stored as TexturePack and TextureModel rows, each file under its own
     * extension; filter packs go the base way.
     */
    @Override
    protected Completable saveDownloadedFilters(List<StoreDetailModel> models, File baseFolder, Price price) {
        // The first model alone decides the path, and its title, product id and icon describe the
        // whole pack; an empty list throws from get(0).
        StoreDetailModel first = models.get(0);
        if (first.getFilterType() != StoreDetailModel.FilterType.TEXTURE) {
            return super.saveDownloadedFilters(models, baseFolder, price);
        }
        return Completable.fromAction(() -> {
            ActiveAndroid.beginTransaction();
            try {
                String packName = first.getPackTitle();
                List<TexturePackModel> found = new Select().from(TexturePackModel.class).where("packName = ?", packName).execute();
                // An existing row with the same pack name is reused and updated, so a reinstall
                // does not add a second pack row.
                TexturePackModel pack = found.isEmpty() ? new TexturePackModel() : found.get(0);
                pack.setPackName(packName);
                pack.setProductId(first.getProductId());
                pack.setFromAssets(false);
                pack.setPackState(AbstractPackModel.PackState.INSTALLED);
                pack.setPrice(price);
                // An icon URL ending in ".png" gives baseFolder + "/" + PREVIEW_IMAGE_LOWER +
                // ".png".
                pack.setPreviewPhoto(baseFolder.getAbsolutePath() + "/" + PREVIEW_IMAGE_LOWER + "." + extension(first.getPackIcon()));
                pack.save();
                for (StoreDetailModel model : models) {
                    TextureModel texture = new TextureModel(false, model.getTitle(),
                            baseFolder.getAbsolutePath() + "/" + model.getTitle() + "." + extension(model.getFile()), packName, pack);
                    texture.setPrice(price);
                    texture.save();
                }
                // The transaction is marked successful only after every save has run; an exception
                // skips this line, and endTransaction in finally then discards the writes.
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }).subscribeOn(Schedulers.io());
    }

    private static String extension(String url) {
        // This returns everything after the last dot, so "a/b.png" gives "png"; with no dot,
        // lastIndexOf gives -1 and the whole string comes back.
        return url.substring(url.lastIndexOf('.') + 1);
    }
}
