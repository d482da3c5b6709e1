/*
 * Supplies this app's resources to the shared pack-detail adapter. The holder from
 * createViewHolder names the image and title view ids and the row background, and
 * BaseAbstractStoreInAdapter's StoreInViewHolder binds rows with them.
 */
package com.welrovik.filterloop.ui.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import com.welrovik.basecomponents.adapters.BaseAdapter
import com.welrovik.filterloop.R
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInAdapter
import com.welrovik.ultralabtools.models.StoreDetailModel

/**
 * Rows of a pack's detail list (store_in_item).
 */
class StoreInAdapter(layoutID: Int, context: Context) : BaseAbstractStoreInAdapter(layoutID, context) {

    override fun createViewHolder(v: View): BaseAdapter<StoreDetailModel>.BaseRecycleViewHolder<StoreDetailModel> = ViewHolder(v)

    inner class ViewHolder(itemView: View) : StoreInViewHolder(itemView) {
        // Uses the same background drawable as the store list rows.
        override fun getItemBackground(): Drawable = context.resources.getDrawable(R.drawable.ct_drawable_back)

        override fun getImageId() = R.id.image

        override fun getTitleId() = R.id.title
    }
}
