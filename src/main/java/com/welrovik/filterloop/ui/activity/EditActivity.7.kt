/*
 * Runs the edit screen's processing mode. startProcessing hides the tabs and navigation, shows the
 * seek bar and the processing buttons, then chooses a list adapter. cancelProcessing reverses
 * those steps, clears the selected items and any preview filter, sets mode back to NONE and
 * chooses the adapter again. revertChanges goes back one step in the history and reloads the image
 * from the stored path. The mode field and the four nullable selection fields are shared state
 * read by setAdapter and showSeekBar, so mode must be set before either of them runs.
 */
package com.welrovik.filterloop.ui.activity

import android.view.View
import com.welrovik.filterloop.databinding.ActivityEditBinding
import com.welrovik.filterloop.models.AdjustModel
import com.welrovik.filterloop.models.CustomHistoryData
import com.welrovik.filterloop.models.CustomTextureModel
import com.welrovik.filterloop.models.TextureModel
import com.welrovik.filterloop.ui.adapters.AdjustAdapter
import com.welrovik.filterloop.ui.adapters.FilterAdapter
import com.welrovik.filterloop.ui.adapters.PreviewFiltersAdapter
import com.welrovik.filterloop.ui.adapters.PreviewTexturesAdapter
import com.welrovik.filterloop.ui.adapters.TexturesAdapter
import com.welrovik.filterloop.ui.adapters.TrendsAdapter
import com.welrovik.filterloop.ui.adapters.delegates.DelegatedItem
import com.welrovik.ultralabtools.models.FilterModel
import com.welrovik.ultralabtools.models.HistoryManager
import jp.co.cyberagent.android.gpuimage.GPUImageFilter

class EditActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener {

    // Tab positions, assigned where the tabs are set up
    private var TAB_POSITION_TRENDS: Int
    private val TAB_POSITION_FILTERS: Int
    private val TAB_POSITION_TEXTURES: Int
    private val TAB_POSITION_ADJUSTS: Int

    /**
     * revertChanges reloads the image from the imagePath of the entry that revert returns, and
     * shows getHistoryCount on the revert badge.
     */
    private val historyManager = HistoryManager<CustomHistoryData>()

    /**
     * Stays NONE outside processing. Inside processing it chooses between the full and preview
     * adapters and sets the seek bar's starting value.
     */
    private var mode = EditModes.NONE
    lateinit var binding: ActivityEditBinding

    private lateinit var texturesAdapter: TexturesAdapter
    // Adapter for texture preview
    private lateinit var previewTexturesAdapter: PreviewTexturesAdapter
    // Adapter for filter selection
    private lateinit var filterAdapter: FilterAdapter
    // Adapter for filters preview
    private lateinit var previewFiltersAdapter: PreviewFiltersAdapter
    // Adapter for adjusts
    private lateinit var adjustAdapter: AdjustAdapter
    // Adapter for trends preview
    private lateinit var trendsAdapter: TrendsAdapter

    /**
     * This is lateinit, so reading it before it is first assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentPath: String

    /**
     * This field and the three below hold the items selected during processing. cancelProcessing
     * deselects all of them and sets them back to null.
     */
    private var filter: FilterModel? = null
    private var adjust: AdjustModel? = null
    private var texture: TextureModel? = null
    private var special: DelegatedItem? = null
    private var clickCount: Int = 0

    enum class EditModes {
        NONE,
        FILTER,
        ADJUST,
        TEXTURE
    }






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
                    adjustAdapter.footer = getFooter(this)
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

        binding.texturesControls?.textureColorize?.setColorFilter(-0x1)
        binding.texturesControls?.textureErase?.setColorFilter(-0x1)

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
            adjust!!.isSelected = false
        }
        if (texture != null) {
            texture!!.isSelected = false
        }
        if (special != null) {
            special!!.isSelected = false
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
            adjustAdapter.footer = getFooter(this)
        }

        filter = null
        adjust = null
        texture = null
        special = null


        // Mode must be NONE before setAdapter runs, so that the preview adapters are chosen.
        mode = EditModes.NONE

        setAdapter()
    }

}
