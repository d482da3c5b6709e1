/*
 * Handles a tap on a texture pack in the edit screen's preview list. A pre-installed pack opens
 * the store. Otherwise the activity switches to texture mode, its list is given the textures
 * adapter filled with the pack's textures, and the first texture is selected and loaded
 * asynchronously. TextureLoadedConsumer receives the loaded two-input filter, stores it as the
 * activity's currentAppliedTexture with default settings and shows it in the filtered view. Taps
 * on paid packs are logged as an analytics event in every case.
 */
package com.welrovik.filterloop.ui.activity

import android.os.Bundle
import android.view.View

import com.facebook.appevents.AppEventsLogger
import com.welrovik.basecomponents.adapters.ItemClickListener
import com.welrovik.filterloop.models.TextureModel
import com.welrovik.filterloop.models.TexturePackModel
import com.welrovik.ultralabtools.models.AbstractPackModel
import com.welrovik.ultralabtools.models.Price

import io.reactivex.functions.Consumer

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter
import jp.co.cyberagent.android.gpuimage.Rotation

class PreviewTexturesOnItemClickListener(private val editActivity: EditActivity) : ItemClickListener<TexturePackModel>() {
    /**
     * Reads the activity through the listener's private field, which a nested class can access.
     */
    class TextureLoadedConsumer(private val listener: PreviewTexturesOnItemClickListener) : Consumer<GPUImageTwoInputFilter> {
        @Throws(Exception::class)
        override fun accept(gpuImageTwoInputFilter: GPUImageTwoInputFilter) {
            listener.editActivity.currentAppliedTexture = gpuImageTwoInputFilter
            // Resets the new texture to its defaults: half intensity, normal rotation without
            // flips, not inverted, and the colorize slider at 360.
            listener.editActivity.currentAppliedTexture?.setIntensity(0.5f)
            listener.editActivity.currentAppliedTexture?.configureTexture(Rotation.NORMAL,false,false)
            listener.editActivity.currentAppliedTexture?.setInverted(false)
            listener.editActivity.binding.texturesControls?.textureColorizeProgress?.progress = 360
            // The filter is set on the view only after the settings above, so the view shows the
            // configured texture.
            listener.editActivity.binding.filteredView.setFilter(listener.editActivity.currentAppliedTexture)
        }

    }

    override fun onItemClicked(texturePackModel: TexturePackModel, position: Int, v: View) {
        editActivity.smoothScroll(editActivity.binding.list, v)
        if (texturePackModel.packState == AbstractPackModel.PackState.PRE_INSTALLED)
            editActivity.openStoreForce(texturePackModel.productId)
         else {
            editActivity.mode = EditActivity.EditModes.TEXTURE
            editActivity.startProcessing()
            editActivity.texturesAdapter.clear()
            // Unlike the filter pack path, the panel is shown without hiding its rotate, flip,
            // colorize or invert buttons.
            editActivity.binding.texturesControls?.root?.visibility = View.VISIBLE
            // textures[0] requires a non-empty pack. The first texture always starts in
            // BLEND_SCREEN mode.
            editActivity.texture = texturePackModel.textures[0]
            editActivity.texture?.setSelected(true)
            editActivity.texture?.setTexturesMode(TextureModel.TexturesMode.BLEND_SCREEN)
            editActivity.texturesAdapter.addAll(texturePackModel.textures)
            // Replaces the list's adapter, so the list now shows this pack's textures instead of
            // the packs.
            editActivity.binding.list.adapter = editActivity.texturesAdapter
            // The loaded filter is cast to a two-input filter, which the consumer needs for its
            // texture settings. The load stops when the activity is destroyed.
            editActivity.texture?.getFilterRx(editActivity)?.cast(GPUImageTwoInputFilter::class.java)?.subscribe(PreviewTexturesOnItemClickListener.TextureLoadedConsumer(this),
                    Consumer { it.printStackTrace(); editActivity.showMessage("Oops, something went wrong") })?.let { editActivity.compositeDisposable.add(it) }
            // The try/apply choice follows the first texture's price, not the pack's.
            if (editActivity.texture?.price == Price.PAID) {
                editActivity.binding.filterTry.visibility = View.VISIBLE
                editActivity.binding.filterApply.visibility = View.GONE
            } else {
                editActivity.binding.filterTry.visibility = View.GONE
                editActivity.binding.filterApply.visibility = View.VISIBLE
            }
        }
        if (texturePackModel.price == Price.PAID) {
            val logger = AppEventsLogger.newLogger(editActivity)
            val bundle = Bundle()
            bundle.putString("product_id", texturePackModel.productId)
            bundle.putString("from", "edit_screen_window")
            logger.logEvent("event_click_on_paid_pack", bundle)
        }

        // Turning erasing on and then off leaves it disabled after the tap.
        editActivity.binding.filteredView.setEraseEnabled(true)
        editActivity.binding.filteredView.setEraseEnabled(false)
    }
}
