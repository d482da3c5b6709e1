/*
 * Lets the user crop one image and returns the cropped file's path to the caller as the activity
 * result. showImage resolves the incoming URI to a file path, reads its EXIF orientation, loads a
 * bitmap sized to the screen into the crop view and works out how much larger the full image is on
 * each axis. apply then loads the full-resolution image into a JniBitmapHolder, rotates it to
 * match the orientation, scales the on-screen crop rectangle by those factors, crops it, saves it
 * to the photo cache directory and finishes with RESULT_OK. imagePath, rotation and scaleFactors
 * carry state from showImage to apply, so apply needs a finished load. Both steps use the same
 * progress dialog and swap its cancel listener.
 */
package com.welrovik.filterloop.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Pair;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdView;
import com.welrovik.basecomponents.BaseApp;
import com.welrovik.basecomponents.adapters.BaseAdapter;
import com.welrovik.basecomponents.utils.Utils;
import com.welrovik.filterloop.R;
import com.welrovik.filterloop.common.AdsManagerHolder;
import com.welrovik.filterloop.databinding.ActivityPreviewBinding;
import com.welrovik.filterloop.models.CropModeModel;
import com.welrovik.filterloop.ui.adapters.CropModeAdapter;
import com.welrovik.jbo.JniBitmapHolder;
import com.welrovik.ultralabtools.views.CropImageView;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PreviewActivity extends BaseActivity {
    private ActivityPreviewBinding binding;
    private Bitmap image;
    private String imagePath;
    /**
     * EXIF orientation of the file at imagePath; it decides both the native rotation in apply and
     * the axis swap in calculateScaleFactors.
     */
    private int rotation = ExifInterface.ORIENTATION_NORMAL;
    /**
     * Output URI of the camera capture, kept because onActivityResult loads the photo from it.
     */
    private Uri cameraImage;
    /**
     * Full-resolution pixels per displayed pixel on x and y; null until the first image has
     * loaded.
     */
    private Pair<Float, Float> scaleFactors;
    private Disposable imageShowDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overrides below (getRootView, getBannerView, getRemoveAdsView) read binding, so it
        // is set before super.onCreate in case the base class calls them during setup.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_preview);
        super.onCreate(savedInstanceState);
        init();
        // The image to crop comes as the data URI of the starting intent.
        showImage(getIntent().getData());
    }

    @Nullable
    @Override
    public AdView getBannerView() {
        return binding.banner;
    }

    @Nullable
    @Override
    public View getRemoveAdsView() {
        return binding.removeAds;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getFullScreenEveryScreen()) {
            if (!isFullscreenShowed() && canShowFullscreen()) {
                // Only a false "can't show ads" value passes the filter, so the interstitial
                // appears only when ads are allowed.
                cantShowAds()
                        .filter(new Predicate<Boolean>() {
                            @Override
                            public boolean test(@io.reactivex.annotations.NonNull Boolean cantShowAds) throws Exception {
                                return !cantShowAds;
                            }
                        })
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull Boolean cantShowAds) throws Exception {
                                // Marked as shown before showing, so the isFullscreenShowed check
                                // above blocks another show.
                                setFullscreenShowed(true);
                                AdsManagerHolder.getInstance(PreviewActivity.this).showInterstitialAds(PreviewActivity.this.getApplicationContext());
                            }
                        });
            }
        }
    }

    @Override
    protected View getRootView() {
        return binding.previewRoot;
    }

    private void apply() {
        // imagePath is set only when showImage succeeds, so this catches a crop attempt before or
        // after a failed load.
        if (imagePath == null) {
            showMessage("Oops, image handling failed");
            return;
        }
        if (imagePath.endsWith("gif")) {
            showMessage("Gif images are not supported");
            return;
        }


        Disposable disposable = Single.create(new SingleOnSubscribe<Object>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull SingleEmitter<Object> e) throws Exception {
                // The view's crop rectangle is treated as being in displayed-bitmap coordinates;
                // the scale below maps it to full-resolution pixels.
                RectF cropRect = binding.previewImage.getActualCropRect();
                try {
                    final Matrix matrix = new Matrix();
                    JniBitmapHolder jniBitmapHolder = new JniBitmapHolder(imagePath);
                    // The full image is decoded without applying EXIF, so it is rotated here to
                    // match the upright preview; other orientation values leave it as stored.
                    switch (rotation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            jniBitmapHolder.rotateBitmapCw90();
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            jniBitmapHolder.rotateBitmap180();
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            jniBitmapHolder.rotateBitmapCcw90();
                            break;
                    }

                    // Example: with scale factors (3.97, 3.97), a displayed rect of
                    // 100,200–500,700 maps to about 397,794–1985,2779 in the full image.
                    matrix.postScale(scaleFactors.first, scaleFactors.second);
                    matrix.mapRect(cropRect);
                    final Rect rect = new Rect();
                    cropRect.round(rect);

                    // Scaling and rounding can push an edge past the image, e.g. a right edge of
                    // 3000.6 rounds to 3001 and is clamped to a width of 3000, so the edges are
                    // clamped to the bitmap bounds.
                    if (rect.right > jniBitmapHolder.getWidth()) {
                        rect.right = jniBitmapHolder.getWidth();
                    }
                    if (rect.bottom > jniBitmapHolder.getHeight()) {
                        rect.bottom = jniBitmapHolder.getHeight();
                    }
                    if (rect.left < 0) {
                        rect.left = 0;
                    }
                    if (rect.top < 0) {
                        rect.top = 0;
                    }

                    jniBitmapHolder.cropBitmap(rect.left, rect.top, rect.right, rect.bottom);
                    String outputFile = new File(BaseApp.Companion.getPhotoCacheDirectory(), Utils.getName("png")).getPath();
                    // A false result is turned into an error, so the subscriber below always gets
                    // either a path or an error.
                    if (jniBitmapHolder.saveAsJPGAndFree(outputFile)) {
                        e.onSuccess(outputFile);
                    } else {
                        e.onError(new Exception("Decode region failed,decoded bitmap is null"));
                    }
                } catch (Throwable throwable) {
                    e.onError(throwable);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Disposable disposable) throws Exception {
                        getProgressDialog().show();
                    }
                })
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        getProgressDialog().dismiss();
                    }
                })
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Object object) throws Exception {
                        // The Single emits only the output path string, so the cast holds.
                        String path = (String) object;
                        // The caller reads the cropped file's path from this extra.
                        setResult(RESULT_OK, new Intent().putExtra("bundle.image.path", path));
                        finish();
                        try {
                            // Deletes the file that the input URI resolved to, now that a cropped
                            // copy exists; a failed delete is ignored.
                            File file = new File(imagePath);
                            file.delete();
                        } catch (Exception e) {
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Throwable e) throws Exception {
                        getProgressDialog().dismiss();
                        showMessage("Crop failed");
                        e.printStackTrace();
                        // Logs the approximate full-resolution size: displayed size times scale
                        // factor, e.g. 756 × 3.97 ≈ 3000.
                        Crashlytics.log("Cropping failed fro image: " + (image != null && scaleFactors != null ? image.getWidth() * scaleFactors.first + "x" + image.getHeight() * scaleFactors.second : "null"));
                        Crashlytics.logException(e);
                    }
                });
        compositeDisposable.add(disposable);
        // Replaces the listener set in showImage: cancelling now stops only the crop and keeps the
        // screen open, instead of finishing it.
        getProgressDialog().setCancelable(true);
        getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                disposable.dispose();
            }
        });
    }

    private void init() {
        // Starts in free-ratio mode.
        binding.previewImage.setCropMode(CropImageView.CropMode.RATIO_FREE);
        final CropModeAdapter adapter = new CropModeAdapter(populateMode(), R.layout.crop_mode_item, this);
        binding.list.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener<CropModeModel>() {
            @Override
            public void onItemClicked(CropModeModel model, int position, View v) {
                try {
                    // Scrolls the tapped item toward the list centre. Example: list width 1000
                    // gives centre 500; an item with left 700 and width 200 has its centre at 800,
                    // so the list scrolls 300 to the right. Errors are ignored because scrolling
                    // is cosmetic.
                    Rect rect = new Rect();
                    v.getGlobalVisibleRect(rect);
                    final float centerX = binding.list.getMeasuredWidth() * .5f;
                    if (rect.left > centerX) {
                        int width = (int) (rect.left + rect.width() * .5f - centerX);
                        binding.list.smoothScrollBy(width, 0);
                    } else {
                        int width = (int) (centerX - (rect.right - rect.width() * .5f));
                        binding.list.smoothScrollBy(-width, 0);
                    }
                } catch (Throwable e) {
                }
                // Clears every item first so that exactly one mode is selected.
                for (CropModeModel selectedCropModeModel : adapter.getAll()) {
                    selectedCropModeModel.setSelected(false);
                }
                model.setSelected(true);
                adapter.notifyDataSetChanged();

                if (model.getCropMode().equals(CropModeModel.CropMode.ORIGINAL)) {
                    binding.previewImage.setCropMode(CropImageView.CropMode.RATIO_FREE);
                } else {
                    // Any mode other than ORIGINAL must print as two integers joined by ':', e.g.
                    // "4:3" becomes setCustomRatio(4, 3); any other form throws.
                    String[] cropModel = model.getCropMode().toString().split(":");
                    binding.previewImage.setCustomRatio(Integer.valueOf(cropModel[0]), Integer.valueOf(cropModel[1]));
                }
            }

            @Override
            public void onItemLongClicked(CropModeModel item, int position, View view) {

            }
        });
        binding.navigationApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });
        binding.navigationBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Creates a timestamped file in the public Pictures folder and asks the camera to write to it.
     * FileProvider's authority here is the package name, so a provider declared with that
     * authority is required.
     */
    private void pickPhoto() {
        try {
            File storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            storagePath.mkdirs();
            final java.io.File imagePath = new java.io.File(storagePath, "Filterloop - " + System.currentTimeMillis() + ".jpg");
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraImage = FileProvider.getUriForFile(PreviewActivity.this, getPackageName(), imagePath);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImage);
            // The camera writes to EXTRA_OUTPUT, so onActivityResult loads cameraImage and not the
            // returned intent's data.
            startActivityForResult(cameraIntent, REQUEST_CAMERA_IMAGE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the document picker for one local image. If no app can handle the intent, the
     * exception is caught and a message is shown.
     */
    private void pickImage() {
        try {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (Throwable e) {
            e.printStackTrace();
            showMessage("No gallery found on device");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful pick loads the returned URI, and a successful capture loads the stored
        // cameraImage. Cancelling either one leaves with RESULT_CANCELED through onBackPressed.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            showImage(data.getData());
        } else if (requestCode == REQUEST_CAMERA_IMAGE && resultCode == RESULT_OK) {
            showImage(cameraImage);
        } else if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_CANCELED) {
            onBackPressed();
        } else if (requestCode == REQUEST_CAMERA_IMAGE && resultCode == RESULT_CANCELED) {
            onBackPressed();
        }
    }


    /**
     * Builds one list entry per CropMode constant, in declaration order, with the first entry
     * preselected.
     */
    private List<CropModeModel> populateMode() {
        List<CropModeModel> cropModeModels = new ArrayList<>();
        for (CropModeModel.CropMode mode : CropModeModel.CropMode.values()) {
            cropModeModels.add(new CropModeModel(false, mode.toString(), mode));
        }
        cropModeModels.get(0).setSelected(true);
        return cropModeModels;
    }


    private void showImage(Uri data) {
        // While the image loads, cancelling the dialog stops the load and closes the activity;
        // outside taps are ignored.
        getProgressDialog().setCanceledOnTouchOutside(false);
        getProgressDialog().setCancelable(true);
        getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (imageShowDisposable != null) {
                    imageShowDisposable.dispose();
                }
                finish();
            }
        });
        imageShowDisposable = Utils.handleMediaUri(data, PreviewActivity.this)
                .doOnSuccess(new Consumer<String>() {
                    @Override
                    public void accept(String string) throws Exception {
                        // Runs before the bitmap load, so imagePath and rotation are already set
                        // when calculateScaleFactors reads them in the success handler.
                        imagePath = string;
                        ExifInterface exif = new ExifInterface(imagePath);
                        rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    }
                })
                .flatMap(new Function<String, SingleSource<Bitmap>>() {
                    @Override
                    public SingleSource<Bitmap> apply(String string) throws Exception {
                        // Loads a bitmap sized to 70% of the screen width, e.g. 756 px on a
                        // 1080-px screen, and not the full image.
                        return Utils.getImage(PreviewActivity.this, string, (int) (getResources().getDisplayMetrics().widthPixels * .7f));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Disposable disposable) throws Exception {
                        getProgressDialog().show();
                    }
                })
                .doAfterTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        getProgressDialog().setCanceledOnTouchOutside(false);
                        getProgressDialog().setCancelable(false);
                    }
                })
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap b) {
                        // Factors are computed from this bitmap's size, so they hold only for the
                        // bitmap shown in the crop view.
                        calculateScaleFactors(imagePath, b.getWidth(), b.getHeight());
                        image = b;
                        getProgressDialog().dismiss();
                        binding.previewImage.setImageBitmap(image);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        Crashlytics.log("Can't show image with exception: " + e);
                        Crashlytics.logException(e);
                        getProgressDialog().dismiss();
                        showMessage(e.getMessage());
                        e.printStackTrace();
                        // A failed load leaves the screen with RESULT_CANCELED.
                        onBackPressed();
                    }
                });
        compositeDisposable.add(imageShowDisposable);
    }

    /**
     * Compares the file's stored size, read without decoding pixels, with the displayed bitmap.
     * Example: a 4000×3000 file shown at 1008×756 gives 3.97 on each axis.
     */
    private void calculateScaleFactors(String data, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(data, opts);
        float xScale = opts.outWidth / (float) width;
        float yScale = opts.outHeight / (float) height;

        // For 90° or 270° the stored width and height swap relative to the upright preview.
        // Example: a 4000×3000 file with ROTATE_90 shown at 756×1008 gives xScale 3000/756 and
        // yScale 4000/1008, both about 3.97.
        switch (rotation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
                xScale = opts.outHeight / (float) width;
                yScale = opts.outWidth / (float) height;
        }
        scaleFactors = new Pair<>(xScale, yScale);
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_CANCELED, so the caller gets no path.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected int getActivityId() {
        return -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Dismissing can throw while the window is being torn down, so errors are ignored.
            getProgressDialog().dismiss();
        } catch (Exception e) {
        }
        // The view lets go of the bitmap before it is recycled, so it never draws a recycled
        // bitmap.
        binding.previewImage.setImageDrawable(null);
        if (image != null) {
            image.recycle();
            image = null;
            forceCallGc();
        }
    }
}
