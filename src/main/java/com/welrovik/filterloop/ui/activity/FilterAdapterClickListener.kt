/*
 * Handles a tap on a filter item by changing the selected filter held on the EditActivity. It
 * scrolls to the tapped view, counts the click and offers a full-screen ad. Then it moves the
 * selection flag from the old filter to the new one and starts an asynchronous load of its GPU
 * filter. Finally it shows the try or apply button, depending on whether the filter is paid.
 */
package com.welrovik.filterloop.ui.activity

import android.util.Log
import android.view.View
import com.welrovik.basecomponents.adapters.ItemClickListener
import com.welrovik.ultralabtools.models.FilterModel
import com.welrovik.ultralabtools.models.Price

class FilterAdapterClickListener(private val editActivity: EditActivity) : ItemClickListener<FilterModel>() {
    override fun onItemClicked(item: FilterModel?, position: Int, v: View?) {
        Log.d(editActivity.TAG, "Click on filter: " + item)
        editActivity.smoothScroll(editActivity.binding.list, v!!)
        // The click count and ad attempt run before the same-item check, so tapping the selected
        // filter again still counts.
        editActivity.clickCount++
        editActivity.tryToShowFullScreenAd()
        if (item == editActivity.filter) {
            return
        }
        editActivity.resetEraser()

        // The previous filter is cleared and redrawn before filter is reassigned, so only one item
        // stays marked as selected.
        editActivity.filter?.let { prevFilter ->
            prevFilter.isSelected = false
            editActivity.filterAdapter.notifyItemChanged(prevFilter)
        }

        editActivity.filter = item

        editActivity.filter?.let { newFilter ->
            newFilter.isSelected = true
            editActivity.filterAdapter.notifyItemChanged(newFilter)
        }

        // The load result goes to FilterSelectedConsumer, and the subscription joins
        // compositeDisposable so it is disposed with the activity's other subscriptions.
        editActivity.filter?.getFilterRx(editActivity)?.subscribe(FilterSelectedConsumer(editActivity))?.let { editActivity.compositeDisposable.add(it) }

        // A PAID filter shows filterTry and hides filterApply; every other price shows apply.
        if (item!!.price === Price.PAID) {
            editActivity.binding.filterTry.visibility = View.VISIBLE
            editActivity.binding.filterApply.visibility = View.GONE
        } else {
            editActivity.binding.filterTry.visibility = View.GONE
            editActivity.binding.filterApply.visibility = View.VISIBLE
        }

        editActivity.binding.filteredView.isEraseEnabled = true
        editActivity.binding.filteredView.isEraseEnabled = false
    }
}
