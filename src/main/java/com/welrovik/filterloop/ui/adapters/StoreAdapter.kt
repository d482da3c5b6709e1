/*
 * Supplies this app's resources to the shared store list adapter. createViewHolder returns a
 * holder whose overrides name the view ids for image, title, size, author and price, the row
 * background, and the label colour for each price state. BaseAbstractStoreAdapter's
 * StoreViewHolder does the binding with them.
 */
package com.welrovik.filterloop.ui.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import com.welrovik.basecomponents.adapters.BaseAdapter
import com.welrovik.filterloop.R
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreAdapter
import com.welrovik.ultralabtools.models.StoreModel

/**
 * Store list rows (store_item).
 */
class StoreAdapter(layoutID: Int, context: Context) : BaseAbstractStoreAdapter(layoutID, context) {

    override fun createViewHolder(v: View): BaseAdapter<StoreModel>.BaseRecycleViewHolder<StoreModel> = ViewHolder(v)

    inner class ViewHolder(itemView: View) : StoreViewHolder(itemView) {
        override fun getItemBackground(): Drawable = context.resources.getDrawable(R.drawable.ct_drawable_back)

        override fun getImageId() = R.id.image

        override fun getTitleId() = R.id.title

        override fun getSizeId() = R.id.size

        override fun getAuthorId() = R.id.author

        override fun getPriceId() = R.id.price

        // These return colour resource ids, not resolved colour values.
        override fun getColorLabelAction() = R.color.label_action

        override fun getColorLabelBuy() = R.color.label_buy

        override fun getColorLabelFree() = R.color.label_free

        override fun getColorLabelDownloaded() = R.color.label_downloaded
    }
}
