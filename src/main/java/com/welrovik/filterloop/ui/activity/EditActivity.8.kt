/*
 * Runs the photo-editing screen. It applies filters in the background, keeps a history of result
 * paths, handles results returned from the store and custom-texture screens, and drives the
 * texture and eraser controls. In applyFilter, applyRx runs on the io scheduler; back on the main
 * thread the new path becomes currentPath, the image is reloaded and the path is pushed onto
 * historyManager. A returned custom-texture path goes to onCustomTextureReceived, which fills
 * adapter slot 3 and puts its two-input filter on filteredView. currentPath, texture and
 * currentAppliedTexture are shared state that these flows overwrite.
 */
package com.welrovik.filterloop.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapRegionDecoder
import android.graphics.Color
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import com.crashlytics.android.Crashlytics
import com.welrovik.basecomponents.utils.Utils
import com.welrovik.filterloop.R
import com.welrovik.filterloop.common.AdsManagerHolder
import com.welrovik.filterloop.databinding.ActivityEditBinding
import com.welrovik.filterloop.models.CustomHistoryData
import com.welrovik.filterloop.models.CustomTextureModel
import com.welrovik.filterloop.models.TextureModel
import com.welrovik.ultralabtools.models.FilterModel
import com.welrovik.ultralabtools.models.HistoryManager
import com.welrovik.ultralabtools.tasks.events.EventHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter
import jp.co.cyberagent.android.gpuimage.Rotation

class EditActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener {
    /**
     * Guards decoder: getDecoder reads it only while holding this lock.
     */
    private val decoderLock = Any()

    /**
     * Each successful filter application adds its output path here, and historyCount feeds the
     * revert badge.
     */
    private val historyManager = HistoryManager<CustomHistoryData>()

    /**
     * The texture filter currently set on filteredView, taken from the custom texture's
     * texturesMode.
     */
    private var currentAppliedTexture: GPUImageTwoInputFilter? = null

    /**
     * Kept in a field so the progress dialog's cancel listener can dispose the running filter job.
     */
    private var applyFilterDisposable: Disposable? = null

    /**
     * Used modulo getAdClickAction(): with an action value of 3, counts 0, 3, 6 and so on pass the
     * ad filter.
     */
    private var clickCount = 0

    private var decoder: BitmapRegionDecoder? = null

    enum class EditModes {
        NONE, FILTER, ADJUST, TEXTURE
    }

    private lateinit var binding: ActivityEditBinding

    private lateinit var currentPath: String

    private var filter: FilterModel? = null

    private var texture: TextureModel? = null

    /**
     * Puts the texture panel back to its defaults: eraser off with its mask cleared, both sliders
     * at 50, transform buttons shown, eraser panels hidden and the panel itself gone.
     */
    private fun hideAndResetFiltersControls() {
        binding.filteredView.setEraseEnabled(false)
        binding.filteredView.clearEraseMask()
        // texturesControls is nullable, so every step that uses it is skipped when it is null.
        binding.texturesControls?.eraserSize?.progress = 50
        binding.texturesControls?.eraserHardness?.progress = 50
        binding.texturesControls?.root?.visibility = View.GONE
        binding.texturesControls?.textureRotate?.visibility = View.VISIBLE
        binding.texturesControls?.textureFlipHorizontal?.visibility = View.VISIBLE
        binding.texturesControls?.textureFlipVertical?.visibility = View.VISIBLE
        binding.texturesControls?.textureColorize?.visibility = View.VISIBLE
        binding.texturesControls?.textureInvert?.visibility = View.VISIBLE
        binding.texturesControls?.eraserSettings?.visibility = View.GONE
        binding.texturesControls?.eraserSettingsHost?.visibility = View.GONE
    }

    // Shows an interstitial on every adClickAction-th click when ads are allowed
    private fun tryToShowFullScreenAd() {
        // The interstitial is shown only when cantShowAds emits false and the click count is a
        // multiple of the ad action.
        compositeDisposable.add(
            cantShowAds()
                .filter { cantShowAds -> !cantShowAds && clickCount % getAdClickAction() == 0 }
                .subscribe { AdsManagerHolder.getInstance(this).showInterstitialAds(applicationContext) }
        )
    }

    private fun getDecoder(): BitmapRegionDecoder? {
        synchronized(decoderLock) {
            return decoder
        }
    }

    private fun getGPUImage(b: Bitmap, filter: GPUImageFilter): GPUImage {
        return GPUImage(this).apply {
            setImage(b)
            setFilter(filter)
        }
    }

    private fun applyFilter() {
        // Cancelling the dialog disposes the job, so neither callback runs and currentPath keeps
        // the previous image.
        progressDialog.setCancelable(true)
        progressDialog.setOnCancelListener {
            if (applyFilterDisposable != null) applyFilterDisposable!!.dispose()
        }
        progressDialog.show()
        // The filter work runs on io, and results are observed on the main thread because the
        // callbacks touch views.
        applyFilterDisposable = applyRx(currentPath)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ path ->
                this.currentPath = path
                // currentPath is updated before reloading, so later filters build on the new
                // result.
                reloadImage(path)
                cancelProcessing()
                historyManager.addToHistory(CustomHistoryData(path))
                binding.revertCount.text = historyManager.historyCount.toString()
                binding.revert.visibility = View.VISIBLE
            }, { e ->
                e.printStackTrace()
                // On error the view reloads the last good path, which currentPath still holds.
                reloadImage(this.currentPath)
                showMessage("Applying filter failed")
                Crashlytics.log("Applying filter failed with exception: $e")
                Crashlytics.logException(e)
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((requestCode == REQUEST_CODE_OPEN_STORE || requestCode == REQUEST_CODE_SUBSCRIBE) && resultCode == Activity.RESULT_OK) {
            // A store or subscribe result reloads filters only when its action equals
            // "action.refresh", ignoring case.
            if (data != null && "action.refresh".equals(data.action, ignoreCase = true)) {
                loadFilters()
            }
        } else if (requestCode == REQUEST_CODE_CUSTOM_TEXTURE && resultCode == Activity.RESULT_OK) {
            // The path extra may be null and is passed on unchecked.
            onCustomTextureReceived(data?.getStringExtra("bundle.image.path"))
        } else if (requestCode == REQUEST_CODE_CUSTOM_TEXTURE && resultCode == Activity.RESULT_CANCELED) {
            // Cancelling the texture picker only ends the processing state.
            cancelProcessing()
        }
    }

    private fun openStoreForce(productId: String?) {
        if (hasInternetConnection()) {
            startActivityForResult(
                Intent(this, StoreActivity::class.java).putExtra("bundle.force.product.id", productId),
                REQUEST_CODE_OPEN_STORE
            )
            // Logs the store-open event with "4"; openStore logs the same event with "1".
            EventHandler.event(EventHandler.Events.EVENT_STORE_OPEN, this, "4")
        } else if (!hasInternetConnection()) {
            showMessage(resources.getString(R.string.no_internet_connection))
        }
    }

    protected fun openStore() {
        if (hasInternetConnection()) {
            startActivityForResult(Intent(this, StoreActivity::class.java), REQUEST_CODE_OPEN_STORE)
            EventHandler.event(EventHandler.Events.EVENT_STORE_OPEN, this, "1")
        } else if (!hasInternetConnection()) {
            showMessage(resources.getString(R.string.no_internet_connection))
        }
    }

    /**
     * Smooth scrolls recycler view to given view
     */
    private fun RecyclerView.smoothScroll(v: View) {
        // Scrolls so that the center of v lines up with the list's horizontal center. With width
        // 1000 (center 500), v at left 700 and width 100 gives dx = 700 + 50 - 500 = 250. With v
        // at left 200 and right 300 it gives dx = -(500 - 250) = -250.
        try {
            val location = Rect()
            v.getGlobalVisibleRect(location)
            val center = measuredWidth * 0.5f
            if (location.left > center) {
                val dx = (location.left + location.width() * 0.5f - center).toInt()
                smoothScrollBy(dx, 0)
            } else {
                val dx = -(center - (location.right - location.width() * 0.5f)).toInt()
                smoothScrollBy(dx, 0)
            }
        } catch (e: Throwable) {
            // Scrolling failures are ignored
        }

    }

    /**
     * These distinct request codes route each result in onActivityResult.
     */
    private val REQUEST_CODE_SUBSCRIBE = 9999
    private val REQUEST_CODE_OPEN_STORE = 9998
    private val REQUEST_CODE_CUSTOM_TEXTURE = 9997


    /**
     * Unlike hideAndResetFiltersControls, this keeps the texture panel visible and tints the erase
     * button white.
     */
    private fun resetEraser() {
        binding.filteredView.setEraseEnabled(false)
        binding.filteredView.clearEraseMask()
        binding.texturesControls?.eraserSettings?.visibility = View.GONE
        binding.texturesControls?.textureErase?.setColorFilter(Color.WHITE)
        binding.texturesControls?.eraserSettingsHost?.visibility = View.GONE
    }

    private fun onCustomTextureReceived(path: String?) {
        // Loads the chosen image with 1024 as the size argument, off the main thread.
        Utils.getImage(this, path, 1024)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

            .subscribe({ image ->
                setMode(EditModes.TEXTURE)
                startProcessing()
                binding.texturesControls?.root?.visibility = View.VISIBLE
                // Adapter slot 3 is cast to CustomTextureModel and takes the picked path, becoming
                // the selected texture.
                val texture = trendsAdapter.getItem(3) as CustomTextureModel

                texture.path = path
                texture.isSelected = true
                texture.name = "IMAGE"
                this.texture = texture

                trendsAdapter.notifyDataSetChanged()

                val model: TextureModel.TexturesMode = texture.texturesMode

                currentAppliedTexture = model.filter
                currentAppliedTexture?.setBitmap(image)
                // Seek bar progress maps to intensity as a fraction; for example, 75 becomes 0.75.
                currentAppliedTexture?.setIntensity(binding.seekBar.progress * 0.01f)
                currentAppliedTexture?.setInverted(false)
                // Starts the texture upright and unflipped, after it is marked not inverted.
                currentAppliedTexture?.configureTexture(Rotation.NORMAL, false, false)

                binding.filteredView.filter = currentAppliedTexture
                binding.filteredView.requestRender()

            }) {
                // On a load failure, processing ends and slot 3 is reset so the list shows no
                // half-set texture.
                cancelProcessing()
                (trendsAdapter.getItem(3) as CustomTextureModel).reset()
                trendsAdapter.notifyDataSetChanged()
            }
    }
}
