/*
 * Rx consumer that applies each emitted GPUImage filter to the edit activity reached through the
 * click listener. It stores the filter as the current one, sets it on the filtered view and
 * requests a render so the view redraws.
 */
package com.welrovik.filterloop.ui.activity

import io.reactivex.functions.Consumer
import jp.co.cyberagent.android.gpuimage.GPUImageFilter

class PreviewFilterConsumer(private val listener: PreviewAdapterClickListener) : Consumer<GPUImageFilter> {

    override fun accept(filter: GPUImageFilter) {
        listener.editActivity.currentAppliedFilter = filter
        listener.editActivity.binding.filteredView.setFilter(listener.editActivity.currentAppliedFilter)
        listener.editActivity.binding.filteredView.requestRender()
    }

}
