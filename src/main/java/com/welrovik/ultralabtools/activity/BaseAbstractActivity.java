/*
 * Holds the shared behaviour of the app's screens. On create it checks for OpenGL ES 2.0 and
 * starts a periodic garbage collection whose subscription, like every other added to
 * compositeDisposable, ends in onDestroy. restore turns product names into pack IDs through the
 * image service, then hands them to restorePacks, which wraps the service's download callbacks in
 * an Observable that emits each finished pack's ID. checkNotDownloaded offers to resume pack
 * downloads saved in preferences.
 */
package com.welrovik.ultralabtools.activity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.Glide;
import com.welrovik.basecomponents.activities.BaseActivity;
import com.welrovik.basecomponents.services.BaseService;
import com.welrovik.ultralabtools.BaseConstants;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.models.Price;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.services.BaseImageService;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class BaseAbstractActivity extends BaseActivity implements BaseConstants {
    /**
     * Set once in onCreate, and false whenever the unsupported dialog was shown.
     */
    protected boolean isSupportGLES = false;
    /**
     * Public so that subclasses can add their subscriptions here; after onDestroy disposes it,
     * anything added later is disposed at once.
     */
    public CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Built and shown on the first call to getRestoreDialog, then reused.
     */
    private MaterialDialog restoreDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSupportGLES = checkSupportGLES();
        // Asks for a collection every 20 seconds on the io scheduler; the subscription lives in
        // compositeDisposable, so it stops when the activity is destroyed.
        compositeDisposable.add(Flowable.interval(20, TimeUnit.SECONDS, Schedulers.io()).subscribe(aLong -> Runtime.getRuntime().gc()));

    }

    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy stops pending stream callbacks from reaching an
        // activity that is being torn down.
        compositeDisposable.dispose();
        super.onDestroy();
    }

    protected boolean checkSupportGLES() {
        // The dialog can't be dismissed by a touch outside it, and cancelling it finishes the
        // activity; the method returns false right away without waiting for the user.
        if (!supportsOpenGLES2(this)) {
            new MaterialDialog.Builder(this)
                    .canceledOnTouchOutside(false)
                    .theme(Theme.LIGHT)
                    .content("Sorry! OpenGL ES 2.0 is not supported on this phone.")
                    .cancelListener(dialog -> finish())
                    .show();
            return false;
        }
        return true;
    }

    private boolean supportsOpenGLES2(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits and the minor version in the
        // low 16, so 0x20000 means 2.0; a 3.0 device (0x30000) passes and a 1.1 device (0x10001)
        // fails.
        return configurationInfo.reqGlEsVersion >= 0x20000;
    }

    @Override
    public void onLowMemory() {
        // Anything thrown by the parent is swallowed, so the memory log below still runs.
        try {
            super.onLowMemory();
        } catch (Throwable ignored) {
        }
        // freeMemory is in bytes, so dividing by 1024 logs kilobytes: 2097152 bytes shows as
        // 2048.0.
        Log.d(getClass().getSimpleName(), "onLowMemory: " + (float) Runtime.getRuntime().freeMemory() / 1024);
    }

    public void clearCache() {
        try {
            // Trims Glide's memory caches first and then clears them; any failure is ignored,
            // since this is only a cleanup.
            Glide.get(this).trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
            Glide.get(this).clearMemory();
        } catch (Throwable ignored) {
        }
    }

    protected void checkNotDownloaded() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved set is copied, so that the dialog callback works on its own set rather than
        // the one the preferences returned.
        final Set<String> stringSet = new HashSet<>(preferences.getStringSet(PREF_DOWNLOADED_PACKS, new HashSet<>()));
        // When no downloads are saved, no dialog is shown.
        if (!stringSet.isEmpty()) {
            new MaterialDialog.Builder(this)
                    .theme(Theme.LIGHT)
                    .content("Continue download filters?")
                    .contentColorRes(R.color.mpd_text_light)
                    .positiveText("Continue")
                    .negativeText("Cancel")
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onPositive((dialog, which) -> requestService(new BaseService.Requester<BaseImageService>() {
                        @Override
                        public void requestService(BaseImageService service) {
                            List<String> list = new ArrayList<>();
                            list.addAll(stringSet);
                            // Resumes every saved pack with a fresh list; unlike restorePacks, it
                            // passes false and no listener.
                            service.download(BaseAbstractActivity.this, list, false, -1, Price.FREE, null);
                        }
                    })).show();
        }
    }

    protected Dialog getRestoreDialog() {
        // Later calls return the same dialog without calling show again.
        if (restoreDialog == null) {
            restoreDialog = new MaterialDialog.Builder(this)
                    .content(R.string.restore_dialog_text)
                    .theme(Theme.LIGHT)
                    .contentColorRes(R.color.mpd_text_light)
                    .progress(true, 0)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .progressIndeterminateStyle(false).show();
        }
        return restoreDialog;
    }

    public Observable<String> restore(List<String> product) {
        // Each product name becomes a getIds request, and flatMapSingle runs them all at once and
        // merges them, so the ID lists may arrive in a different order from the products; toList
        // waits for all of them.
        return getServiceObservable().toObservable().flatMap(baseService -> Observable.fromCallable(() -> product)
                .flatMapIterable(strings -> strings)
                .flatMapSingle(((BaseImageService) baseService)::getIds))
                .toList().map(strings -> {
                    List<String> stringList = new ArrayList<>();
                    // Flattens the lists: products a and b with IDs [1, 2] and [3] give [1, 2, 3],
                    // in whatever order the lists came back.
                    for (List<String> strings1 : strings)
                        stringList.addAll(strings1);
                    // This counts the products that answered, not the IDs; the example above logs
                    // 2.
                    Log.d(TAG, "restore count: " + strings.size());
                    Log.d(TAG, "ID to restore --------------------------");
                    for (String s : stringList) {
                        Log.d(TAG, "ID: " + s);
                    }
                    Log.d(TAG, "----------------------------------------");
                    return stringList;
                }).toObservable().flatMap(this::restorePacks).doOnError(Throwable::printStackTrace);
    }

    public Observable<String> restorePacks(List<String> packs) {
        // Nothing is emitted until the service calls the listener: each finished pack gives
        // onNext, the finish callback completes the stream, and an error or a cancel ends it with
        // onError.
        return getServiceObservable().toObservable().flatMap(baseService -> Observable.create(e -> ((BaseImageService) baseService).download(this, packs, true, -1, Price.FREE,
                new BaseImageService.FiltersDownloadListener() {
                    @Override
                    public void onPackDownloaded(String productId) {
                        Log.d(TAG, "onPackDownloaded() called with: productId = [" + productId + "]");
                        e.onNext(productId);
                    }

                    @Override
                    public void onFilterDownloaded(StoreDetailModel filter) {
                        // Single filter downloads are only logged and are not emitted.
                        Log.d(TAG, "onFilterDownloaded() called with: model = [" + filter + "]");
                    }

                    @Override
                    public void onDownloadError(String message) {
                        Log.d(TAG, "onDownloadError() called with: message = [" + message + "]");
                        e.onError(new RuntimeException(message));
                    }

                    @Override
                    public void onDownloadFinish() {
                        Log.d(TAG, "onDownloadFinish() called");
                        e.onComplete();
                    }

                    @Override
                    public void onCancel() {
                        // A cancel becomes an error, so subscribers see it through onError and not
                        // as a normal completion.
                        e.onError(new Exception("Restoring canceled"));
                    }
                })
        ));
    }
}
