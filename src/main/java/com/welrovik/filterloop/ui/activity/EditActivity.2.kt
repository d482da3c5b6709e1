/*
 * Drives an image-editing screen that previews GPUImage filters, texture blends and adjustments on
 * binding.filteredView. Three RxJava consumers receive the adjust list, the filter packs and the
 * texture packs. The first delivery of each fills its adapter, and later deliveries only copy
 * price and pack state into the model objects already shown, so selections survive a refresh. The
 * mode field is shared state: the click listeners set it, and the seek bar listener reads it to
 * decide which filter gets the progress. A paid selection shows the try button, and a free one
 * shows the apply button.
 */
package com.welrovik.filterloop.ui.activity

import android.graphics.PointF
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.SeekBar
import com.facebook.appevents.AppEventsLogger
import com.welrovik.basecomponents.adapters.ItemClickListener
import com.welrovik.filterloop.R
import com.welrovik.filterloop.SimpleSeekBarChangeListener
import com.welrovik.filterloop.models.AdjustModel
import com.welrovik.filterloop.models.CustomHistoryData
import com.welrovik.filterloop.models.CustomTextureModel
import com.welrovik.filterloop.models.FilterAdjuster
import com.welrovik.filterloop.models.TexturePackModel
import com.welrovik.filterloop.ui.adapters.delegates.DelegatedItem
import com.welrovik.filterloop.ui.view.curves.CurvesView
import com.welrovik.ultralabtools.models.FilterModel
import com.welrovik.ultralabtools.models.FiltersPackModel
import com.welrovik.ultralabtools.models.HistoryManager
import com.welrovik.ultralabtools.models.Price
import io.reactivex.functions.Consumer
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter

class EditActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener {

    private val REQUEST_CODE_OPEN_STORE = 321
    private val REQUEST_CODE_SUBSCRIBE = 322
    private val REQUEST_CODE_CUSTOM_TEXTURE = 28
    /**
     * The filters and textures positions are compared with
     * binding.editTypesTab.selectedTabPosition, so a preview adapter is refreshed only while its
     * tab is showing.
     */
    val TAB_POSITION_FILTERS = 1
    val TAB_POSITION_TEXTURES = 2
    private val TAB_POSITION_ADJUSTS = 3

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
     */
    var clickCount: Int = 0

    var filter: FilterModel? = null

    /**
     * Item selected in the trends list. Its isSelected flag is cleared before another item takes
     * its place.
     */
    private var special: DelegatedItem? = null

    private val historyManager = HistoryManager.getInstance() as HistoryManager<CustomHistoryData>


    enum class EditModes {NONE, FILTER, ADJUST, TEXTURE}

    /**
     * Stays NONE until an item is chosen. The trends listener drops back to NONE whenever a
     * different trend is picked.
     */
    var mode = EditModes.NONE

    private val decoderLock = Any()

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
                            allModel.price = model.price
                        }
                    }
                }
                // A selected model that has just become FREE swaps the try button for apply. This
                // branch never swaps back when a model turns PAID.
                if (mode == EditModes.ADJUST)
                    for (adjustModel in adjustAdapter.getAll()) {
                        if (adjustModel.isSelected && adjustModel.price == Price.FREE) {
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
    private val customModelOnItemClickListener = object : ItemClickListener<CustomTextureModel> {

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
    private val trendsOnItemClickListener = object : ItemClickListener<DelegatedItem> {
        override fun onItemClicked(trend: DelegatedItem, position: Int, v: View) {

            // A paid item's click is logged only while no edit mode is active.
            if (mode == EditModes.NONE) {
                if (trend.price == Price.PAID) {
                    val logger = AppEventsLogger.newLogger(this@EditActivity)
                    val params = Bundle()
                    params.putString("product_id", trend.name)
                    params.putString("from", "edit_screen_window")
                    logger.logEvent("event_click_on_paid_pack", params)
                }
            }

            special?.isSelected = false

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
            special?.isSelected = true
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
    private val adjustModeOnItemClickListener = object : ItemClickListener<AdjustModel> {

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
                    it.isSelected = false
                    adjustAdapter.notifyItemChanged(it)
                }

                adjust = adjustModel

                adjust?.let {
                    it.isSelected = true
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
                if (adjustModel.price == Price.PAID) {
                    val logger = AppEventsLogger.newLogger(this@EditActivity)
                    val params = Bundle()
                    params.putString("product_id", adjustModel.name)
                    params.putString("from", "edit_screen_window")
                    logger.logEvent("event_click_on_paid_pack", params)
                }
            }

            // This runs even when the same model is re-tapped, so the button always follows the
            // model's current price.
            if (adjustModel.price == Price.PAID) {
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
     * Filter whose intensity the seek bar drives in FILTER mode.
     */
    var currentAppliedFilter: GPUImageFilter? = null

    /**
     * Two-input texture blend driven by both the intensity and colorize bars.
     */
    var currentAppliedTexture: GPUImageTwoInputFilter? = null

    private var currentAppliedAdjust: GPUImageFilter? = null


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
        override fun onValuesChanged(fs: Array<PointF>, mode: CurvesView.CurrentMode?) {
            val curvesAdjuster = filterAdjuster?.adjuster as? FilterAdjuster.CurvesAdjuster

            when (mode) {
                CurvesView.CurrentMode.RGB -> {
                    curvesAdjuster?.setRgbCompositeControlPoints(fs)
                }

                CurvesView.CurrentMode.RED -> {
                    curvesAdjuster?.redControlPoints = fs
                }

                CurvesView.CurrentMode.GREEN -> {
                    curvesAdjuster?.greenControlPoints = fs
                }

                CurvesView.CurrentMode.BLUE -> {
                    curvesAdjuster?.blueControlPoints = fs
                }
                else -> { }
            }
            binding.filteredView.requestRender()
        }
    }
}
