/*
 * Installs a freshly loaded GPUImageFilter on the activity's filtered view and sets its strength
 * from the seek bar.
 */
package com.welrovik.filterloop.ui.activity

import io.reactivex.functions.Consumer
import jp.co.cyberagent.android.gpuimage.GPUImageFilter

internal class FilterSelectedConsumer internal constructor(private val activity: EditActivity) : Consumer<GPUImageFilter> {
    override fun accept(filter: GPUImageFilter) {
        activity.currentAppliedFilter = filter

        activity.binding.filteredView.filter = activity.currentAppliedFilter
        val seekBar = activity.binding.seekBar
        // Converts seek bar progress to intensity, for example progress 75 gives 0.75; the filter
        // is already on the view, so one requestRender shows the change.
        filter.setIntensity(0.01f * seekBar.progress)
        activity.binding.filteredView.requestRender()
    }
}
