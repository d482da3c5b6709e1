package com.welrovik.filterloop.ui.activity

import io.reactivex.functions.Consumer
import jp.co.cyberagent.android.gpuimage.GPUImageFilter

class PreviewFilterConsumer(private val listener: PreviewAdapterClickListener) : Consumer<GPUImageFilter> {

    override fun accept(filter: GPUImageFilter) {
        listener.activity.currentAppliedFilter = filter
        listener.activity.binding.filteredView.setFilter(listener.activity.currentAppliedFilter)
        listener.activity.binding.filteredView.requestRender()
    }

}
