/*
 * Runs a store screen that lists StoreModel items from the image service. Subclasses supply the
 * adapter, view IDs, details intent and purchases. onCreate binds the views and starts loading;
 * when the intent carries a forced product ID it jumps straight to the details screen and closes
 * again when that returns. Each resume, and each load, marks items as downloaded or purchased.
 * Clicking an item opens details with the full list; a refresh result from details is kept and
 * handed back as RESULT_OK when the user leaves.
 */
package com.welrovik.ultralabtools.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.welrovik.basecomponents.adapters.BaseAdapter;
import com.welrovik.basecomponents.services.BaseService;
import com.welrovik.basecomponents.utils.Utils;
import com.welrovik.ultralabtools.BaseConstants;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreAdapter;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.services.BaseImageService;
import com.welrovik.ultralabtools.tasks.events.EventHandler;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAbstractStoreActivity extends BaseAbstractActivity implements BaseAdapter.OnItemClickListener<StoreModel> {
    /**
     * This is the request code for the details screen, and onActivityResult checks it.
     */
    private static int REQUEST_OPEN_DETAILS = 8;

    protected BaseAbstractStoreAdapter adapter;
    public RecyclerView list;
    protected View progress;
    /**
     * Null until the first load arrives, and findDownloaded and findPurchased do nothing while it
     * is null.
     */
    protected List<StoreModel> mStoreModels;

    /**
     * Protected, so subclasses can swap the handler that updateData subscribes with.
     */
    protected Consumer<List<StoreModel>> listConsumer = this::onDataReceived;
    /**
     * Runs only after retry(10) has used up its resubscriptions, that is after 11 failed attempts.
     */
    private Consumer<Throwable> throwableConsumer = e -> {
        showMessage("Connection error");
        Log.d(TAG, "throwableConsumer", e);
        e.printStackTrace();
    };

    /**
     * Non-null only after details returned ACTION_REFRESH, and it decides whether back reports
     * RESULT_OK.
     */
    private Intent resultIntent;
    private MaterialDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = getAdapter();
        list = findViewById(getListId());
        progress = findViewById(getProgressId());
        findViewById(getBackButtonId()).setOnClickListener(v -> onBackPressed());
        // The listener and the adapter are wired before updateData, so data arriving early finds
        // them in place.
        adapter.setOnItemClickListener(this);
        list.setAdapter(adapter);
        updateData();

        // A forced product ID opens details with only that ID, and no pack list or filter;
        // onActivityResult then calls onBackPressed, so this screen closes when details returns.
        if (getIntent() != null && getIntent().hasExtra(BaseConstants.FORCE_PRODUCT_ID)) {
            Bundle b = new Bundle();
            b.putString(BaseConstants.FORCE_PRODUCT_ID, getIntent().getStringExtra(BaseConstants.FORCE_PRODUCT_ID));
            openStoreInActivity(b);
        }
    }

    protected abstract BaseAbstractStoreAdapter getAdapter();

    protected abstract void onServiceRequested(BaseService service);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The close event is sent after super.onDestroy has already disposed the subscriptions.
        EventHandler.event(EventHandler.Events.EVENT_STORE_CLOSE, this, null);
    }

    protected abstract int getProgressId();

    protected abstract int getListId();

    protected abstract int getBackButtonId();

    protected abstract Intent getStoreInIntent();

    @Override
    public void onBackPressed() {
        // Both branches finish the screen, and only the result code and the data differ.
        if (resultIntent != null) {
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onItemLongClicked(StoreModel model, int position, View v) {
    }

    private void openStoreInActivity(Bundle args) {
        startActivityForResult(getStoreInIntent().putExtras(args), REQUEST_OPEN_DETAILS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both checks run again on each resume, so changes made on the details screen show up on
        // return.
        findDownloaded();
        findPurchased();
    }

    private void findDownloaded() {
        if (mStoreModels != null) {
            // Matches installed titles to getPackTitle ignoring case, so an installed "Vintage"
            // marks the model titled "vintage"; it only ever sets DOWNLOADED and never turns it
            // back.
            compositeDisposable.add(getServiceObservable()
                    .cast(BaseImageService.class).flatMap(BaseImageService::getInstalled)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
                        for (StoreModel model : mStoreModels) {
                            for (String s1 : s) {
                                if (model != null && s1.equalsIgnoreCase(model.getPackTitle()))
                                    model.setType(StoreModel.Type.DOWNLOADED);
                            }
                        }
                        // Refreshes the whole list once, after all models are checked.
                        adapter.notifyDataSetChanged();
                    }, Throwable::printStackTrace));
        }
    }

    protected void setData(List<StoreModel> storeModels) {
        // Replaces the adapter's contents instead of adding to them, then hides the progress view.
        adapter.clear();
        adapter.addAll(storeModels);
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onItemClicked(StoreModel model, int position, View v) {
        // With no connection it shows a message and does not open details.
        if (!hasInternetConnection()) {
            showMessage(getResources().getString(R.string.no_internet_connection));
            return;
        }
        Bundle b = new Bundle();
        // The details screen gets the whole list along with the clicked model.
        b.putParcelableArrayList(BUNDLE_PACKS_LIST, (ArrayList<? extends Parcelable>) mStoreModels);
        b.putParcelable(BUNDLE_FILTER, model);
        openStoreInActivity(b);
    }

    protected void updateData() {
        // When the service is ready, the subclass hook runs first and then store data is
        // requested; the results are delivered on the main thread to listConsumer.
        getServiceObservable().cast(BaseImageService.class).subscribe(baseImageService -> {
            onServiceRequested(baseImageService);
            compositeDisposable.add(baseImageService.getStoreData().observeOn(AndroidSchedulers.mainThread()).retry(10).subscribe(listConsumer, throwableConsumer));
        });
    }

    protected void onDataReceived(List<StoreModel> storeModels) {
        // findPurchased runs again here because the onResume call may have happened before any
        // data existed.
        mStoreModels = storeModels;
        setData(mStoreModels);
        findPurchased();
    }

    protected abstract Single<List<String>> getAllPurchases();

    protected void findPurchased() {
        // Needs both a purchase source and loaded models, or it does nothing.
        if (getAllPurchases() != null && mStoreModels != null) {
            compositeDisposable.add(getAllPurchases()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> {
                        for (StoreModel model : mStoreModels) {
                            // Null IDs become "" so that toLowerCase can't fail; the comparison
                            // uses lowercased IDs, so "Pack.Gold" matches only a purchase entry
                            // "pack.gold".
                            String productId = model.getProductId() == null ? "" : model.getProductId();
                            String offerProductId = model.getOfferProductId() == null ? "" : model.getOfferProductId();
                            // Only PAID models can change, and they become PURCHASED with price 0
                            // and "FREE"; each changed item is refreshed on its own.
                            if ((list.contains(productId.toLowerCase()) || list.contains(offerProductId.toLowerCase())) && model.getType() == StoreModel.Type.PAID) {
                                model.setType(StoreModel.Type.PURCHASED);
                                model.setPackPrice(0f);
                                model.setDisplayPackPrice("FREE");
                                adapter.notifyItemChanged(model);
                            }
                        }
                    }, Throwable::printStackTrace));
        }
    }

    protected Theme getDialogTheme() {
        return Theme.LIGHT;
    }

    @Override
    protected void checkNotDownloaded() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a details result with the refresh action is kept; the forced-product check below
        // runs for any result.
        if (requestCode == REQUEST_OPEN_DETAILS && data != null && ACTION_REFRESH.equalsIgnoreCase(data.getAction())) {
            resultIntent = data;
            adapter.notifyDataSetChanged();
        }
        if (getIntent() != null && getIntent().hasExtra(BaseConstants.FORCE_PRODUCT_ID))
            onBackPressed();
    }

    protected MaterialDialog getProgressDialog() {
        // Built on the first call but not shown, and it is reused afterwards.
        if (dialog == null) {
            dialog = new MaterialDialog.Builder(this)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .theme(Theme.LIGHT)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .build();
            // The window is set to a 48dp square, which is 144 px on a screen with density 3.
            int size = Utils.dpToPx(48, this);
            dialog.getWindow().setLayout(size, size);
        }
        return dialog;
    }
}
