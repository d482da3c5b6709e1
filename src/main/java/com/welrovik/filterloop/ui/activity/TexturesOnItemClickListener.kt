/*
 * Handles a tap on a single texture in the edit screen's texture list. Tapping the current texture
 * cycles its blend mode. Tapping a different one resets the erased areas and the applied texture's
 * rotation, inversion and colorize slider, and starts the new texture in BLEND_SCREEN. Selection
 * then moves from the old texture to the new one, with the adapter notified about both rows. After
 * that the old applied filter is recycled and the new one is loaded. TextureLoadedConsumer applies
 * it with the seek bar's intensity and refreshes the erase overlay.
 */
package com.welrovik.filterloop.ui.activity

import android.view.View

import com.welrovik.basecomponents.adapters.ItemClickListener
import com.welrovik.filterloop.models.TextureModel
import com.welrovik.ultralabtools.models.Price

import io.reactivex.functions.Consumer

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter
import jp.co.cyberagent.android.gpuimage.Rotation

class TexturesOnItemClickListener(private val editActivity: EditActivity) : ItemClickListener<TextureModel>() {
    class TextureLoadedConsumer(private val listener: TexturesOnItemClickListener) : Consumer<GPUImageTwoInputFilter> {

        @Throws(Exception::class)
        override fun accept(gpuImageTwoInputFilter: GPUImageTwoInputFilter) {
            listener.editActivity.currentAppliedTexture = gpuImageTwoInputFilter
            // Seek bar progress is scaled by 0.01, so a progress of 50 gives an intensity of 0.5.
            listener.editActivity.currentAppliedTexture?.setIntensity(0.01f * listener.editActivity.binding.seekBar.progress)
            listener.editActivity.binding.filteredView.setFilter(listener.editActivity.currentAppliedTexture)
            listener.editActivity.binding.filteredView.updateErase()
        }
    }

    override fun onItemClicked(tm: TextureModel, position: Int, v: View) {
        editActivity.smoothScroll(editActivity.binding.list, v)
        // Each tap raises the click count before a full-screen ad may be tried.
        editActivity.clickCount++
        editActivity.tryToShowFullScreenAd()
        // Compares by equality with the current texture: the same texture moves to
        // texturesMode.next instead of being reset.
        if (editActivity.texture == tm)
            tm.setTexturesMode(tm.texturesMode.next)
        else {
            editActivity.resetEraser() // reset erased areas when new texture selected
            // These resets act on the filter still applied from the previous texture, before that
            // filter is recycled below.
            editActivity.currentAppliedTexture?.setTextureRotation(Rotation.NORMAL)
            editActivity.currentAppliedTexture?.setInverted(false)
            editActivity.binding.texturesControls?.textureColorizeProgress?.progress = 360
            tm.setTexturesMode(TextureModel.TexturesMode.BLEND_SCREEN)
        }
        // The old texture is deselected first. When tm is already current, its flag is cleared and
        // then set again, with two change notices for the same row.
        editActivity.texture?.let {
            it.setSelected(false)
            editActivity.texturesAdapter.notifyItemChanged(it)
        }
        editActivity.texture = tm
        editActivity.texture?.let {
            it.setSelected(true)
            editActivity.texturesAdapter.notifyItemChanged(it)
        }
        if (editActivity.currentAppliedTexture != null) {
            // The old filter is recycled before its replacement arrives. The consumer overwrites
            // currentAppliedTexture once loading finishes.
            editActivity.currentAppliedTexture?.recycle()
        }
        // The load stops when the activity is destroyed.
        editActivity.texture?.getFilterRx(editActivity)?.cast(GPUImageTwoInputFilter::class.java)?.subscribe(TexturesOnItemClickListener.TextureLoadedConsumer(this),
                Consumer { it.printStackTrace(); editActivity.showMessage("Oops, something went wrong") })?.let { editActivity.compositeDisposable.add(it) }
        // Paid textures show the try button instead of apply.
        if (editActivity.texture?.price == Price.PAID) {
            editActivity.binding.filterTry.visibility = View.VISIBLE
            editActivity.binding.filterApply.visibility = View.GONE
        } else {
            editActivity.binding.filterTry.visibility = View.GONE
            editActivity.binding.filterApply.visibility = View.VISIBLE
        }

        // Turning erasing on and then off leaves it disabled after every texture tap.
        editActivity.binding.filteredView.setEraseEnabled(true)
        editActivity.binding.filteredView.setEraseEnabled(false)
    }
}
