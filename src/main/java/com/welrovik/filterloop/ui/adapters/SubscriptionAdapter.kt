/*
 * Shows subscription news as a vertical list in which each row's SubscriptionNewsModel is handed
 * to a data-binding layout. Ids are stable and come from item content, shifted by one when a
 * header takes position 0. The spacing decoration is added on attach and removed on detach. It
 * sets margins between rows and draws a divider under every row except the last. The companion
 * turns an image key string into a drawable for the layout's "setImage" binding attribute.
 */
package com.welrovik.filterloop.ui.adapters

import android.content.Context
import android.databinding.BindingAdapter
import android.databinding.DataBindingUtil
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import com.welrovik.basecomponents.adapters.BaseAdapter
import com.welrovik.basecomponents.utils.Utils
import com.welrovik.filterloop.R
import com.welrovik.filterloop.databinding.ItemSubscriptionNewsBinding
import com.welrovik.filterloop.models.SubscriptionNewsModel

class SubscriptionAdapter(layoutID: Int, context: Context) : BaseAdapter<SubscriptionNewsModel>(layoutID, context) {

    private var decoration: SpacesItemDecoration? = SpacesItemDecoration(Utils.dpToPx(16, context))
    private val divider: Drawable? = ContextCompat.getDrawable(context, R.drawable.recycler_horizontal_divider)

    init {
        // With stable ids on, RecyclerView relies on getItemId giving the same id to the same item
        // across data changes.
        setHasStableIds(true)
    }

    override fun createViewHolder(v: View): BaseAdapter<SubscriptionNewsModel>.BaseRecycleViewHolder<SubscriptionNewsModel> {
        return NewsViewHolder(v)
    }

    override fun getLayoutManager(context: Context): RecyclerView.LayoutManager {
        return LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addItemDecoration(decoration!!)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeItemDecoration(decoration!!)
    }

    override fun getItemId(position: Int): Long {
        // With a header, adapter position 0 is the header and position p maps to originalItems[p -
        // 1], so position 3 reads originalItems[2].
        return if (hasHeader()) {
            if (position - 1 == -1) "header".hashCode().toLong() else {
                val item = originalItems[position - 1]
                // When an item or its content is null, the id falls back to the position.
                item?.content?.hashCode()?.toLong() ?: position.toLong()
            }
        } else {
            val item = originalItems[position]
            item?.content?.hashCode()?.toLong() ?: position.toLong()
        }
    }

    private inner class NewsViewHolder internal constructor(itemView: View) : BaseRecycleViewHolder<SubscriptionNewsModel>(itemView) {

        val binding: ItemSubscriptionNewsBinding?

        init {
            binding = DataBindingUtil.bind(itemView)
        }

        override fun hold(item: SubscriptionNewsModel, position: Int) {
            // If binding failed to produce a binding object, the row is left showing its layout
            // defaults.
            if (binding != null) {
                binding.news = item
            }
        }
    }


    inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            val itemPosition = parent.getChildAdapterPosition(view)

            // With space = 16dp, every row has 16dp on each side and the first row has 16dp above.
            // Rows are 48dp apart, and the last row has 16dp below.
            outRect.left = space
            outRect.right = space
            if (itemPosition == 0) {
                outRect.top = space
            }
            if (itemPosition == itemCount - 1) {
                outRect.bottom = space
            } else {
                outRect.bottom = space * 3
            }
        }

        override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // The final item is skipped, so no divider is drawn under the last row of the list.
            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                if (parent.getChildAdapterPosition(child) == itemCount - 1) continue
                val params = child.layoutParams as RecyclerView.LayoutParams

                // The divider starts space (16dp) below the row, inside the 48dp gap. It spans the
                // full RecyclerView width and is as tall as the drawable's intrinsic height.
                // Nothing is drawn if the drawable did not load.
                val verticalPosition = child.bottom + space

                divider?.let {
                    val dividerBottom = verticalPosition + it.intrinsicHeight
                    it.setBounds(0, verticalPosition, parent.width, dividerBottom)
                    it.draw(c)
                }

            }
        }
    }

    companion object {
        /**
         * Unknown keys return 0, which setImage passes to setImageResource, so the view shows no
         * image.
         */
        fun getImageForFile(file: String): Int {
            return when (file) {
                "s_dbl_exposure" -> {
                    R.drawable.s_dbl_exposure
                }
                "s_filters_an_textures" -> {
                    R.drawable.s_filters_an_textures
                }
                "s_curves" -> {
                    R.drawable.s_curves
                }
                "s_beautify" -> {
                    R.drawable.s_beautify
                }
                else -> 0
            }
        }

        @BindingAdapter("setImage")
        @JvmStatic
        fun setImage(view: ImageView, file: String) {
            view.setImageResource(getImageForFile(file))
        }
    }
}
