/*
 * A paid overlay texture entry that binds itself into a list item view. It loads its image path
 * with Glide over a placeholder, and it shows selection through the mode label's visibility and
 * the title color. The init block calls reset(), and reset() returns it to no image, the
 * BLEND_SCREEN mode and the unselected state.
 */
package com.welrovik.filterloop.models

import android.graphics.Color
import android.support.v7.widget.AppCompatTextView
import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.welrovik.filterloop.R
import com.welrovik.filterloop.ui.adapters.delegates.DelegatedItem
import com.welrovik.ultralabtools.models.Price

import de.hdodenhof.circleimageview.CircleImageView

class CustomTextureModel : TextureModel(), DelegatedItem {

    init {
        price = Price.PAID
        reset()
    }

    fun reset() {
        name = "Overlays"
        path = null
        texturesMode = TexturesMode.BLEND_SCREEN
        isSelected = false
    }

    override fun hold(itemView: View) {
        val image: CircleImageView = itemView.findViewById(R.id.image)
        with(image) {
            // With no path set, circular clipping is turned off, and only a loaded image is
            // cropped to a circle.
            setDisableCircularTransformation(path == null)
            Glide.with(itemView)
                    .load(path)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.ic_gallery_main)
                            .encodeQuality(70)
                            .format(DecodeFormat.PREFER_RGB_565)
                    )
                    .into(this)
        }

        itemView.findViewById<AppCompatTextView>(R.id.mode).run {
            // The mode label shows textureName only while the entry is selected, and GONE also
            // frees its space in the layout.
            visibility = if (isSelected) View.VISIBLE else View.GONE
            text = textureName
        }
        itemView.findViewById<TextView>(R.id.title).apply {
            if (isSelected) setTextColor(Color.WHITE)
            else setTextColor(itemView.resources.getColor(R.color.inactive_text))
            text = name
        }
    }

    override fun itemViewType(): Int = 16

    override fun layoutId(): Int = R.layout.item_filter
}
