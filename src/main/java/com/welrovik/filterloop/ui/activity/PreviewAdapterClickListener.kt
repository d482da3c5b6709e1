/*
 * Handles a tap on a filter pack in the edit screen's preview list. A pre-installed pack only
 * opens the store for its product. Any other pack switches the activity to filter mode, fills the
 * filter adapter with the pack's filters and loads the first one through PreviewFilterConsumer,
 * tracking the subscription in the activity's compositeDisposable. Taps on paid packs are logged
 * as an analytics event whatever their state, and erasing is left switched off.
 */
package com.welrovik.filterloop.ui.activity

import android.os.Bundle
import android.util.Log
import android.view.View

import com.facebook.appevents.AppEventsLogger
import com.welrovik.basecomponents.adapters.ItemClickListener
import com.welrovik.ultralabtools.models.AbstractPackModel
import com.welrovik.ultralabtools.models.FiltersPackModel
import com.welrovik.ultralabtools.models.Price

class PreviewAdapterClickListener( val editActivity: EditActivity) : ItemClickListener<FiltersPackModel>() {
    override fun onItemClicked(filtersPackModel: FiltersPackModel, position: Int, v: View) {
        Log.d(editActivity.TAG, "Click on pack: " + filtersPackModel)
        editActivity.smoothScroll(editActivity.binding.list, v)
        // PRE_INSTALLED packs only open the store, so the filter list, controls and buttons stay
        // as they were.
        if (filtersPackModel.packState == AbstractPackModel.PackState.PRE_INSTALLED)
            editActivity.openStoreForce(filtersPackModel.productId)
        else {
            editActivity.mode = EditActivity.EditModes.FILTER
            editActivity.startProcessing()
            // Shows the texture controls panel but hides its rotate, flip, colorize and invert
            // buttons in filter mode.
            editActivity.binding.texturesControls?.root?.visibility = View.VISIBLE
            editActivity.binding.texturesControls?.textureRotate?.visibility = View.GONE
            editActivity.binding.texturesControls?.textureFlipHorizontal?.visibility = View.GONE
            editActivity.binding.texturesControls?.textureFlipVertical?.visibility = View.GONE
            editActivity.binding.texturesControls?.textureColorize?.visibility = View.GONE
            editActivity.binding.texturesControls?.textureInvert?.visibility = View.GONE
            // Clears the list before adding, so filters from a previously tapped pack do not stay
            // in it.
            editActivity.filterAdapter.clear()
            editActivity.filterAdapter.setPhotoPath(editActivity.currentPath)
            editActivity.filterAdapter.addAll(filtersPackModel.filters)
            // The pack's first filter becomes the current one, so the pack is expected to hold at
            // least one filter.
            editActivity.filter = editActivity.filterAdapter.getItem(0)
            editActivity.filter?.setSelected(true)
            // The chain is null-safe: with no current filter or no stream, nothing is subscribed
            // or tracked.
            editActivity.filter?.getFilterRx(editActivity)?.subscribe(PreviewFilterConsumer(this))?.let { editActivity.compositeDisposable.add(it) }
            // Paid filters show the try button instead of apply. This check uses the selected
            // filter's price, while the logging below uses the pack's price.
            if (editActivity.filter?.price == Price.PAID) {
                editActivity.binding.filterTry.visibility = View.VISIBLE
                editActivity.binding.filterApply.visibility = View.GONE
            } else {
                editActivity.binding.filterTry.visibility = View.GONE
                editActivity.binding.filterApply.visibility = View.VISIBLE
            }
        }
        // Runs for pre-installed and installed packs alike.
        if (filtersPackModel.price == Price.PAID) {
            val logger = AppEventsLogger.newLogger(editActivity)
            val bundle = Bundle()
            bundle.putString("product_id", filtersPackModel.productId)
            bundle.putString("from", "edit_screen_window")
            logger.logEvent("event_click_on_paid_pack", bundle)
        }
        // Turning erasing on and then off leaves it disabled after every pack tap.
        editActivity.binding.filteredView.setEraseEnabled(true)
        editActivity.binding.filteredView.setEraseEnabled(false)
    }
}
