/*
 * Binds store packs (PacksItem) into a RecyclerView list through BaseAdapter, which gets each
 * row's holder from createViewHolder and fills it through hold. Each UTStoreViewHolder looks up
 * its views once, then in hold loads the preview with Glide and fills title, price, author and
 * effect count. The price text color comes from the open getColorForPrice hook, so a subclass can
 * color prices per item. An item decoration is added when the adapter attaches to a list and
 * removed when it detaches.
 */
package com.welrovik.ultralabtools.adapters

import android.content.Context
import android.graphics.Rect
import android.support.annotation.ColorRes
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.welrovik.basecomponents.adapters.BaseAdapter
import com.welrovik.basecomponents.utils.Utils
import com.welrovik.ultralabtools.R
import com.welrovik.ultralabtools.network.models.PacksItem

open class UTStoreAdapter(layoutID: Int, context: Context) : BaseAdapter<PacksItem>(layoutID, context) {

    /**
     * Stable ids let RecyclerView keep views tied to the same items across data changes; this
     * relies on the item ids the base adapter supplies.
     */
    init {
        setHasStableIds(true)
    }

    private val decoration = SpacesItemDecoration(Utils.dpToPx(8, context))

    /**
     * The same decoration instance is added here and removed on detach, so repeated attach cycles
     * do not stack extra decorations on one list.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addItemDecoration(decoration)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeItemDecoration(decoration)
    }

    private inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            parent.getChildAdapterPosition(view)
        }
    }

    override fun createViewHolder(v: View): BaseRecycleViewHolder<PacksItem> {
        return UTStoreViewHolder(v)
    }

    /**
     * Returns a color resource id, not a color value; hold resolves it through resources. The
     * default gives colorAccent for every item.
     */
    @ColorRes
    open fun getColorForPrice(item: PacksItem): Int {
        return R.color.colorAccent
    }


    private inner class UTStoreViewHolder(v: View) : BaseRecycleViewHolder<PacksItem>(v) {

        private val image: AppCompatImageView = v.findViewById(R.id.image)
        private val title: AppCompatTextView = v.findViewById(R.id.title)
        private val price: AppCompatTextView = v.findViewById(R.id.price)
        private val author: AppCompatTextView = v.findViewById(R.id.author)
        private val count: AppCompatTextView = v.findViewById(R.id.count)

        override fun hold(item: PacksItem, position: Int) {
            // RGB_565 uses 2 bytes per pixel instead of 4, which halves preview bitmap memory but
            // drops alpha.
            Glide.with(image)
                    .load(item.preview)
                    .apply(RequestOptions()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .encodeQuality(70))
                    .into(image)
            title.text = item.title.toUpperCase()
            price.text = item.price.displayPrice
            price.setTextColor(context.resources.getColor(getColorForPrice(item)))
            author.text = "BY ${item.author.name}"
            // A count of 12 gives "12 " followed by the effects_included string.
            count.text = "${item.action.count} ${context.getString(R.string.effects_included)}"
        }
    }
}
