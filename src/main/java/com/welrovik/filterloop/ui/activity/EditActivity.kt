/*
 * Holds the state of an image-editing activity that also acts as its own click and touch listener.
 * It keeps one slot for each kind of applied GPUImage effect (filter, two-input texture, adjust),
 * two bitmaps, the adapters and loaded model lists behind the pickers, a history manager of
 * CustomHistoryData, and a BitmapRegionDecoder with its own lock object. The lateinit fields must
 * be assigned before they are first read, or Kotlin throws UninitializedPropertyAccessException.
 * The nullable fields start as null and need a check on every use.
 */
package com.welrovik.filterloop.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.databinding.DataBindingUtil
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.util.Util
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.AdView
import com.welrovik.basecomponents.adapters.ItemClickListener
import com.welrovik.basecomponents.utils.Utils
import com.welrovik.filterloop.R
import com.welrovik.filterloop.SimpleSeekBarChangeListener
import com.welrovik.filterloop.app.FilterloopApp
import com.welrovik.filterloop.common.AdsManagerHolder
import com.welrovik.filterloop.common.AppConfigUtils
import com.welrovik.filterloop.common.CropUtils
import com.welrovik.filterloop.common.RemoteConfigManager
import com.welrovik.filterloop.databinding.ActivityEditBinding
import com.welrovik.filterloop.models.AdjustModel
import com.welrovik.filterloop.models.CustomHistoryData
import com.welrovik.filterloop.models.CustomTextureModel
import com.welrovik.filterloop.models.FilterAdjuster
import com.welrovik.filterloop.models.TextureModel
import com.welrovik.filterloop.models.TexturePackModel
import com.welrovik.filterloop.models.Trends
import com.welrovik.filterloop.ui.adapters.AdjustAdapter
import com.welrovik.filterloop.ui.adapters.FilterAdapter
import com.welrovik.filterloop.ui.adapters.PreviewFiltersAdapter
import com.welrovik.filterloop.ui.adapters.PreviewTexturesAdapter
import com.welrovik.filterloop.ui.adapters.TexturesAdapter
import com.welrovik.filterloop.ui.adapters.TrendsAdapter
import com.welrovik.filterloop.ui.adapters.delegates.DelegatedItem
import com.welrovik.filterloop.ui.view.curves.CurvesView
import com.welrovik.jbo.JniBitmapHolder
import com.welrovik.ultralabtools.models.FilterModel
import com.welrovik.ultralabtools.models.FiltersPackModel
import com.welrovik.ultralabtools.models.HistoryManager
import com.welrovik.ultralabtools.models.Price
import com.welrovik.ultralabtools.tasks.events.EventHandler
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter
import jp.co.cyberagent.android.gpuimage.Rotation
import kotlin.math.ceil
import kotlin.math.max

/**
 * Lets the user apply a filter, adjustment or texture to a photo and renders the result at full
 * resolution, either in one pass or tile by tile.
 * Views given this as their click or touch listener send their events to this activity's onClick
 * and onTouch handlers.
 */
class EditActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener {

    /**
     * Declared lateinit, so reading it before assignment throws
     * UninitializedPropertyAccessException; every listener below reads it only when its event
     * fires.
     */
    internal lateinit var binding: ActivityEditBinding

    /**
     * These two are internal, so other code in the module can read or replace them as well as this
     * class.
     * Kept per mode so tile rendering can copy each filter's erase mask, and for textures the
     * overlay bitmap, rotation and flips, onto a fresh per-tile instance.
     * Filter whose intensity the seek bar drives in FILTER mode.
     */
    internal var currentAppliedFilter: GPUImageFilter? = null
    /**
     * Typed as GPUImageTwoInputFilter, a filter that takes a second input image, so code holding
     * this field can reach the second-input API without a cast.
     * Null whenever no texture is applied, so every texture button in onClick is then a no-op.
     * Two-input texture blend driven by both the intensity and colorize bars.
     */
    internal var currentAppliedTexture: GPUImageTwoInputFilter? = null
    private var currentAppliedAdjust: GPUImageFilter? = null

    //Bitmap
    /**
     * The bitmap currently shown. It is kept so it can be recycled when the next image replaces
     * it.
     */
    private var image: Bitmap? = null
    private var photo: Bitmap? = null

    /**
     * Created only in initialize; binding.list is switched among these instances, so each adapter
     * keeps its own state across tab changes.
     */
    internal lateinit var texturesAdapter: TexturesAdapter
    // Adapter for texture preview
    private lateinit var previewTexturesAdapter: PreviewTexturesAdapter
    // Adapter for filter selection
    internal lateinit var filterAdapter: FilterAdapter
    // Adapter for filters preview
    private lateinit var previewFiltersAdapter: PreviewFiltersAdapter
    // Adapter for adjusts
    private lateinit var adjustAdapter: AdjustAdapter
    // Adapter for trends preview
    private lateinit var trendsAdapter: TrendsAdapter

    /**
     * Keeping the Disposable is what makes it possible to cancel the subscription with dispose().
     * The field stays null until one is stored.
     * Kept in a field so the progress dialog's cancel listener can dispose the running filter job.
     */
    private var applyFilterDisposable: Disposable? = null

    //Models
    internal var texture: TextureModel? = null

    //Decoder
    /**
     * Built from the full file at currentPath rather than from the downscaled preview, and
     * replaced on each reload.
     */
    private var decoder: BitmapRegionDecoder? = null

    //Path
    /**
     * This is lateinit, so reading it before it is first assigned throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var currentPath: String

    /**
     * A private val object meant as a synchronized monitor. Outside code cannot lock on it, and
     * the reference can never change.
     * Guards decoder: getDecoder reads it only while holding this lock.
     */
    private val decoderLock = Any()

    /**
     * The four modes that mode can hold.
     */
    enum class EditModes {
        NONE, FILTER, ADJUST, TEXTURE
    }

    /**
     * The filters and textures positions are compared with
     * binding.editTypesTab.selectedTabPosition, so a preview adapter is refreshed only while its
     * tab is showing.
     */
    val TAB_POSITION_FILTERS = 1
    val TAB_POSITION_TEXTURES = 2
    private val TAB_POSITION_ADJUSTS = 3

    private var TAB_POSITION_TRENDS = 0

    /**
     * Adjust model now highlighted in adjustAdapter. The adjust click listener compares against
     * it, so a repeat tap on the same item does not rebuild the filter.
     */
    private var adjust: AdjustModel? = null

    private var adjustModels: List<AdjustModel>? = null

    /**
     * Packs shown in the filters preview. While this is null or empty, the next delivery replaces
     * it. After that, deliveries are merged into these same objects.
     */
    private var allFiltersPacks: List<FiltersPackModel>? = null

    private var allTexturesPacks: List<TexturePackModel>? = null

    /**
     * Counts repeat taps made while already in ADJUST mode, each followed by
     * tryToShowFullScreenAd.
     * Used modulo getAdClickAction(): with an action value of 3, counts 0, 3, 6 and so on pass the
     * ad filter.
     */
    var clickCount: Int = 0

    var filter: FilterModel? = null

    /**
     * Item selected in the trends list. Its isSelected flag is cleared before another item takes
     * its place.
     */
    private var special: DelegatedItem? = null

    /**
     * Each entry holds an image path, and onCreate resumes from last().imagePath when the history
     * is not empty.
     * revertChanges reloads the image from the imagePath of the entry that revert returns, and
     * shows getHistoryCount on the revert badge.
     * Each successful filter application adds its output path here, and historyCount feeds the
     * revert badge.
     */
    private val historyManager = HistoryManager.getInstance() as HistoryManager<CustomHistoryData>


    /**
     * Stays NONE until an item is chosen. The trends listener drops back to NONE whenever a
     * different trend is picked.
     * Stays NONE outside processing. Inside processing it chooses between the full and preview
     * adapters and sets the seek bar's starting value.
     * Picks which of the applied-filter fields getRegionWithFilter reads for each tile; NONE
     * matches no branch, so every tile's result stays null and nothing is drawn back.
     */
    var mode = EditModes.NONE


    /*
     * Drives an image-editing screen that previews GPUImage filters, texture blends and adjustments on
     * binding.filteredView. Three RxJava consumers receive the adjust list, the filter packs and the
     * texture packs. The first delivery of each fills its adapter, and later deliveries only copy
     * price and pack state into the model objects already shown, so selections survive a refresh. The
     * mode field is shared state: the click listeners set it, and the seek bar listener reads it to
     * decide which filter gets the progress. A paid selection shows the try button, and a free one
     * shows the apply button.
     */
    private val adjustConsumer = object : Consumer<List<AdjustModel>> {
        @Throws(Exception::class)
        override fun accept(adjustModels: List<AdjustModel>) {

            this@EditActivity.adjustModels = adjustModels
            // An empty adapter means this is the first delivery, so the models are added along
            // with a footer. Otherwise the list is treated as a price refresh.
            if (adjustAdapter.getAll().isEmpty()) {
                adjustAdapter.addAll(adjustModels)
                val view = getFooter(this@EditActivity)

                adjustAdapter.setFooter(view)
            } else {
                // Only price is copied, onto models that compare equal with ==. A model not
                // already in the adapter is not added, and the nested loops cost list size times
                // adapter size.
                for (model in adjustModels) {
                    for (allModel in adjustAdapter.getAll()) {
                        if (model == allModel) {
                            allModel.setPrice(model.getPrice())
                        }
                    }
                }
                // A selected model that has just become FREE swaps the try button for apply. This
                // branch never swaps back when a model turns PAID.
                if (mode == EditModes.ADJUST)
                    for (adjustModel in adjustAdapter.getAll()) {
                        if (adjustModel.isSelected() && adjustModel.getPrice() == Price.FREE) {
                            binding.filterTry.visibility = View.GONE
                            binding.filterApply.visibility = View.VISIBLE
                        }
                    }
            }

        }
    }

    private val filtersConsumer = object : Consumer<List<FiltersPackModel>> {
        @Throws(Exception::class)
        override fun accept(filters: List<FiltersPackModel>) {
            // The footer is built on every delivery but attached only in the replace branch below.
            val view = getFooter(this@EditActivity)

            // An empty cached list counts the same as null, so the delivery replaces it instead of
            // merging.
            if (this@EditActivity.allFiltersPacks != null && (this@EditActivity.allFiltersPacks?.isEmpty() != true)) {
                for (filterModel in filters) {
                    for (oldFilterModel in this@EditActivity.allFiltersPacks!!) {
                        // Packs match by productId, ignoring case. A pack with a null productId on
                        // either side never matches and keeps its old price and state.
                        if (filterModel.productId != null && oldFilterModel.productId != null && filterModel.productId.equals(oldFilterModel.productId, ignoreCase = true)) {
                            oldFilterModel.price = filterModel.price
                            oldFilterModel.packState = filterModel.packState
                            Log.d(TAG, ": " + oldFilterModel.price)
                            Log.d(TAG, ": " + oldFilterModel.packState)

                            // If both ids are non-null, per-filter prices are copied by
                            // case-insensitive name. If only the network pack has an id, the
                            // cached filter list is replaced by the network list. If the network
                            // id is null, the filters are left untouched.
                            if (filterModel.id != null && oldFilterModel.id != null) {
                                for (filter in filterModel.filters) {
                                    for (inner in oldFilterModel.filters) {
                                        val name = filter.name
                                        if (name.equals(inner.name, ignoreCase = true)) {
                                            inner.price = filter.price
                                        }
                                    }
                                }
                            } else {
                                if (filterModel.id != null) {
                                    oldFilterModel.filters = filterModel.filters
                                }
                            }
                        }
                    }
                }
                if (binding.editTypesTab.selectedTabPosition == this@EditActivity.TAB_POSITION_FILTERS) {
                    previewFiltersAdapter.notifyDataSetChanged()
                }
                // Same as for adjusts: a selected filter that is now FREE switches the screen to
                // the apply button.
                if (mode == EditModes.FILTER)
                    for (filterModel in filterAdapter.getAll()) {
                        if (filterModel.isSelected && filterModel.price == Price.FREE) {
                            binding.filterTry.visibility = View.GONE
                            binding.filterApply.visibility = View.VISIBLE
                        }
                    }
            } else {
                // On the first delivery the network list itself becomes the cache. That is why
                // later merges mutate the very objects the preview adapter holds.
                this@EditActivity.allFiltersPacks = filters
                previewFiltersAdapter.clear()
                previewFiltersAdapter.addAll(this@EditActivity.allFiltersPacks)
                previewFiltersAdapter.setFooter(view)
            }

        }
    }

    private val texturesConsumer = object : Consumer<List<TexturePackModel>> {
        @Throws(Exception::class)
        override fun accept(texturesPacksFromNetwork: List<TexturePackModel>) {
            val view = getFooter(this@EditActivity)

            // Texture packs follow the filter-pack rules. They match by productId ignoring case,
            // copy per-texture prices by name when both ids are present, and replace the texture
            // list when only the network id is present.
            if (this@EditActivity.allTexturesPacks != null && (this@EditActivity.allTexturesPacks?.isEmpty() != true)) {
                for (texturesFromNetwork in texturesPacksFromNetwork) {
                    for (texturesFromCache in this@EditActivity.allTexturesPacks!!) {
                        if (texturesFromNetwork.productId != null && texturesFromCache.productId != null && texturesFromNetwork.productId.equals(texturesFromCache.productId, ignoreCase = true)) {
                            texturesFromCache.price = texturesFromNetwork.price
                            texturesFromCache.packState = texturesFromNetwork.packState

                            if (texturesFromNetwork.id != null && texturesFromCache.id != null) {
                                for (textureFromNetwork in texturesFromNetwork.textures) {
                                    for (textureFromCache in texturesFromCache.textures) {
                                        val name = textureFromNetwork.name
                                        if (name.equals(textureFromCache.name, ignoreCase = true)) {
                                            textureFromCache.price = textureFromNetwork.price
                                        }
                                    }
                                }
                            } else {
                                if (texturesFromNetwork.id != null) {
                                    texturesFromCache.textures = texturesFromNetwork.textures
                                }
                            }
                        }
                    }
                }

                if (binding.editTypesTab.selectedTabPosition == this@EditActivity.TAB_POSITION_TEXTURES) {
                    previewTexturesAdapter.notifyDataSetChanged()
                }
                // A selected texture that has become FREE switches the screen from try to apply.
                if (mode == EditModes.TEXTURE) {
                    for (textureModel in texturesAdapter.getAll()) {
                        if (textureModel.isSelected && textureModel.price == Price.FREE) {
                            binding.filterTry.visibility = View.GONE
                            binding.filterApply.visibility = View.VISIBLE
                        }
                    }
                }
            } else {
                this@EditActivity.allTexturesPacks = texturesPacksFromNetwork
                previewTexturesAdapter.clear()
                previewTexturesAdapter.addAll(this@EditActivity.allTexturesPacks)
                previewTexturesAdapter.setFooter(view)
            }

        }
    }

    private val previewTexturesOnItemClickListener = PreviewTexturesOnItemClickListener(this)

    private val texturesOnItemClickListener = TexturesOnItemClickListener(this)


    /**
     * After getCustomTexture runs, the button shown depends only on the texture's price.
     */
    private val customModelOnItemClickListener = object : ItemClickListener<CustomTextureModel>() {

        override fun onItemClicked(customTexture: CustomTextureModel, position: Int, v: View) {
            binding.filterTry.visibility = View.GONE
            binding.filterApply.visibility = View.VISIBLE
            this@EditActivity.getCustomTexture(customTexture)
            if (customTexture.price == Price.PAID) {
                binding.filterTry.visibility = View.VISIBLE
                binding.filterApply.visibility = View.GONE
            } else {
                binding.filterTry.visibility = View.GONE
                binding.filterApply.visibility = View.VISIBLE
            }
            binding.filteredView.setEraseEnabled(true)
            binding.filteredView.setEraseEnabled(false)
        }
    }
    private val trendsOnItemClickListener = object : ItemClickListener<DelegatedItem>() {
        override fun onItemClicked(trend: DelegatedItem, position: Int, v: View) {

            // A paid item's click is logged only while no edit mode is active.
            if (mode == EditModes.NONE) {
                if (trend.getPrice() == Price.PAID) {
                    val logger = AppEventsLogger.newLogger(this@EditActivity)
                    val params = Bundle()
                    params.putString("product_id", trend.getName())
                    params.putString("from", "edit_screen_window")
                    logger.logEvent("event_click_on_paid_pack", params)
                }
            }

            special?.setSelected(false)

            // Picking a different trend undoes the previous one. The view gets a plain
            // GPUImageFilter, the colorize bar goes back to 360, the eraser and extra panels are
            // reset, and mode returns to NONE. Re-tapping the same trend skips all of this.
            if (trend != special) {
                binding.filteredView.setFilter(GPUImageFilter())
                binding.texturesControls?.textureColorizeProgress?.progress = 360
                resetEraser()
                binding.texturesControls?.root?.visibility = View.GONE
                binding.curvesHost?.root?.visibility = View.GONE
                showSeekBar()
                // A previously selected custom texture is reset so it does not keep its old
                // settings when chosen again.
                if (special?.javaClass == CustomTextureModel::class.java) {
                    (special as CustomTextureModel).reset()
                }
                mode = EditModes.NONE
            }

            special = trend
            special?.setSelected(true)
            // The exact runtime class is compared, so a subclass of either model is only marked
            // selected and not handled further.
            if (trend.javaClass == CustomTextureModel::class.java) {
                customModelOnItemClickListener.onItemClicked((trend as CustomTextureModel), position, v)
            } else if (trend.javaClass == AdjustModel::class.java) {
                adjustModeOnItemClickListener.onItemClicked(trend as AdjustModel, position, v)
            }
            trendsAdapter.notifyDataSetChanged()
            binding.filteredView.setEraseEnabled(true)
            binding.filteredView.setEraseEnabled(false)
        }


    }

    /**
     * Hides the texture-specific buttons for adjustments. It then builds and applies a new adjust
     * filter only when the tapped model differs from the current one.
     */
    private val adjustModeOnItemClickListener = object : ItemClickListener<AdjustModel>() {

        override fun onItemClicked(adjustModel: AdjustModel, position: Int, v: View) {
            smoothScroll(binding.list, v)
            binding.texturesControls?.root?.visibility = View.VISIBLE
            binding.texturesControls?.textureRotate?.visibility = View.GONE
            binding.texturesControls?.textureFlipHorizontal?.visibility = View.GONE
            binding.texturesControls?.textureFlipVertical?.visibility = View.GONE
            binding.texturesControls?.textureColorize?.visibility = View.GONE
            binding.texturesControls?.textureInvert?.visibility = View.GONE

            // The first tap from NONE enters ADJUST and calls startProcessing. Later taps only
            // count toward the full-screen ad.
            if (mode == EditModes.NONE) {
                mode = EditModes.ADJUST
                startProcessing()
            } else {
                clickCount++
                tryToShowFullScreenAd()
            }

            if (adjustModel != adjust) {

                resetEraser()
                adjust?.let {
                    it.setSelected(false)
                    adjustAdapter.notifyItemChanged(it)
                }

                adjust = adjustModel

                adjust?.let {
                    it.setSelected(true)
                    adjustAdapter.notifyItemChanged(it)
                }

                // A new FilterAdjuster is built for each model change. currentAppliedAdjust always
                // holds the filter that this adjuster owns.
                filterAdjuster = FilterAdjuster(adjustModel.adjustMode)
                currentAppliedAdjust = filterAdjuster?.filter
                binding.filteredView.setFilter(currentAppliedAdjust)
                // The new filter takes the slider's current position, so the preview matches the
                // slider straight away.
                filterAdjuster?.adjust(binding.seekBar.progress)
                binding.filteredView.requestRender()
                if (filterAdjuster?.canAdjust() == true) {
                    binding.seekBar.visibility = View.VISIBLE
                } else {
                    binding.seekBar.visibility = View.GONE
                }
                // Curves replace the seek bar. The tone curve is reset, the first channel tab is
                // selected, and the seek bar and texture controls are hidden.
                if (filterAdjuster?.isCurves() == true) {
                    (currentAppliedAdjust as GPUImageToneCurveFilter).reset()
                    binding.curvesHost?.rgbTab?.getTabAt(0)?.select()
                    binding.curvesHost?.root?.visibility = View.VISIBLE
                    binding.seekBar.visibility = View.GONE
                    binding.texturesControls?.root?.visibility = View.GONE
                    resetEraser()
                } else {
                    binding.curvesHost?.root?.visibility = View.GONE
                }
                if (adjustModel.getPrice() == Price.PAID) {
                    val logger = AppEventsLogger.newLogger(this@EditActivity)
                    val params = Bundle()
                    params.putString("product_id", adjustModel.getName())
                    params.putString("from", "edit_screen_window")
                    logger.logEvent("event_click_on_paid_pack", params)
                }
            }

            // This runs even when the same model is re-tapped, so the button always follows the
            // model's current price.
            if (adjustModel.getPrice() == Price.PAID) {
                binding.filterTry.visibility = View.VISIBLE
                binding.filterApply.visibility = View.GONE
            } else {
                binding.filterTry.visibility = View.GONE
                binding.filterApply.visibility = View.VISIBLE
            }

            // Texture controls stay hidden for adjustments that cannot be erased.
            if (currentAppliedAdjust != null) {
                if (!currentAppliedAdjust!!.canBeErased()) {
                    binding.texturesControls?.root?.visibility = View.GONE

                }
            }
            binding.filteredView.setEraseEnabled(true)
            binding.filteredView.setEraseEnabled(false)
        }
    }
    private val previewAdapterClickListener = PreviewAdapterClickListener(this)
    private val filterAdapterClickListener = FilterAdapterClickListener(this)

    /**
     * Wraps the selected adjust mode. For curves its adjuster is a CurvesAdjuster, which
     * valueListener writes into.
     */
    private var filterAdjuster: FilterAdjuster? = null


    private val intensityChangeListener = object : SimpleSeekBarChangeListener() {

        // Progress is scaled by 0.01, so 75 gives an intensity of 0.75. In ADJUST mode the raw
        // progress goes to filterAdjuster instead. In NONE mode nothing changes and no render is
        // requested.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            when (mode) {

                EditModes.FILTER -> {
                    if (currentAppliedFilter != null) {
                        currentAppliedFilter!!.intensity = progress * 0.01f
                    }
                    binding.filteredView.requestRender()
                }
                EditModes.TEXTURE -> {
                    if (currentAppliedTexture != null) {
                        currentAppliedTexture!!.intensity = progress * 0.01f
                    }
                    binding.filteredView.requestRender()
                }
                EditModes.ADJUST -> {
                    // Adjusters that cannot adjust ignore the bar, but a render is still
                    // requested.
                    if (filterAdjuster?.canAdjust() == true) {
                        filterAdjuster?.adjust(progress)
                    }

                    binding.filteredView.requestRender()
                }
                else -> {}
            }
        }
    }

    private val eraserChangeListener = object : SimpleSeekBarChangeListener() {

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Both bars share this listener and are told apart by view id. A progress of 40 gives
            // a size or hardness of 0.4, and any other id is ignored.
            when (seekBar.id) {

                R.id.eraser_size -> {
                    binding.filteredView.setEraserSize(progress * 0.01f)
                }

                R.id.eraser_hardness -> {
                    binding.filteredView.setEraserHardness(progress * 0.01f)
                }
            }
        }
    }

    private val colorizeProgress = object : SimpleSeekBarChangeListener() {

        // Progress goes to setHue unscaled. The trends listener resets this bar to 360 when
        // switching items.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (currentAppliedTexture != null) {
                currentAppliedTexture!!.setHue(progress)
                binding.filteredView.requestRender()
            }
        }
    }

    private val valueListener = object : CurvesView.ValueListener {
        // If the adjuster is not a CurvesAdjuster, the cast yields null and no points are set, but
        // a render is still requested. RGB goes through the composite setter, while each colour
        // channel is assigned directly.
        override fun onValuesChanged(points: Array<PointF>, mode: CurvesView.CurrentMode?) {
            val curvesAdjuster = filterAdjuster?.adjuster as? FilterAdjuster.CurvesAdjuster

            when (mode) {
                CurvesView.CurrentMode.RGB -> {
                    curvesAdjuster?.setRgbCompositeControlPoints(points)
                }

                CurvesView.CurrentMode.RED -> {
                    curvesAdjuster?.setRedControlPoints(points)
                }

                CurvesView.CurrentMode.GREEN -> {
                    curvesAdjuster?.setGreenControlPoints(points)
                }

                CurvesView.CurrentMode.BLUE -> {
                    curvesAdjuster?.setBlueControlPoints(points)
                }
                else -> { }
            }
            binding.filteredView.requestRender()
        }
    }


    /*
     * Opens the image whose path arrives in the launching intent under "bundle.image.path" and shows
     * it in the original-image view. It records that path as the first history entry, or resumes from
     * the latest entry, then calls reloadImage and loadFilters. Without the path, a dialog appears,
     * and both OK and cancel leave through onBackPressed. onResume shows or hides the remove-ads
     * control and may show one interstitial, and onPause reports the GPU max texture size to Answers.
     * The base-class hooks return views from the binding.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The binding is assigned before super.onCreate so that getRootView, getBannerView and
        // getRemoveAdsView, which all read it, work if the base class calls them during its own
        // onCreate.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_edit)
        super.onCreate(savedInstanceState)

        initialize()

        if (intent != null
                && intent.extras != null
                && intent.extras!!.containsKey("bundle.image.path")) {
            currentPath = intent.extras?.getString("bundle.image.path")!!

            // A fresh history starts with the opened image; otherwise resume from the latest state
            if (historyManager.historyCount == -1) {
                historyManager.addToHistory(CustomHistoryData(currentPath))
            } else {
                currentPath = historyManager.last().imagePath
            }

            // fitCenter scales the whole image to fit inside the view, and dontTransform skips any
            // other transformation on the load.
            Glide.with(this)
                    .load(currentPath)
                    .apply(RequestOptions().dontTransform().fitCenter())
                    .into(binding.originalImage)

            // Uses currentPath, which may already be the resumed history path rather than the
            // intent's path.
            reloadImage(currentPath)
            loadFilters()
        } else {
            MaterialDialog.Builder(this)
                    .theme(Theme.LIGHT)
                    .canceledOnTouchOutside(false)
                    .cancelable(true)
                    .cancelListener({ onBackPressed() })
                    .content("Oops, image handling failed")
                    .positiveText("OK")
                    .onPositive({ _, _ -> onBackPressed() })
                    .show()
        }
    }

    override fun onResume() {
        super.onResume()

        // When ads can't be shown, the remove-ads control is hidden. Otherwise it is shown, and an
        // interstitial may appear.
        compositeDisposable.add(cantShowAds().subscribe { cantShow ->
            if (cantShow) {
                binding.removeAds.visibility = View.GONE
            } else {
                binding.removeAds.visibility = View.VISIBLE
                // The flag is set before showing, so later resumes of this activity skip the
                // interstitial even if canShowFullscreen is still true.
                if (!isFullscreenShowed && canShowFullscreen()) {
                    isFullscreenShowed = true
                    AdsManagerHolder.getInstance(this).showInterstitialAds(applicationContext)
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()

        val textureSize = binding.filteredView.gpuImage.renderer.maxTextureSize
        Log.d(TAG, "onCreate: Max texture size " + textureSize)
        // A size of 0 is not logged. A value such as 4096 is sent as the string "4096".
        if (textureSize != 0) {
            Answers.getInstance().logCustom(CustomEvent("Texture size")
                    .putCustomAttribute("Max texture size", textureSize.toString()))
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Runs after the base class's onDestroy.
        clearMemory()
    }

    override fun getRootView(): View {
        return binding.editRoot
    }

    override fun getBannerView(): AdView? {
        return binding.banner
    }

    override fun getRemoveAdsView(): View? {
        return binding.removeAds
    }

    override fun getActivityId(): Int = -1

    /**
     * Adapters are built before any listener is attached, and the list starts on the trends
     * adapter until a tab selection swaps it.
     */
    private fun initialize() {

        // CENTER_INSIDE scales the image down to fit, so the whole picture stays visible.
        binding.filteredView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE)

        previewFiltersAdapter = PreviewFiltersAdapter(R.layout.item_filter, this)
        filterAdapter = FilterAdapter(R.layout.item_filter, this)
        adjustAdapter = AdjustAdapter(R.layout.item_filter, this)

        previewTexturesAdapter = PreviewTexturesAdapter(R.layout.item_filter, this)
        texturesAdapter = TexturesAdapter(R.layout.item_filter, this)

        trendsAdapter = TrendsAdapter(this)


        binding.texturesControls?.textureColorize?.setColorFilter(Color.WHITE)
        binding.texturesControls?.textureErase?.setColorFilter(Color.WHITE)

        binding.list.adapter = trendsAdapter

        binding.revert.setOnClickListener(this)
        binding.originalImage.setOnClickListener(this)


        binding.texturesControls?.eraserSize?.setOnSeekBarChangeListener(eraserChangeListener)
        binding.texturesControls?.eraserHardness?.setOnSeekBarChangeListener(eraserChangeListener)

        binding.texturesControls?.textureErase?.setOnClickListener(this)
        binding.texturesControls?.textureColorizeProgress?.setOnSeekBarChangeListener(colorizeProgress)



        binding.texturesControls?.textureRotate?.setOnClickListener(this)
        binding.texturesControls?.textureFlipVertical?.setOnClickListener(this)
        binding.texturesControls?.textureFlipHorizontal?.setOnClickListener(this)
        binding.texturesControls?.textureInvert?.setOnClickListener(this)

        binding.texturesControls?.textureColorize?.setOnClickListener(this)

        binding.filterTry.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Only SUBS and FREE builds open the subscription screen; every other build
                // ignores the tap.
                when (AppConfigUtils.currentBuild){
                    AppConfigUtils.Builds.SUBS,
                    AppConfigUtils.Builds.FREE -> {

                        // Number of the promo video shown on the subscription screen
                        var position = 0
                        val bundle = Bundle()
                        // The video number and the "from" label depend on the open tab. For
                        // example, the filters tab gives 4 and the filter's pack name, or "filter"
                        // when nothing is selected. The adjusts tab leaves the number at 0.
                        when (binding.editTypesTab.selectedTabPosition) {

                            TAB_POSITION_FILTERS -> {
                                position = 4
                                bundle.putString("from", filter?.packName ?: "filter")
                            }
                            TAB_POSITION_TEXTURES -> {
                                position = 6
                                bundle.putString("from", texture?.packName ?: "texture")
                            }
                            TAB_POSITION_ADJUSTS -> {
                                bundle.putString("from", adjust?.getName() ?: "adjust")
                            }
                            TAB_POSITION_TRENDS -> {
                                // Classes are matched exactly, so subclasses fall through.
                                // Beautify gives 1, Curves gives 2, CustomTextureModel gives 3,
                                // and anything else stays 0.
                                val item = trendsAdapter.getCurrentItem()
                                if (item != null) {
                                    when {
                                        item::class.java == CustomTextureModel::class.java -> position = 3
                                        item::class.java == AdjustModel::class.java -> {
                                            val adjustModel = item as AdjustModel
                                            if (adjustModel.adjustMode == FilterAdjuster.AdjustMode.Beautify) position = 1
                                            if (adjustModel.adjustMode == FilterAdjuster.AdjustMode.Curves) position = 2
                                        }
                                    }
                                }
                                // special may be null, in which case the "from" extra sent below
                                // is null as well.
                                bundle.putString("from", special?.getName())
                            }
                        }
                        // The result comes back under REQUEST_CODE_SUBSCRIBE, which is how the
                        // returning result is recognised.
                        startActivityForResult(Intent(this@EditActivity, SubscriptionActivity::class.java)
                                .putExtra("bundle.banner.video.number", position)
                                .putExtra("bundle.open.subs.from", bundle.getString("from")),
                                REQUEST_CODE_SUBSCRIBE)
                        // The same bundle, holding only the "from" key, is logged as the event's
                        // parameters.
                        AppEventsLogger.newLogger(this@EditActivity).logEvent("open_subscription", bundle)
                    }
                    else -> {}
                }
            }
        })

        // Selecting a tab only swaps the list's adapter; the unselect and reselect callbacks do
        // nothing, so tapping the current tab again changes nothing.
        binding.editTypesTab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    TAB_POSITION_FILTERS -> binding.list.adapter = previewFiltersAdapter
                    TAB_POSITION_TEXTURES -> binding.list.adapter = previewTexturesAdapter
                    TAB_POSITION_ADJUSTS -> binding.list.adapter = adjustAdapter
                    TAB_POSITION_TRENDS -> binding.list.adapter = trendsAdapter
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        // Tab index maps to curve channel: 0 is RGB, 1 is RED, 2 is GREEN and 3 is BLUE.
        binding.curvesHost?.rgbTab?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> binding.curvesHost?.curvesView?.currentMode = CurvesView.CurrentMode.RGB
                    1 -> binding.curvesHost?.curvesView?.currentMode = CurvesView.CurrentMode.RED
                    2 -> binding.curvesHost?.curvesView?.currentMode = CurvesView.CurrentMode.GREEN
                    3 -> binding.curvesHost?.curvesView?.currentMode = CurvesView.CurrentMode.BLUE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}

        })

        binding.texturesControls?.eraserHardness?.setOnSeekBarChangeListener(eraserChangeListener)

        binding.texturesControls?.eraserSettings?.setOnClickListener(this)

        binding.texturesControls?.textureErase?.setOnClickListener(this)

        binding.texturesControls?.textureColorizeProgressHost?.setOnClickListener(this)

        // Edits made on the curves view reach valueListener, which re-renders the image.
        binding.curvesHost?.curvesView?.setValueListener(valueListener)

        binding.filterApply.setOnClickListener(this)
        binding.filterCancel.setOnClickListener(this)

        binding.seekBar.setOnSeekBarChangeListener(intensityChangeListener)

        // Touches on both the image and its parent go to this activity's onTouch.
        binding.filtersViewParent.setOnTouchListener(this)
        binding.filteredView.setOnTouchListener(this)

        binding.navigationClose.setOnClickListener(this)
        binding.navigationBack.setOnClickListener(this)

        filterAdapter.setOnItemClickListener(filterAdapterClickListener)
        adjustAdapter.setOnItemClickListener(adjustModeOnItemClickListener)
        previewTexturesAdapter.setOnItemClickListener(previewTexturesOnItemClickListener)
        previewFiltersAdapter.setOnItemClickListener(previewAdapterClickListener)
        texturesAdapter.setOnItemClickListener(texturesOnItemClickListener)
        trendsAdapter.setOnItemClickListener(trendsOnItemClickListener)

        // The revert button is shown with the count only when history holds entries; otherwise its
        // visibility is left as the layout sets it.
        if (historyManager.historyCount > 0) {
            binding.revertCount.text = historyManager.historyCount.toString()
            binding.revert.visibility = View.VISIBLE
        }

        binding.removeAds.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                removeAds()
            }
        })
    }


    /*
     * Loads the editor's content (filter packs, texture packs, adjust tools and trends) and sets each
     * item's price from the build flavour and the user's purchase or subscription state. loadFilters
     * shows flipper page 1 while it works. It then builds one Single per content kind in a when over
     * the current build, and each result goes to its consumer on the main thread. The four streams are
     * merged, so page 0 comes back only after all of them succeed. The binding and consumer fields
     * must be set before loadFilters runs, because they are read while the chains are being built.
     */
    // ----------------------------------------------------------------------------------------------------
    // Initialisation
    // ----------------------------------------------------------------------------------------------------

    private fun loadFilters() {
        // Page 1 stays shown until the merged completion at the end switches back to page 0.
        binding.flipper.setDisplayedChild(1)

        val serviceObservable = getServiceObservable()

        // These are declared without values. Every branch of the when below assigns all four, so the
        // build flavour alone picks the pricing rules.
        val fetchFlow: Single<List<FiltersPackModel>>
        val filtersPackFetch: Single<List<TexturePackModel>>
        var adjustsFetch: Single<List<AdjustModel>>
        var trendsFetch: Single<List<DelegatedItem>>

        when (AppConfigUtils.currentBuild) {
            // Free build: a paid pack becomes free only when pro content is unlocked or its id is among
            // the purchased SKUs. Example: unlocked false, purchases [a], and packs A(PAID, id a),
            // B(PAID, id b), C(FREE). A and its filters become FREE, B stays PAID and C is untouched.
            // The whole list is returned, not only the packs that changed.
            AppConfigUtils.Builds.FREE -> {
                // Filters
                fetchFlow = Single.zip(
                        FilterloopApp.billingManager.isProContentUnlocked(),
                        FilterloopApp.billingManager.allPurchases()
                                .map { purchases -> purchases.purchasesList.map { it.sku } }
                                .onErrorReturnItem(ArrayList()),
                        serviceObservable.flatMap { it.filtersPacks },
                        Function3<Boolean, List<String>, List<FiltersPackModel>, List<FiltersPackModel>> { isUnlocked, purchased, packs ->
                            packs
                                    .filter { it.price === Price.PAID && (isUnlocked || purchased.contains(it.productId)) }
                                    .forEach { pack ->
                                        pack.price = Price.FREE
                                        pack.filters?.forEach { it.price = Price.FREE }
                                    }
                            // The same pack objects are returned after being changed in place; no copy is made.
                            packs
                        }
                )
                // Texture
                filtersPackFetch = Single.zip(
                        FilterloopApp.billingManager.isProContentUnlocked(),
                        FilterloopApp.billingManager.allPurchases()
                                .map { purchases -> purchases.purchasesList.map { it.sku } }
                                .onErrorReturnItem(ArrayList()),
                        serviceObservable.flatMap { it.texturePacks },
                        Function3<Boolean, List<String>, List<TexturePackModel>, List<TexturePackModel>> { isUnlocked, purchased, packs ->
                            packs
                                    .filter { it.price === Price.PAID && (isUnlocked || purchased.contains(it.productId)) }
                                    .forEach { pack ->
                                        pack.price = Price.FREE
                                        pack.textures?.forEach { it.price = Price.FREE }
                                    }
                            packs
                        }
                )
                // Adjust
                adjustsFetch = Single.zip(
                        Single.fromCallable { AdjustModel.populate() },
                        FilterloopApp.billingManager.isProContentUnlocked(),
                        object : BiFunction<List<AdjustModel>, Boolean, List<AdjustModel>> {
                            override fun apply(adjustModels: List<AdjustModel>, isSubscribed: Boolean): List<AdjustModel> {
                                Log.d(TAG, "-----------------------")
                                Log.d(TAG, "Pro Unlocked for adjusts= $isSubscribed")
                                Log.d(TAG, "-----------------------")
                                // Only items that were PAID are touched. A subscription turns them FREE, otherwise
                                // they are written back as PAID, so items that were already free stay free.
                                adjustModels
                                        .filter { it.getPrice() === Price.PAID }
                                        .forEach { it.setPrice(if (isSubscribed) Price.FREE else Price.PAID) }

                                return adjustModels
                            }
                        })
                // Trends
                trendsFetch = Single.zip(
                        Single.just(Trends.trends),
                        FilterloopApp.billingManager.isProContentUnlocked(),
                        object : BiFunction<List<DelegatedItem>, Boolean, List<DelegatedItem>> {
                            override fun apply(trend: List<DelegatedItem>, isSubscribed: Boolean): List<DelegatedItem> {
                                Log.d(TAG, "-----------------------")
                                Log.d(TAG, "Pro Unlocked for trends= $isSubscribed")
                                Log.d(TAG, "-----------------------")
                                // Unlike adjusts, every trend item is overwritten, including ones that were free
                                // before, so a trend's price depends only on isSubscribed.
                                trend.forEach { it.setPrice(if (isSubscribed) Price.FREE else Price.PAID) }

                                return trend
                            }
                        })
            }

            // Pro build: everything is free. The remote config and purchase results are zipped in but
            // ignored, so the pack lists are emitted only after both produce a value. A purchases error
            // becomes an empty list, but a remote config error fails the chain.
            AppConfigUtils.Builds.PRO -> {
                // Filters
                fetchFlow = Single.zip(
                        serviceObservable.flatMap { it.filtersPacks },
                        RemoteConfigManager.remoteConfig,
                        FilterloopApp.billingManager.allPurchases()
                                .map { purchases -> purchases.purchasesList.map { it.sku } }
                                .onErrorReturnItem(ArrayList()),
                        Function3<List<FiltersPackModel>, Any, List<String>, List<FiltersPackModel>> { packs, _, _ ->
                            packs.forEach { pack ->
                                pack.price = Price.FREE
                                pack.filters?.forEach { it.price = Price.FREE }
                            }
                            packs
                        }
                )

                // Texture
                filtersPackFetch = Single.zip(
                        serviceObservable.flatMap { it.texturePacks },
                        RemoteConfigManager.remoteConfig,
                        FilterloopApp.billingManager.allPurchases()
                                .map { purchases -> purchases.purchasesList.map { it.sku } }
                                .onErrorReturnItem(ArrayList()),
                        Function3<List<TexturePackModel>, Any, List<String>, List<TexturePackModel>> { packs, _, _ ->
                            packs.forEach { pack ->
                                pack.price = Price.FREE
                                pack.textures?.forEach { it.price = Price.FREE }
                            }
                            packs
                        }
                )
                // Adjust
                adjustsFetch = Observable.fromIterable(AdjustModel.populate())
                        .map { it.apply { setPrice(Price.FREE) } }
                        .toList()

                // Trends
                trendsFetch = Observable.fromIterable(Trends.trends)
                        .map { it.apply { setPrice(Price.FREE) } }
                        .toList()
            }

            // Subscription build: pack and item prices follow isProContentUnlocked alone, and purchased
            // SKUs are not consulted. Only PAID packs are handled, and inside them every filter is set
            // to FREE when subscribed or PAID otherwise, whatever its earlier price.
            AppConfigUtils.Builds.SUBS -> {
                // Filters
                fetchFlow = Single.zip(
                        serviceObservable.flatMap { it.filtersPacks },
                        FilterloopApp.billingManager.isProContentUnlocked(),
                        object : BiFunction<List<FiltersPackModel>, Boolean, List<FiltersPackModel>> {
                            override fun apply(filtersPackModels: List<FiltersPackModel>, isSubscribed: Boolean): List<FiltersPackModel> {
                                Log.d(TAG, "-----------------------")
                                Log.d(TAG, "Pro Unlocked for filters = $isSubscribed")
                                Log.d(TAG, "-----------------------")
                                filtersPackModels
                                        .filter { it.price === Price.PAID }
                                        .forEach { filtersPackModel ->
                                            filtersPackModel.price = if (isSubscribed) Price.FREE else Price.PAID
                                            // Skip packs that have no id and no filters
                                            if (filtersPackModel.id == null && !filtersPackModel.hasFilters()) {
                                                // return@forEach ends only this pack's lambda call and moves on to the
                                                // next pack. Its own price was already set above, so only the per-filter
                                                // update is skipped.
                                                return@forEach
                                            }
                                            filtersPackModel.filters
                                                    ?.forEach { it.price = if (isSubscribed) Price.FREE else Price.PAID }
                                        }

                                return filtersPackModels
                            }
                        })
                // Texture
                filtersPackFetch = Single.zip(
                        serviceObservable.flatMap { it.texturePacks },
                        FilterloopApp.billingManager.isProContentUnlocked(),
                        object : BiFunction<List<TexturePackModel>, Boolean, List<TexturePackModel>> {
                            override fun apply(texturePackModels: List<TexturePackModel>, isSubscribed: Boolean): List<TexturePackModel> {
                                Log.d(TAG, "-----------------------")
                                Log.d(TAG, "Pro Unlocked for textures = $isSubscribed")
                                Log.d(TAG, "-----------------------")
                                texturePackModels
                                        .filter { it.price === Price.PAID }
                                        .forEach { texturePackModel ->
                                            texturePackModel.price = if (isSubscribed) Price.FREE else Price.PAID
                                            // Skip packs that have no id and no textures
                                            if (texturePackModel.id == null && !texturePackModel.hasTextures()) {
                                                // This is the same early exit as for filter packs: the pack price is
                                                // already set and only its textures are left as they were.
                                                return@forEach
                                            }
                                            texturePackModel.textures
                                                    ?.forEach { it.price = if (isSubscribed) Price.FREE else Price.PAID }

                                        }

                                return texturePackModels
                            }
                        })
                // Adjust
                adjustsFetch = Single.zip(
                        Single.fromCallable { AdjustModel.populate() },
                        FilterloopApp.billingManager.isProContentUnlocked(),
                        object : BiFunction<List<AdjustModel>, Boolean, List<AdjustModel>> {
                            override fun apply(adjustModels: List<AdjustModel>, isSubscribed: Boolean): List<AdjustModel> {
                                Log.d(TAG, "-----------------------")
                                Log.d(TAG, "Pro Unlocked for adjusts= $isSubscribed")
                                Log.d(TAG, "-----------------------")
                                adjustModels
                                        .filter { it.getPrice() === Price.PAID }
                                        .forEach { it.setPrice(if (isSubscribed) Price.FREE else Price.PAID) }

                                return adjustModels
                            }
                        })
                // Trends
                trendsFetch = Single.zip(
                        Single.just(Trends.trends),
                        FilterloopApp.billingManager.isProContentUnlocked(),
                        object : BiFunction<List<DelegatedItem>, Boolean, List<DelegatedItem>> {
                            override fun apply(trend: List<DelegatedItem>, isSubscribed: Boolean): List<DelegatedItem> {
                                Log.d(TAG, "-----------------------")
                                Log.d(TAG, "Pro Unlocked for trends= $isSubscribed")
                                Log.d(TAG, "-----------------------")
                                trend.forEach { it.setPrice(if (isSubscribed) Price.FREE else Price.PAID) }
                                return trend
                            }
                        })
            }
        }

        // observeOn moves delivery to the main thread before the consumer touches the UI.
        // flatMapCompletable then drops the list, so the four kinds can be merged as Completables.
        val filtersCompletable = fetchFlow.observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(filtersConsumer)
                .flatMapCompletable { Completable.complete() }
        val texturesCompletable = filtersPackFetch.observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(texturesConsumer)
                .flatMapCompletable { Completable.complete() }
        val adjustsCompletable = adjustsFetch.observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(adjustConsumer)
                .flatMapCompletable { Completable.complete() }
        val trendsCompletable = trendsFetch.observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(object : Consumer<List<DelegatedItem>> {
                    override fun accept(list: List<DelegatedItem>) {
                        // The first load fills the adapter. Later loads keep the existing items and copy only
                        // the price from each new item that equals one already shown, comparing every pair
                        // with equals.
                        if (trendsAdapter.all.isEmpty()) {
                            trendsAdapter.addAll(list)
                        } else {
                            list.forEach { i ->
                                trendsAdapter.all.forEach { i2 ->
                                    if (i == i2) {
                                        i2.setPrice(i.getPrice())
                                    }
                                }
                            }
                            trendsAdapter.notifyDataSetChanged()

                            // When the trends are free, show apply instead of try
                            if (trendsAdapter.all[0].getPrice() === Price.FREE) {
                                binding.filterTry.visibility = View.GONE
                                binding.filterApply.visibility = View.VISIBLE
                            }
                        }
                    }
                })
                .flatMapCompletable { Completable.complete() }
        // mergeArray subscribes to all four at once and completes only when every one completes. The
        // first error disposes the rest and reaches the error consumer, which only logs to Crashlytics
        // and Logcat, so page 1 stays displayed.
        Completable.mergeArray(filtersCompletable,
                texturesCompletable,
                adjustsCompletable,
                trendsCompletable)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action {
                    override fun run() {
                        binding.flipper.setDisplayedChild(0)
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(e: Throwable) {
                        Crashlytics.log("EditActivity:mergeArray")
                        Crashlytics.logException(e)
                        Log.d(TAG, "loadFilters: failed", e)
                    }
                })
    }


    /*
     * Shows a photo in a GPU filter view and lets the user transform an applied texture, toggle eraser
     * and colorize panels, and compare against the original. reloadImage decodes a downscaled copy off
     * the main thread, corrects it by EXIF orientation, then on the main thread installs it with a
     * plain filter, swaps out the previous bitmap and region decoder, and records currentPath. That
     * path is later used for sharing and by the filter adapter. The mode field gates the
     * press-to-compare touch handling. currentAppliedTexture is the only target of the texture
     * buttons, which do nothing while it is null.
     */

    private fun reloadImage(path: String) {
        currentPath = path
        // The requested size is 70% of the screen width, for example 756 pixels on a
        // 1080-pixel-wide screen.
        compositeDisposable.add(Utils.getImage(this, path, (resources.displayMetrics.widthPixels * 0.7f).toInt())
                .map {
                    // Rotate the bitmap according to its EXIF orientation
                    val m = Matrix()
                    // An unreadable EXIF block is only logged, so the image then keeps an identity
                    // matrix and is shown unrotated.
                    try {
                        val ei = ExifInterface(path)
                        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    // A 90 or 270 degree rotation swaps the dimensions, so a 4000x3000 source
                    // comes out as 3000x4000.
                    Bitmap.createBitmap(it, 0, 0, it.width, it.height, m, false)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { progressDialog.show() }
                .subscribe({
                    progressDialog.dismiss()

                    // Resetting to a plain filter makes a newly loaded photo start without the
                    // previous photo's effect.
                    binding.filteredView.filter =  GPUImageFilter()
                    binding.filteredView.setImage(it, true)
                    filterAdapter.setPhotoPath(currentPath)

                    // The old bitmap is recycled only after the view has been given the new one.
                    if (image != null) {
                        image?.apply {
                            recycle()
                        }
                        image = null
                        forceCallGc()
                    }
                    image = it

                    // The previous decoder is released before it is replaced, so only one stays
                    // open at a time.
                    decoder?.recycle()
                    decoder = BitmapRegionDecoder.newInstance(path, false)
                },
                        {
                            it.printStackTrace()
                            progressDialog.dismiss()
                            showMessage("Oops, something went wrong")
                        }))
    }

    /**
     * Builds a "get more" tile from the filter item layout with an add icon and 4dp padding.
     * Tapping it opens the store.
     */
    private fun getFooter(context: Context): View {
        val v = LayoutInflater.from(context).inflate(R.layout.item_filter, null)
        val imageView = v.findViewById<ImageView>(R.id.image)
        imageView.setBackgroundResource(R.drawable.more_back)
        imageView.setImageResource(R.drawable.icon_add)
        val padding = Utils.dpToPx(4, context)
        imageView.setPadding(padding, padding, padding, padding)
        (v.findViewById(R.id.title) as TextView).setText(R.string.get_more)
        v.setOnClickListener { openStore() }
        return v
    }

    // While no edit mode is active, pressing the preview shows the original image
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Outside NONE mode every touch returns false and the original-image overlay is left
        // alone.
        if (mode == EditModes.NONE) {
            val id = v.id
            if (id == R.id.filters_view_parent || id == R.id.filtered_view) {
                when (event.action) {
                    // Hover and move events are consumed so the gesture stays with this view while
                    // the original is shown.
                    MotionEvent.ACTION_HOVER_MOVE -> return true

                    MotionEvent.ACTION_DOWN -> {
                        binding.originalImage.visibility = View.VISIBLE
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        binding.originalImage.visibility = View.GONE
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> return true
                }
            }
            // Any other action on these views, such as ACTION_CANCEL, and any touch on another
            // view hide the original and return false.
            binding.originalImage.visibility = View.GONE
        }
        return false
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.navigation_back -> onBackPressed()
            R.id.navigation_close -> {
                startActivity(Intent(this, ShareActivity::class.java).putExtra("bundle.image.path", currentPath))
            }

            R.id.texture_flip_vertical -> {
                currentAppliedTexture?.run {
                    // Each press toggles the flag, so pressing twice restores the texture.
                    // requestRender redraws the view with the new setting.
                    setTextureFlipVertical(!isFlipVertical())
                    binding.filteredView.requestRender()
                }
            }

            R.id.texture_flip_horizontal -> {
                currentAppliedTexture?.run {
                    setTextureFlipHorizontal(!isFlipHorizontal())
                    binding.filteredView.requestRender()
                }
            }

            R.id.texture_rotate -> {
                currentAppliedTexture?.run {
                    // The rotation advances one step per press through its next value.
                    setTextureRotation(rotation.next)
                    binding.filteredView.requestRender()
                }
            }

            R.id.texture_invert -> {
                currentAppliedTexture?.run {
                    isInverted = !isInverted
                    binding.filteredView.requestRender()
                }
            }

            // Turning erase on closes the colorize slider. It also paints the colorize icon white
            // (-1) and leaves the erase icon untinted (0), which marks erase as the active tool.
            R.id.texture_erase -> {
                binding.filteredView.isEraseEnabled = true
                binding.texturesControls?.eraserSettings?.visibility = View.VISIBLE
                binding.texturesControls?.textureErase?.setColorFilter(0)
                binding.texturesControls?.textureColorize?.setColorFilter(Color.WHITE)
                binding.texturesControls?.textureColorizeProgressHost?.visibility = View.GONE
            }

            // Colorize toggles its own slider. Either way it switches erasing off and closes both
            // eraser panels, so the two tools are never active together.
            R.id.texture_colorize -> {
                if (binding.texturesControls?.textureColorizeProgressHost?.visibility == View.VISIBLE) {
                    binding.texturesControls?.textureColorize?.setColorFilter(Color.WHITE)
                    binding.texturesControls?.textureColorizeProgressHost?.visibility = View.GONE
                } else {
                    binding.texturesControls?.textureColorizeProgressHost?.visibility = View.VISIBLE
                    binding.texturesControls?.textureColorize?.setColorFilter(0)
                    binding.texturesControls?.textureColorize?.setImageResource(R.drawable.ic_texture_hue)
                }

                binding.texturesControls?.textureErase?.setColorFilter(Color.WHITE)
                binding.texturesControls?.eraserSettingsHost?.visibility = View.GONE
                binding.texturesControls?.eraserSettings?.visibility = View.GONE
                binding.filteredView.isEraseEnabled = false
            }

            R.id.revert -> revertChanges()
            R.id.filter_cancel -> cancelProcessing()
            R.id.filter_apply -> applyFilter()

            R.id.eraser_settings -> {
                // Only GONE opens the host. VISIBLE or INVISIBLE both collapse it to GONE.
                binding.texturesControls?.eraserSettingsHost?.visibility = if (binding.texturesControls?.eraserSettingsHost?.visibility == View.GONE) View.VISIBLE else View.GONE
            }

            else -> {
            }
        }
    }


    /*
     * Runs the edit screen's processing mode. startProcessing hides the tabs and navigation, shows the
     * seek bar and the processing buttons, then chooses a list adapter. cancelProcessing reverses
     * those steps, clears the selected items and any preview filter, sets mode back to NONE and
     * chooses the adapter again. revertChanges goes back one step in the history and reloads the image
     * from the stored path. The mode field and the four nullable selection fields are shared state
     * read by setAdapter and showSeekBar, so mode must be set before either of them runs.
     */
    /**
     * If revert returns null, the image stays as it is, but the badge is still refreshed. A count
     * of 0 or less hides the revert button, and 1 or more shows it.
     */
    private fun revertChanges() {
        val newData = historyManager.revert()

        if (newData != null) {
            currentPath = newData.imagePath
            reloadImage(currentPath)
        }

        val changes = historyManager.getHistoryCount()
        binding.revertCount.text = changes.toString()
        binding.revert.visibility = if (changes <= 0) View.GONE else View.VISIBLE
    }



    /**
     * Set mode before calling this, because showSeekBar and setAdapter both read it.
     */
    internal fun startProcessing() {
        binding.navigationView.visibility = View.INVISIBLE
        binding.editTypesTab.visibility = View.GONE
        binding.processingButtons.visibility = View.VISIBLE
        binding.texturesControls?.textureColorizeProgressHost?.visibility = View.GONE
        showSeekBar()
        setAdapter()
    }

    /**
     * Example: on the filters tab, mode FILTER gives filterAdapter and any other mode gives
     * previewFiltersAdapter. On the adjusts tab in ADJUST mode the adapter is not swapped; the
     * footer is removed from the current adapter, which is then refreshed. The trends tab ignores
     * mode. A tab position that matches none of these leaves the adapter unchanged.
     */
    private fun setAdapter() {

        val position = binding.editTypesTab.selectedTabPosition

        if (position == TAB_POSITION_FILTERS) {
            if (mode == EditModes.FILTER) {
                binding.list.adapter = filterAdapter
            } else {
                binding.list.adapter = previewFiltersAdapter
            }
        } else if (position == TAB_POSITION_TEXTURES) {
            if (mode == EditModes.TEXTURE) {
                binding.list.adapter = texturesAdapter
            } else {
                binding.list.adapter = previewTexturesAdapter
            }
        } else if (position == TAB_POSITION_ADJUSTS) {
            if (mode == EditModes.ADJUST) {
                adjustAdapter.removeFooter()
                adjustAdapter.notifyDataSetChanged()
            } else {
                // The footer is attached only when it is absent, so repeated calls never add it
                // twice.
                if (!adjustAdapter.hasFooter()) {
                    adjustAdapter.setFooter(getFooter(this))
                }
                binding.list.adapter = adjustAdapter
            }
        } else if (position == TAB_POSITION_TRENDS) {
            binding.list.adapter = trendsAdapter
        }
    }


    private fun showSeekBar() {
        // With NONE the progress keeps its last value, but the bar is still made visible.
        when (mode) {
            EditActivity.EditModes.FILTER -> binding.seekBar.progress = 100
            EditActivity.EditModes.ADJUST -> binding.seekBar.progress = 50
            EditActivity.EditModes.TEXTURE -> binding.seekBar.progress = 50
            else -> {}
        }

        binding.seekBar.visibility = View.VISIBLE
    }

    private fun cancelProcessing() {

        clickCount = 0

        binding.texturesControls?.textureColorize?.setColorFilter(Color.WHITE)
        binding.texturesControls?.textureErase?.setColorFilter(Color.WHITE)

        binding.filterTry.visibility = View.GONE
        binding.filterApply.visibility = View.VISIBLE

        // A plain GPUImageFilter removes any filter preview from the view.
        binding.filteredView.filter = GPUImageFilter()

        hideAndResetFiltersControls()
        clearCache()


        binding.editTypesTab.visibility = View.VISIBLE
        binding.navigationView.visibility = View.VISIBLE
        binding.seekBar.visibility = View.GONE
        binding.curvesHost?.root?.visibility = View.GONE

        binding.processingButtons.visibility = View.GONE

        binding.curvesHost?.curvesView?.reset()
        binding.texturesControls?.textureColorizeProgress?.progress = 360

        // Items are deselected before their references are cleared, so the adapters stop showing
        // them as selected.
        if (filter != null) {
            filter!!.isSelected = false
        }
        if (adjust != null) {
            adjust!!.setSelected(false)
        }
        if (texture != null) {
            texture!!.isSelected = false
        }
        if (special != null) {
            special!!.setSelected(false)
        }

        if (binding.editTypesTab.selectedTabPosition == TAB_POSITION_TRENDS) {

            // The exact class is compared, so a subclass of CustomTextureModel is not reset. The
            // reset only happens while the trends tab is selected.
            if (special?.javaClass == CustomTextureModel::class.java) {
                (special as CustomTextureModel).reset()
            }

            trendsAdapter.notifyDataSetChanged()
        }

        // This puts back the footer that setAdapter removes in ADJUST mode.
        if (!adjustAdapter.hasFooter()) {
            adjustAdapter.setFooter(getFooter(this))
        }

        filter = null
        adjust = null
        texture = null
        special = null


        // Mode must be NONE before setAdapter runs, so that the preview adapters are chosen.
        mode = EditModes.NONE

        setAdapter()
    }


    /*
     * Runs the photo-editing screen. It applies filters in the background, keeps a history of result
     * paths, handles results returned from the store and custom-texture screens, and drives the
     * texture and eraser controls. In applyFilter, applyRx runs on the io scheduler; back on the main
     * thread the new path becomes currentPath, the image is reloaded and the path is pushed onto
     * historyManager. A returned custom-texture path goes to onCustomTextureReceived, which fills
     * adapter slot 3 and puts its two-input filter on filteredView. currentPath, texture and
     * currentAppliedTexture are shared state that these flows overwrite.
     */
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
    internal fun tryToShowFullScreenAd() {
        // The interstitial is shown only when cantShowAds emits false and the click count is a
        // multiple of the ad action.
        compositeDisposable.add(
            cantShowAds()
                .filter { cantShowAds -> !cantShowAds && clickCount % adClickAction == 0 }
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

    internal fun openStoreForce(productId: String?) {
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

    internal fun smoothScroll(list: RecyclerView, v: View) = list.smoothScroll(v)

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
    internal fun resetEraser() {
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
                mode = EditModes.TEXTURE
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

    /**
     * A model without a path opens AlbumActivity for a result, passing 1024 as extra.max.size;
     * otherwise the model moves on to its next texture mode, the preview switches to that mode's
     * filter, and clickCount grows before the ad check.
     */
    private fun getCustomTexture(customTexture: CustomTextureModel) {
        if (customTexture.path == null) {
            startActivityForResult(
                Intent(this, AlbumActivity::class.java)
                    .putExtra("extra.max.size", 1024),
                REQUEST_CODE_CUSTOM_TEXTURE
            )
        } else {

            binding.texturesControls?.let {
                // The colorize slider goes back to 360 whenever the texture mode changes.
                it.textureColorizeProgress?.progress = 360
            }

            customTexture.texturesMode = customTexture.texturesMode!!.next
            // The new mode's filter takes over the previous texture's overlay bitmap; inside apply
            // the field still holds the old filter, because the assignment happens only after the
            // block returns.
            currentAppliedTexture = customTexture.texturesMode!!.filter.apply {
                setBitmap(currentAppliedTexture?.bitmap)
            }
            binding.filteredView.filter = currentAppliedTexture
            trendsAdapter.notifyDataSetChanged()
            clickCount++
            tryToShowFullScreenAd()
        }

    }

    /**
     * While the processing buttons are visible, back only cancels processing; otherwise the
     * working file is deleted and MainAlbumActivity is brought forward with CLEAR_TOP and a cancel
     * action.
     */
    override fun onBackPressed() {
        if (binding.processingButtons.visibility == View.VISIBLE) {
            cancelProcessing()
            return
        }

        // Any failure while deleting is caught, so the navigation below still runs.
        try {
            File(currentPath).delete()
        } catch (e: Exception) {

        }
        startActivity(
            Intent(this, MainAlbumActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setAction("action.processing.cancel")
        )
    }

    /**
     * The preview drawable is cleared on the calling thread, then the GPU image and photo bitmap
     * are released on an io thread.
     */
    private fun clearMemory() {
        binding.originalImage.setImageDrawable(null)
        Completable.fromAction { destroyImages() }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    private fun destroyImages() {
        binding.filteredView.gpuImage.deleteImage()
        photo?.recycle()
        photo = null
        System.gc()
    }

    /**
     * Renders the current filter at full size for the image at path and saves it via
     * saveToCacheRx. Filters that report canBeAppliedByPart are drawn tile by tile into a mutable
     * decoded bitmap; the rest go through a JniBitmapHolder scaled to the view's maximum texture
     * size and are rendered in one pass.
     */
    private fun applyRx(path: String): Single<String> {

        return if (binding.filteredView.filter.canBeAppliedByPart()) {
            Single.create { e: SingleEmitter<Bitmap> ->
                try {
                    // regions are drawn back onto this bitmap, so it has to be mutable
                    val options = BitmapFactory.Options()
                    options.inMutable = true
                    e.onSuccess(BitmapFactory.decodeFile(path, options))
                } catch (e1: Throwable) {
                    if (!e.isDisposed) e.onError(e1)
                }
            }
                .subscribeOn(Schedulers.io())
                .flatMap { applyToRegionRx(it, -1) }
                .flatMap { Utils.saveToCacheRx(it, true) }
        } else {
            Single.create(object : SingleOnSubscribe<JniBitmapHolder> {
                override fun subscribe(e: SingleEmitter<JniBitmapHolder>) {
                    try {
                        val bitmap = BitmapFactory.decodeFile(path)
                        // The decoded bitmap is recycled right after the holder is built, so from
                        // here on its pixels are reached only through the holder.
                        val holder = JniBitmapHolder(bitmap)
                        bitmap.recycle()
                        e.onSuccess(holder)
                    } catch (e1: Throwable) {
                        if (!e.isDisposed) e.onError(e1)
                    }
                }
            })
                .subscribeOn(Schedulers.newThread())
                .map {
                    // The holder itself is passed on; the return value of scaleIfLargeThen is not
                    // used.
                    it.scaleIfLargeThen(binding.filteredView.maxTextureSizeOrDefault)
                    it
                }
                .map {
                    val sourceBitmap = it.bitmapAndFree
                    val currentFilter = binding.filteredView.filter
                    // A new instance of the view's filter carries over its erase mask, so the
                    // preview's filter object is not the one run here.
                    val retVal = GPUImageNativeLibrary.applyFilter(this, sourceBitmap, currentFilter.newInstance().apply {
                        eraseBitmap = currentFilter.eraseBitmap
                    })
                    // applyFilter can hand back its input bitmap; the source is recycled only when
                    // a different bitmap came back, or the result itself would be destroyed.
                    if (retVal != sourceBitmap) {
                        sourceBitmap.recycle()
                        System.gc()
                    }
                    retVal
                }
                .flatMap {
                    Utils.saveToCacheRx(it, true)
                }
        }
    }

    /**
     * Draws the current filter into b itself, tile by tile, and emits b. A threads value of -1
     * sizes the pool from calcThreadCount; any other value fixes the pool size, which the
     * out-of-memory retry uses to run again on one thread.
     */
    private fun applyToRegionRx(b: Bitmap, threads: Int): Single<Bitmap> {
        var MAX_TEXTURE_SIZE = 1500f
        // Tiles per side: a 4000x3000 image gives ceil(4000 / 1500) = 3, so a 3x3 grid of
        // 1500-pixel tiles is generated.
        val factor = ceil((max(b.width, b.height) / MAX_TEXTURE_SIZE).toDouble()).toInt()
        val thread = calcThreadCount(MAX_TEXTURE_SIZE)
        val out: RectF = RectF(0f, 0f, b.width.toFloat(), b.height.toFloat())
        val ex: Executor = Executors.newFixedThreadPool(if (threads != -1) threads else thread)

        // Tiles render concurrently on the pool and can finish in any order; each result carries
        // its own rectangle, so the order does not matter.
        return generateSegments(MAX_TEXTURE_SIZE, factor, out)

            .flatMapIterable { it }

            .flatMap { part ->
                getRegionWithFilter(part, out)
                    .subscribeOn(Schedulers.from(ex))
                    .toObservable()
            }

            .map { pair ->
                val dstRect = Rect()
                pair.first.round(dstRect)
                // flatMap serializes emissions, so these draws onto b never overlap even though
                // tiles render in parallel; each tile is drawn into its rounded source rectangle.
                pair.second?.let { Canvas(b).drawBitmap(it, null, dstRect, null) }
                pair
            }

            .toList()
            .map {
                System.gc()
                b
            }
            .onErrorResumeNext(Function<Throwable, SingleSource<out Bitmap>> {

                it.printStackTrace()

                // The first out-of-memory failure retries the whole image once with a single
                // thread; a failure in that retry, or any other error, recycles b and passes the
                // error on.
                if (it is OutOfMemoryError && threads == -1) {
                    System.gc()
                    applyToRegionRx(b, 1);
                } else {

                    b?.recycle()
                    System.gc()

                    Single.error(it)
                }
            })
    }

    // estimates how many regions of max x max pixels fit into the free heap at once
    private fun calcThreadCount(max: Float): Int {
        // Worked number: a 1500x1500 ARGB_8888 bitmap is 9,000,000 bytes, times 4 and 1e-6 gives
        // 36 per region; the memory figure is scaled by the same 1e-6, divided by that, rounded
        // and kept at least 1.
        val size = max.toInt()
        val regionSize = Util.getBitmapByteSize(size, size, Bitmap.Config.ARGB_8888) * 4f * 1e-6f
        val runtime = Runtime.getRuntime()
        return Math.max(1, Math.round((runtime.maxMemory() - runtime.totalMemory() - runtime.freeMemory()) * 1e-6f / regionSize))
    }

    /**
     * Decodes part of the source through getDecoder, runs the mode's filter on that region and
     * emits the tile rectangle with the filtered bitmap, or null when the mode has no applied
     * filter.
     */
    private fun getRegionWithFilter(part: RectF, out: RectF): Single<Pair<RectF, Bitmap?>> {
        return Single.create { e: SingleEmitter<Pair<RectF, Bitmap?>> ->
            try {
                val rect = Rect()
                part.round(rect)

                val b = getDecoder()?.decodeRegion(rect, null)

                var retVal: Bitmap? = null

                when (mode) {
                    EditModes.FILTER -> {
                        val gpuFilter = filter?.getFilter(this)
                        // Seek bar progress is used as a percent, so 75 gives an intensity of
                        // 0.75.
                        gpuFilter?.setIntensity(binding.seekBar.progress * 0.01f)
                        // Each tile gets only the piece of the full-image erase mask that matches
                        // part within out, so the masks line up across tile edges.
                        gpuFilter?.eraseBitmap = CropUtils.croppToPart(currentAppliedFilter?.eraseBitmap, out, RectF(part), 0, false, false)
                        retVal = GPUImageNativeLibrary.applyFilter(this, b, gpuFilter)
                        gpuFilter?.recycle()
                    }
                    EditModes.ADJUST -> {
                        retVal = currentAppliedAdjust?.let { it ->
                            val regionFilter = binding.filteredView.filter.newInstance().apply {
                                eraseBitmap = CropUtils.croppToPart(it.eraseBitmap, out, RectF(part), 0, false, false)
                            }
                            val a = GPUImageNativeLibrary.applyFilter(this, b, regionFilter)
                            regionFilter.recycle()
                            a
                        }
                    }
                    EditModes.TEXTURE -> {
                        retVal = currentAppliedTexture?.let { it ->
                            val regionFilter = it.newInstance().apply {
                                // The overlay is cut to the same region with the applied texture's
                                // rotation and flips, so the tiles join into one continuous
                                // texture.
                                setBitmap(CropUtils.croppToPart(it.bitmap, out, RectF(part), it.rotation.asInt(), it.isFlipHorizontal, it.isFlipVertical))
                                eraseBitmap = CropUtils.croppToPart(it.eraseBitmap, out, RectF(part), 0, false, false)
                            }
                            val a = GPUImageNativeLibrary.applyFilter(this, b, regionFilter)
                            regionFilter.recycle()
                            a
                        }
                    }
                    else -> {}
                }

                // The decoded region is freed once filtered; if a null region gets this far, b!!
                // turns it into an error for this tile.
                b!!.recycle()
                System.gc()

                e.onSuccess(Pair(part, retVal))

            } catch (e1: Throwable) {
                e.onError(e1)
            }
        }
    }

    /**
     * Splits out into a count-by-count grid of max-sized squares, row by row, and emits all of
     * them as a single list.
     */
    private fun generateSegments(max: Float, count : Int, out: RectF) : Observable<List<RectF>> {
        return Observable.create(ObservableOnSubscribe<List<RectF>> {
            try {
                val container = ArrayList<RectF>(count * count)
                for (n in 0 until count * count) {
                    val x = out.width()
                    val y = out.height()

                    val position = IntArray(2)
                    // n walks the grid row-major: with count 3, n = 5 gives column 2 and row 1, so
                    // left 3000 and top 1500, with right and bottom clipped to the image size.
                    position[0] = n % count
                    position[1] = n / count

                    val resultRect = Rect()

                    resultRect.set(
                        (max * position[0]).toInt(),
                        (max * position[1]).toInt(),
                        Math.min(x.toInt(), (max * position[0] + max).toInt()),
                        Math.min(y.toInt(), (max * position[1] + max).toInt())
                    )

                    // tiles past the shorter side of the image are empty
                    if (!resultRect.isEmpty) container.add(RectF(resultRect))
                }
                // Nothing is emitted once the subscriber has disposed.
                if (!it.isDisposed) {
                    it.onNext(container)
                    it.onComplete()
                }
            } catch (e: Throwable) {
                if (!it.isDisposed) it.onError(e)

            }
        })
    }
}
