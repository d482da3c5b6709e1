/*
 * Runs the photo editing screen. A GPUImage view shows the image, and one shared list switches
 * between filter, texture, adjust and trend adapters according to the selected tab. Clicks on list
 * items update the shared filter, texture and adjust fields and re-render the image. While adjust
 * is non-null, the intensity seek bar has no effect. Preview selections finish by calling
 * performClick on the apply button, so they go through the same path as a user tap. initialize
 * must run after binding is assigned, because every listener reads binding when its event fires.
 */
package com.welrovik.filterloop.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.SeekBar
import com.facebook.appevents.AppEventsLogger
import com.welrovik.basecomponents.adapters.BaseAdapter
import com.welrovik.filterloop.R
import com.welrovik.filterloop.common.AppConfigUtils
import com.welrovik.filterloop.databinding.ActivityEditBinding
import com.welrovik.filterloop.models.AdjustModel
import com.welrovik.filterloop.models.CustomHistoryData
import com.welrovik.filterloop.models.CustomTextureModel
import com.welrovik.filterloop.models.FilterAdjuster
import com.welrovik.filterloop.models.TextureModel
import com.welrovik.filterloop.ui.adapters.AdjustAdapter
import com.welrovik.filterloop.ui.adapters.FilterAdapter
import com.welrovik.filterloop.ui.adapters.PreviewFiltersAdapter
import com.welrovik.filterloop.ui.adapters.PreviewTexturesAdapter
import com.welrovik.filterloop.ui.adapters.TexturesAdapter
import com.welrovik.filterloop.ui.adapters.TrendsAdapter
import com.welrovik.filterloop.ui.adapters.delegates.DelegatedItem
import com.welrovik.filterloop.ui.view.curves.CurvesView
import com.welrovik.ultralabtools.models.FilterModel
import com.welrovik.ultralabtools.models.HistoryManager
import jp.co.cyberagent.android.gpuimage.GPUImage

/**
 * Views given this as their click or touch listener send their events to this activity's onClick
 * and onTouch handlers.
 */
class EditActivity : BaseActivity(), View.OnTouchListener, View.OnClickListener {


    /**
     * Declared lateinit, so reading it before assignment throws
     * UninitializedPropertyAccessException; every listener below reads it only when its event
     * fires.
     */
    private lateinit var binding: ActivityEditBinding

    /**
     * Created only in initialize; binding.list is switched among these instances, so each adapter
     * keeps its own state across tab changes.
     */
    private lateinit var filterAdapter: FilterAdapter
    private lateinit var texturesAdapter: TexturesAdapter
    private lateinit var trendsAdapter: TrendsAdapter
    private lateinit var adjustAdapter: AdjustAdapter
    private lateinit var previewFiltersAdapter: PreviewFiltersAdapter
    private lateinit var previewTexturesAdapter: PreviewTexturesAdapter


    /**
     * The selected filter. Some listeners compare it by identity (===) and others by equality
     * (!=), so an equal but distinct model counts as a new selection in one case and not in the
     * other.
     */
    private var filter: FilterModel? = null
    private var texture: TextureModel? = null

    /**
     * While non-null, the intensity seek bar listener does nothing, so the bar drives filter
     * strength only when no adjust is selected.
     */
    private var adjust: AdjustModel? = null
    /**
     * Read here only as the analytics "from" value when the trends tab opens the subscription
     * screen.
     */
    private var special: DelegatedItem? = null


    // The application is not attached yet while the activity is constructed
    private val historyManager: HistoryManager<CustomHistoryData> by lazy { (application as App).historyManager }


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


        binding.texturesControls?.textureColorize?.setColorFilter(-0x1)
        binding.texturesControls?.textureErase?.setColorFilter(-0x1)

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
                                bundle.putString("from", adjust?.name ?: "adjust")
                            }
                            TAB_POSITION_TRENDS -> {
                                // Classes are matched exactly, so subclasses fall through.
                                // Beautify gives 1, Curves gives 2, CustomTextureModel gives 3,
                                // and anything else stays 0.
                                val item = trendsAdapter.currentItem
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
                                bundle.putString("from", special?.name)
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

    /**
     * Dispatches on the id of the bar that moved, and the first matching branch wins. Size and
     * curve strength add 15, so progress 0 gives 15 and progress 50 gives 65. Hardness passes the
     * progress unchanged.
     */
    private val eraserChangeListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            when (seekBar?.id) {
                binding.texturesControls?.eraserSize?.id -> {
                    // Makes the eraser preview visible while a value is being changed.
                    binding.texturesControls?.eraserViewPaddings?.visibility = View.VISIBLE
                    binding.texturesControls?.eraserView?.setBrushSize(progress + 15)
                }
                binding.curvesHost?.curvesView?.curvesSeekBar?.id -> {
                    binding.curvesHost?.curvesViewPaddings?.visibility = View.VISIBLE
                    binding.curvesHost?.curvesView?.setCurveStrength(progress + 15)
                }
                binding.texturesControls?.eraserHardness?.id -> {
                    binding.texturesControls?.eraserViewPaddings?.visibility = View.VISIBLE
                    binding.texturesControls?.eraserView?.setBrushHardness(progress)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {

        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }
    }

    /**
     * Reacts only to the colorize bar. It paints the host background with a colour derived from
     * the three picker colours.
     */
    private val colorizeProgress: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if (seekBar?.id == binding.texturesControls?.textureColorizeProgress?.id) {
                binding.texturesControls?.textureColorizeProgressHost?.visibility = View.VISIBLE



                // Progress is turned into a fraction before interpolation: 50 becomes 0.5. Each !!
                // throws if colorOf returns null.
                binding.texturesControls?.textureColorizeProgressHost?.setBackgroundColor(interpolateColor((progress / 100f),

                    colorOf(R.color.picker_top)!!,

                    colorOf(R.color.picker_center)!!,

                    colorOf(R.color.picker_bottom)!!

                ))

            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }

    }

    /**
     * Every change builds a fresh FilterAdjuster from adjust and applies it after clearing the
     * current filter. Only the first value is used, scaled by 1/100, so 75 becomes 0.75; an empty
     * call throws on index 0.
     */
    private val valueListener = object : CurvesView.ValueListener{
        override fun onPointsChanged(vararg float: Float) {
            binding.filteredView.deleteFilter()
            applyFilter(FilterAdjuster(adjust), binding.filteredView, float[0] / 100.0f)
        }
    }

    /**
     * All three callbacks act only while adjust is null. Starting a drag swaps the apply button
     * for a hand cursor, and stopping the drag records a FILTER history entry and swaps them back.
     */
    private val intensityChangeListener = object : SeekBar.OnSeekBarChangeListener {

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            if (adjust == null) {
                binding.filterApply.visibility = View.GONE
                binding.progressHandCursor.visibility = View.VISIBLE


            }
        }

        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if (adjust == null) {

                // Progress is scaled to a 0..1 intensity, so 80 becomes 0.8. If no filter is
                // selected, the safe call skips the assignment.
                filter?.adjuster?.intensity = progress/100f
                applyFilter(filter?.adjuster, binding.filteredView)
                binding.filteredView.requestRender()
            }
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {

            if (adjust == null) {
                makeHistory(FILTER, filter)
                binding.filterApply.visibility = View.VISIBLE
                binding.progressHandCursor.visibility = View.GONE
            }
        }

    }

    /**
     * Setting the progress in code calls the intensity listener with fromUser false whenever the
     * value changes. The reset happens before the identity check, so tapping the selected filter
     * again resets the slider but keeps the filter.
     */
    private val filterAdapterClickListener = object : BaseAdapter.OnItemClickListener<FilterModel>{
        override fun onItemClick(filterModel: FilterModel, v: View, position: Int) {
            binding.seekBar.progress = (DEFAULT_FILTER_VALUE * 100).toInt()
            if (filterModel === filter) {
                return
            }
            filter = filterModel
            applyFilter(filter?.adjuster, binding.filteredView)
        }
    }

    /**
     * Uses equality, so re-tapping an equal model does nothing. A new model is applied at the
     * default intensity and then confirmed through the apply button's click handler.
     */
    private val previewAdapterClickListener = object : BaseAdapter.OnItemClickListener<FilterModel>{
        override fun onItemClick(filterModel: FilterModel, v: View, position: Int) {
            if (filterModel != filter) {
                filter = filterModel
                binding.seekBar.progress = (DEFAULT_FILTER_VALUE * 100).toInt()
                applyFilter(filter?.adjuster, binding.filteredView)


                binding.filterApply.performClick()
            }
        }
    }

    /**
     * Selecting tab 1 triggers the rgbTab listener above, which switches the curves view to RED.
     * Deselecting neither re-renders nor removes the adjust already on the image.
     */
    private val adjustModeOnItemClickListener = object : BaseAdapter.OnItemClickListener<AdjustModel>{
        override fun onItemClick(adjustModel: AdjustModel, v: View, position: Int) {
            // Clicking the selected adjust again deselects it
            adjust = if (adjust != adjustModel) adjustModel else null

            if (adjust!=null){
                binding.curvesHost?.rgbTab?.getTabAt(1)?.select()
                applyFilter(adjust, binding.filteredView)
            }
        }
    }

    /**
     * Re-tapping the current texture only blends it again. A new texture is stored, blended and
     * confirmed through the apply button.
     */
    private val previewTexturesOnItemClickListener = object : BaseAdapter.OnItemClickListener<TextureModel>{
        override fun onItemClick(textureModel: TextureModel, v: View, position: Int) {
            if (textureModel == texture) {
                blend(texture!!)
                return
            }
            texture = textureModel
            blend(texture!!)

            binding.filterApply.performClick()
        }
    }

    /**
     * Keeps no selection: every tap blends the texture and confirms it, even a repeat of the same
     * texture.
     */
    private val texturesOnItemClickListener = object : BaseAdapter.OnItemClickListener<TextureModel>{
        override fun onItemClick(textureModel: TextureModel, v: View, position: Int) {
            blend(textureModel)
            binding.filterApply.performClick()

        }

    }

    /**
     * Dispatches on the exact runtime class of the item, so subclasses of these models match no
     * branch and are ignored.
     */
    private val trendsOnItemClickListener = object : BaseAdapter.OnItemClickListener<Any>{
        override fun onItemClick(any: Any, v: View, position: Int) {

            when {
                any::class.java== FilterModel::class.java -> {

                    val filter = any as FilterModel

                    // Reset before the identity check, so re-tapping the current filter also
                    // resets the slider. That path sets the filter again without calling
                    // requestRender.
                    this@EditActivity.binding.seekBar.progress = (DEFAULT_FILTER_VALUE * 100).toInt()
                    if (any === this@EditActivity.filter) {
                        binding.filteredView.deleteFilter()
                        binding.filteredView.filter = filter.adjuster
                        return
                    }
                    this@EditActivity.filter = any
                    binding.filteredView.deleteFilter()
                    binding.filteredView.let {
                        it.filter = filter.adjuster
                        it.requestRender()
                    }
                }

                any::class.java== AdjustModel::class.java -> {

                    val adjustModel = any as AdjustModel
                    // Toggles the same way as the adjust tab: tapping the selected adjust clears
                    // it.
                    this@EditActivity.adjust = if (this@EditActivity.adjust != adjustModel) adjustModel else null

                    if (this@EditActivity.adjust!=null){
                        binding.curvesHost?.rgbTab?.getTabAt(1)?.select()
                        applyFilter(this@EditActivity.adjust, this@EditActivity.binding.filteredView)
                    }

                    // Reads the field after the toggle, so a deselected curves item skips this
                    // step. For an RGB channel, tab 0 is selected after tab 1 above, leaving the
                    // curves view in RGB mode.
                    if (adjust?.adjustMode==FilterAdjuster.AdjustMode.Curves) {
                        when (adjustModel.adjusterImageChannel) {
                            ADJUSTER_IMAGE_CHANNEL_RGB -> {
                                binding.curvesHost?.rgbTab?.getTabAt(0)?.select()
                            }
                            else -> {}
                        }
                    }
                }

                any::class.java== CustomTextureModel::class.java -> {

                    val textureModel = any as CustomTextureModel

                    // Blends without storing the texture field or pressing apply, unlike the
                    // texture tabs.
                    blend(textureModel)
                }

                any::class.java== FilterListHolder.Item_3x3::class.java -> {
                    val item_3x3 = any as FilterListHolder.Item_3x3
                    // The shuffle recipe is reshuffled before its list is fetched, so every tap
                    // gives a new order. The !! throws if getList returns null for the name.
                    if (item_3x3.recipeName == FilterLists.shuffle) FilterLists.rnd_shuffle()
                    trendsAdapter.listData = getList(item_3x3.recipeName)!!
                }
            }

        }
    }

}
