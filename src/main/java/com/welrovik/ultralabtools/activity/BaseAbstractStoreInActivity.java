/*
 * Shows the detail screen for one store pack and lets the user download, buy or unlock it. The
 * pack is found in one of two ways: by matching a product id from the intent against the service's
 * store data, or by reading a parcelled pack and pack list from the intent. Its detail items are
 * then fetched and handed to setData, which fills the optional header and the list, and then calls
 * configureActionView to wire the bottom button and offer panel according to the pack type.
 * onClick sends taps to the download, purchase, offer or action-dialog paths. Purchases are
 * re-read on every resume and can turn the pack into a free one. Subclasses supply every view id,
 * the adapter, the purchase lookup and the buying step.
 */
package com.welrovik.ultralabtools.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.Glide;
import com.welrovik.basecomponents.services.BaseService;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInAdapter;
import com.welrovik.ultralabtools.models.Price;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.services.BaseImageService;
import com.welrovik.ultralabtools.tasks.events.EventHandler;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the click listener itself, so every view wired in configureActionView shares onClick,
 * which tells them apart by comparing view ids with the subclass getters.
 */
public abstract class BaseAbstractStoreInActivity extends BaseAbstractActivity implements View.OnClickListener {

    /**
     * Length in milliseconds of both the show and hide slide animations of the offer panel.
     */
    public static final int DURATION = 300;
    /**
     * Pack being shown. It stays null when neither intent path yields a pack. onDestroy,
     * onPurchasesUpdate and onActivityResult check it; the click and layout paths assume it is
     * set.
     */
    protected StoreModel storeModel;

    protected BaseAbstractStoreInAdapter adapter;
    protected View progress;
    protected View header;
    protected TextView title;
    protected RecyclerView list;
    /**
     * Filled by setData. Its size is passed to the download service and becomes the progress
     * dialog maximum.
     */
    protected List<StoreDetailModel> storeDetailList;
    protected View downloadButton;
    private TextView downloadButtonTitle;
    /**
     * Full store list, either fetched from the service or read from the intent; downloadAllPacks
     * walks it.
     */
    protected List<StoreModel> packLists;
    protected ProgressDialog progressDialog;
    protected View closeOffer;
    protected View offerView;
    protected View actionView;
    private TextView actionButton;
    private TextView offerDescription;
    private TextView offerAction;
    /**
     * Returned with RESULT_OK once a download finishes, so the calling screen receives the refresh
     * action.
     */
    private Intent resultIntent = new Intent().setAction("action.refresh");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be looked up before either data path below touches title or the adapter.
        initialize();

        // A forced product id triggers a lookup among all packs fetched from the service;
        // otherwise the pack and pack list come parcelled in the intent.
        if (getIntent().hasExtra("bundle.force.product.id")) {
            // The service observable is cast to BaseImageService and its store data fetched;
            // results are observed on the main thread because the handler updates views.
            compositeDisposable.add(getServiceObservable().cast(BaseImageService.class).flatMap(BaseImageService::getStoreData)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(packLists -> {
                        this.packLists = packLists;
                        for (StoreModel packModel : packLists) {
                            // Matching ignores case. The first match returns at once, so any later
                            // pack with the same id is ignored.
                            if (packModel.getProductId().equalsIgnoreCase(getIntent().getStringExtra("bundle.force.product.id"))) {
                                storeModel = packModel;
                                updateData(storeModel.getProductId());
                                title.setText(storeModel.getPackTitle().toUpperCase());
                                EventHandler.event(EventHandler.Events.EVENT_PACK_OPEN, this, storeModel.getProductId());
                                return;
                            }
                        }
                        // Reached when no pack matched. A failed fetch takes the same exit in the
                        // error consumer, and the screen finishes through onBackPressed.
                        onBackPressed();
                    }, e -> onBackPressed()));
        } else {
            storeModel = getIntent().getParcelableExtra("bundle.filter");
            // Without a parcelled pack nothing is loaded and the screen shows only its initialised
            // views.
            if (storeModel != null) {
                packLists = getIntent().getParcelableArrayListExtra("bundle.pack.list");

                updateData(storeModel.getProductId());
                title.setText(storeModel.getPackTitle().toUpperCase());
                EventHandler.event(EventHandler.Events.EVENT_PACK_OPEN, this, storeModel.getProductId());
            }
        }
    }

    /**
     * Resolves every subclass-supplied view id.
     */
    private void initialize() {
        list = findViewById(getListId());
        adapter = getAdapter();
        list.setAdapter(adapter);
        progress = findViewById(getProgressId());
        title = findViewById(getTitleId());
        View backButton = findViewById(getBackButtonId());

        backButton.setOnClickListener(view -> onBackPressed());

        closeOffer = findViewById(getCloseOfferButtonId());

        downloadButtonTitle = findViewById(getDownloadButtonTitleId());
        downloadButton = findViewById(getDownloadButtonId());
        offerDescription = findViewById(getOfferDescriptionId());
        actionButton = findViewById(getActionButtonId());
        offerAction = findViewById(getOfferActionId());
        offerView = findViewById(getOfferViewId());
        actionView = findViewById(getActionViewId());
        // Measuring unconstrained gives actionView a measured height before layout, which
        // getFromYDelta and getToYDelta need for their slide offsets.
        actionView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // -1 from getHeaderViewId means no header. setData uses the same -1 sentinel for the
        // header title and description ids.
        header = getHeaderViewId() != -1 ? LayoutInflater.from(this).inflate(getHeaderViewId(), null) : null;
    }

    /**
     * Finishes directly. It is also the exit taken when the forced-id lookup fails.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Runs on the main thread with each emission of the detail fetch. It fills the header from
     * storeModel, hides the spinner, adds the items, sets the adapter on the list again and then
     * wires the action area.
     */
    protected void setData(List<StoreDetailModel> storeDetailList) {
        this.storeDetailList = storeDetailList;
        if (header != null) {
            if (-1 != getHeaderTitleId()) {
                ((TextView) header.findViewById(getHeaderTitleId())).setText(storeModel.getPackTitle() != null
                        ? storeModel.getPackTitle().toUpperCase() : "");
            }
            if (-1 != getHeaderDescription()) {
                ((TextView) header.findViewById(getHeaderDescription())).setText(storeModel.getPackDescription() != null
                        ? storeModel.getPackDescription().toUpperCase() : "");
            }
            // No -1 check is made for the image id, so any header layout used must contain that
            // image view.
            Glide.with(this).load(storeModel.getPackPreview()).into((ImageView) header.findViewById(getHeaderImageId()));
            adapter.setHeader(header, true);
        }
        progress.setVisibility(View.GONE);
        adapter.addAll(storeDetailList);
        list.setAdapter(adapter);
        configureActionView();
    }

    /**
     * Picks the button text and listeners by pack type. Example: a PAID pack with canDownloadPaid
     * false gets the offer texts and its own button title, while with it true the title reads
     * DOWNLOAD. DOWNLOADED and DOWNLOADING only change the text and attach no listener.
     */
    protected void configureActionView() {
        // Made visible for every type before the switch.
        downloadButton.setVisibility(View.VISIBLE);
        switch (storeModel.getType()) {
            case ACTION:
                offerView.setVisibility(View.GONE);
                downloadButtonTitle.setText(storeModel.getDownloadButtonTitle().toUpperCase());
                downloadButtonTitle.setOnClickListener(this);
                break;
            case PAID:
                if (canDownloadPaid()) {
                    offerView.setVisibility(View.GONE);
                    downloadButtonTitle.setText("DOWNLOAD");
                    downloadButtonTitle.setOnClickListener(this);
                } else {
                    //set offers
                    actionButton.setText(storeModel.getDownloadButtonTitle().toUpperCase());
                    String offerDescription = storeModel.getOfferDescription();
                    this.offerDescription.setText(offerDescription == null ? "" : offerDescription.toUpperCase());
                    String offerTitle = storeModel.getOfferTitle();
                    // A missing offer title falls back to BUY OFFER, and a missing description
                    // falls back to empty text.
                    offerAction.setText(offerTitle == null ? "BUY OFFER" : offerTitle.toUpperCase());
                    actionButton.setOnClickListener(this);
                    offerAction.setOnClickListener(this);
                    closeOffer.setOnClickListener(this);
                    downloadButtonTitle.setText(storeModel.getDownloadButtonTitle().toUpperCase());
                    downloadButtonTitle.setOnClickListener(this);
                }
                break;
            case PURCHASED:
            case FREE:
                offerView.setVisibility(View.GONE);
                downloadButtonTitle.setText("DOWNLOAD");
                downloadButtonTitle.setOnClickListener(this);
                break;
            case DOWNLOADED:
                downloadButtonTitle.setText(getResources().getString(R.string.downloaded));
                break;
            case DOWNLOADING:
                downloadButtonTitle.setText(getResources().getString(R.string.downloading));
                break;
        }
    }

    /**
     * Slides the action panel from a downward offset up to its resting place. It becomes visible
     * at animation start, so it appears already moving. Example: a panel measured at 400 px with a
     * 100 px button starts 300 px low and ends at 0.
     */
    protected void showOffer() {
        // Drops any slide still running, so a show can interrupt a hide.
        actionView.clearAnimation();
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, getFromYDelta(), 0);
        translateAnimation.setDuration(DURATION);
        translateAnimation.setInterpolator(new LinearOutSlowInInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                actionView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        actionView.startAnimation(translateAnimation);
    }

    /**
     * Offset is the panel's measured height minus the download button's. Show and hide use the
     * same value, so the panel travels the same path both ways.
     */
    protected int getFromYDelta() {
        return actionView.getMeasuredHeight() - downloadButton.getMeasuredHeight();
    }

    /**
     * Reverse of showOffer: slides down by getToYDelta with a fast-out curve and sets the panel to
     * GONE only when the slide ends.
     */
    protected void hideOffer() {
        actionView.clearAnimation();
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, getToYDelta());
        translateAnimation.setDuration(DURATION);
        translateAnimation.setInterpolator(new FastOutSlowInInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                actionView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        actionView.startAnimation(translateAnimation);
    }

    protected int getToYDelta() {
        return actionView.getMeasuredHeight() - downloadButton.getMeasuredHeight();
    }

    /**
     * Sends the close event only when a pack was resolved, pairing the open event sent from
     * onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (storeModel != null) {
            EventHandler.event(EventHandler.Events.EVENT_PACK_CLOSE, this, storeModel.getProductId());
        }
    }

    /**
     * retry(10) resubscribes to the whole chain, including the service cast and the fetch, up to
     * ten more times. That allows up to eleven attempts before throwableConsumer shows a message.
     */
    protected void updateData(String productId) {
        compositeDisposable.add(getServiceObservable().cast(BaseImageService.class)
                .flatMap(service -> service.getStoreDetailData(productId))
                .observeOn(AndroidSchedulers.mainThread())
                .retry(10)
                .subscribe(listConsumer, throwableConsumer));
    }

    /**
     * Held as fields so every updateData call reuses the same consumers.
     */
    private Consumer<List<StoreDetailModel>> listConsumer = this::setData;

    private Consumer<Throwable> throwableConsumer = e -> {
        e.printStackTrace();
        showMessage("Can't get filters information");
    };

    /**
     * Overridden as a no-op on this screen.
     */
    @Override
    protected void checkNotDownloaded() {
    }

    /**
     * Re-reads purchases on each resume, for example after returning from a purchase flow, so the
     * button reflects new ownership.
     */
    @Override
    protected void onResume() {
        super.onResume();
        compositeDisposable.add(getAllPurchases().subscribe(this::onPurchasesUpdate, Throwable::printStackTrace));
    }

    /**
     * Any purchased id that matches, ignoring case, either the pack's product id or its offer
     * product id makes the pack FREE with price 0 and rewires the action area. Example: purchases
     * "a" and "OFFER1" with offer id "offer1" turn a PAID pack free. configureActionView runs once
     * for each matching id.
     */
    public void onPurchasesUpdate(List<String> purchases) {
        if (storeModel != null) {
            for (String id : purchases) {
                String productId = storeModel.getProductId();
                String offerProductId = storeModel.getOfferProductId();
                if (productId != null && productId.equalsIgnoreCase(id) || offerProductId != null && offerProductId.equalsIgnoreCase(id)) {
                    storeModel.setType(StoreModel.Type.FREE);
                    storeModel.setPackPrice(0);
                    storeModel.setDisplayPackPrice("FREE");
                    configureActionView();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Every tap is refused with a message while offline, before the tapped view is even
        // checked.
        if (!hasInternetConnection()) {
            showMessage(getResources().getString(R.string.no_internet_connection));
            return;
        }
        int id = view.getId();
        // The action button in the offer panel buys the pack itself, and the offer action buys the
        // offer product.
        if (id == getActionButtonId()) {
            boughtItem(storeModel.getProductId());
        } else if (id == getOfferActionId()) {
            buyOffer();
        } else if (id == getDownloadButtonTitleId()) {
            List<String> list = new ArrayList<>();
            list.add(storeModel.getProductId());

            // DOWNLOADED and DOWNLOADING have no case, so tapping the title does nothing for them.
            switch (storeModel.getType()) {
                case ACTION:
                    doAction();
                    break;
                case PAID:
                    if (canDownloadPaid()) {
                        download(list, Price.PAID);
                    } else {
                        // With an offer product, the offer panel slides in first; without one, the
                        // purchase starts directly.
                        if(storeModel.getOfferProductId() != null)
                            showOffer();
                        else
                            boughtItem(storeModel.getProductId());
                    }
                    break;
                case PURCHASED:
                case FREE:
                    download(list, Price.FREE);
                    break;
            }
        } else if (id == getCloseOfferButtonId()) {
            hideOffer();
        }
    }

    /**
     * Hook that returns false here, so PAID packs require a purchase unless a subclass overrides
     * it.
     */
    protected boolean canDownloadPaid() {
        return false;
    }

    private void buyOffer() {
        if (storeModel.getOfferProductId() != null) {
            boughtItem(storeModel.getOfferProductId());
        } else {
            showMessage("Error when buying offers");
        }
    }

    /**
     * Collects the product ids of the PAID packs in packLists and requests them with Price.FREE.
     * packLists must be non-null.
     */
    private void downloadAllPacks() {
        List<String> list = new ArrayList<>();
        for (StoreModel packList : packLists)
            if (packList.getType() == StoreModel.Type.PAID
                    && packList.getType() != StoreModel.Type.DOWNLOADED) {
                list.add(packList.getProductId());
            }

        download(list, Price.FREE);
    }

    /**
     * Gets BaseImageService through requestService and starts the queue, passing the detail count
     * (0 if details are not loaded yet) and the price. The listener updates this screen only for
     * the pack shown here.
     */
    public void download(final List<String> packQueue, final Price price) {
        requestService(new BaseService.Requester<BaseImageService>() {
            @Override
            public void requestService(final BaseImageService service) {
                service.download(BaseAbstractStoreInActivity.this, packQueue, true, storeDetailList == null ? 0 : storeDetailList.size(), price, new BaseImageService.FiltersDownloadListener() {
                    @Override
                    public void onPackDownloaded(String productId) {
                        // Completions of other packs in the queue leave this screen unchanged.
                        if (storeModel.getProductId().equalsIgnoreCase(productId)) {
                            hideOffer();
                            // Any throwable from the resource lookup or setText is swallowed, so
                            // the disabling steps that follow still run.
                            try {
                                downloadButtonTitle.setText(getResources().getString(R.string.downloaded));
                            } catch (Throwable ignored) {
                            }
                            // The title is made inert in three ways, so this screen cannot start
                            // the same download again.
                            downloadButtonTitle.setOnClickListener(null);
                            downloadButtonTitle.setClickable(false);
                            downloadButtonTitle.setEnabled(false);
                            offerView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFilterDownloaded(StoreDetailModel model) {

                    }

                    @Override
                    public void onDownloadError(String message) {
                        showMessage(message);
                    }

                    @Override
                    public void onDownloadFinish() {
                        setResult(Activity.RESULT_OK, resultIntent);
                    }

                    @Override
                    public void onCancel() {
                        showMessage("Canceled");
                    }
                });
            }
        });
    }

    /**
     * Shows a dialog built from the pack's action texts. The positive button picks a target from
     * the upper-cased display price: FOLLOW opens the pack's action url with request code 4, and
     * FEEDBACK or REVIEW opens the app's store page with request code 8. Any other value does
     * nothing.
     */
    public void doAction() {
        new AlertDialog.Builder(this)
                .setMessage(storeModel.getActionMessage())
                .setTitle(storeModel.getActionTitle())
                .setPositiveButton(storeModel.getActionSubmitButtonTitle(), (d, which) -> {
                    String price = storeModel.getDisplayPackPrice().toUpperCase();
                    if (price.equalsIgnoreCase("FOLLOW")) {
                        Intent followIntent = new Intent(Intent.ACTION_VIEW);
                        try {
                            // If parsing or starting throws, a fixed web address is tried instead,
                            // and a failure there is swallowed.
                            followIntent.setData(Uri.parse(storeModel.getActionUrl()));
                            startActivityForResult(followIntent, 4);
                        } catch (Exception e) {
                            followIntent.setData(Uri.parse("https://www.instagram.com/example_account/"));

                            try {
                                startActivityForResult(followIntent, 4);
                            } catch (Throwable throwable) {
                            }
                        }
                    } else if (price.equalsIgnoreCase("FEEDBACK")) {
                        Intent followIntent = new Intent(Intent.ACTION_VIEW);
                        try {
                            // The market scheme is tried first; if it throws, the web store page
                            // for the same package id is used.
                            followIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                            startActivityForResult(followIntent, 8);
                        } catch (Exception e) {
                            followIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));

                            try {
                                startActivityForResult(followIntent, 8);
                            } catch (Throwable throwable) {
                            }
                        }
                    } else if (price.equalsIgnoreCase("REVIEW")) {
                        Intent followIntent = new Intent(Intent.ACTION_VIEW);
                        try {
                            followIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                            startActivityForResult(followIntent, 8);
                        } catch (Exception e) {
                            followIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));

                            try {
                                startActivityForResult(followIntent, 8);
                            } catch (Throwable throwable) {
                            }
                        }
                    }
                })
                .setNegativeButton(storeModel.getActionCancelButtonTitle(), (d, which) -> {
                    // Cancel only closes the dialog, with no download.
                    d.cancel();
                })
                .show();
    }

    /**
     * The first call only creates the dialog: not cancelable, horizontal style, maximum equal to
     * the number of detail items. It shows the dialog if asked and ignores progress. Later calls
     * show it indeterminate when progress is 0 and at that value otherwise, or cancel it when show
     * is false. storeDetailList must be loaded before the first call.
     */
    public void showProgress(boolean show, int progress) {
        if (progressDialog != null) {
            if (show) {
                if (progress == 0) {
                    progressDialog.setIndeterminate(true);
                } else {
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgress(progress);
                }
                progressDialog.show();
            } else {
                progressDialog.cancel();
            }
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Downloading...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMax(storeDetailList.size());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            if (show)
                progressDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // returning from a follow (4) or review/feedback (8) action unlocks the pack
        if (requestCode == 4 || requestCode == 8) {
            // resultCode is not checked, so the free download starts whenever a pack is resolved
            // and one of these requests returns.
            if (storeModel != null) {
                List<String> list = new ArrayList<>();
                list.add(storeModel.getProductId());
                download(list, Price.FREE);
            }
        }
    }

    /**
     * Light theme by default; subclasses may override it.
     */
    protected Theme getDialogTheme() {
        return Theme.LIGHT;
    }

    protected abstract void logException(Throwable throwable);

    /**
     * Source of purchased product ids, read on each resume and fed to onPurchasesUpdate.
     */
    protected abstract Single<List<String>> getAllPurchases();

    protected abstract BaseAbstractStoreInAdapter getAdapter();

    protected abstract int getDownloadButtonTitleId();

    protected abstract int getActionButtonId();

    protected abstract int getTitleId();

    protected abstract int getOfferDescriptionId();

    protected abstract int getOfferActionId();

    protected abstract int getCloseOfferButtonId();

    protected abstract int getListId();

    protected abstract int getProgressId();

    /**
     * Return -1 to show no header.
     */
    protected abstract int getHeaderViewId();

    protected abstract int getBackButtonId();

    protected abstract int getHeaderImageId();

    /**
     * Return -1 to leave the header title untouched.
     */
    protected abstract int getHeaderTitleId();

    /**
     * Return -1 to leave the header description untouched.
     */
    protected abstract int getHeaderDescription();

    protected abstract int getDownloadButtonId();

    protected abstract int getOfferViewId();

    protected abstract int getActionViewId();

    /**
     * Starts buying the given id, which is either the pack's product id or its offer product id.
     */
    protected abstract void boughtItem(String productId);
}
