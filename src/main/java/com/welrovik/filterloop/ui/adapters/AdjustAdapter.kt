/*
 * Shows AdjustModel items as a horizontal list of image-and-title cells, with the selected item's
 * title in white and the others in the inactive colour. The spacing decoration is added when the
 * adapter is attached to a RecyclerView and removed on detach. Stable ids come from each item's
 * name. getCurrentItem gives callers the selected item without tracking the selection themselves.
 */
package com.welrovik.filterloop.ui.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View

import com.welrovik.basecomponents.adapters.BaseAdapter
import com.welrovik.basecomponents.utils.Utils
import com.welrovik.filterloop.R
import com.welrovik.filterloop.models.AdjustModel

import de.hdodenhof.circleimageview.CircleImageView

class AdjustAdapter(layoutID: Int, context: Context) : BaseAdapter<AdjustModel>(layoutID, context) {
    /**
     * Spacing unit from Utils.dpToPx(8, context); SpacesItemDecoration doubles it for the
     * horizontal gaps.
     */
    private var decoration = SpacesItemDecoration(Utils.dpToPx(8, context))


    init {
        // RecyclerView now treats getItemId as an item's identity across data changes. Ids are
        // name hashes, so two items with the same name share an id.
        setHasStableIds(true)
    }

    override fun createViewHolder(v: View): BaseAdapter<AdjustModel>.BaseRecycleViewHolder<AdjustModel> = AdjustViewHolder(v)

    override fun getLayoutManager(context: Context): RecyclerView.LayoutManager = object : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
        // Returning false stops RecyclerView from running predictive item animations for this
        // list.
        override fun supportsPredictiveItemAnimations(): Boolean = false
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Adding here and removing in onDetachedFromRecyclerView keeps the two as a pair, so
        // reattaching does not stack the offsets twice.
        recyclerView.addItemDecoration(decoration)

    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeItemDecoration(decoration)

    }

    // Items without a name fall back to a time-based id
    override fun getItemId(position: Int): Long = getItem(position)?.getName()?.hashCode()?.toLong()
            ?: System.currentTimeMillis() - position

    /**
     * Returns the first selected entry in originalItems, or null when none is selected or the list
     * is empty.
     */
    fun getCurrentItem() : AdjustModel? = originalItems.firstOrNull { it.isSelected() }

    private inner class AdjustViewHolder(itemView: View) : BaseRecycleViewHolder<AdjustModel>(itemView) {
        private val filterTitle: AppCompatTextView = itemView.findViewById(R.id.title)
        private val imageView: CircleImageView = itemView.findViewById(R.id.image)


        init {
            // Shows the image as a plain rectangle instead of clipping it to a circle.
            imageView.setDisableCircularTransformation(true)
        }

        override fun hold(item: AdjustModel, position: Int) {

            if (item.isSelected())
                filterTitle.setTextColor(Color.WHITE)
            else
                filterTitle.setTextColor(context.resources.getColor(R.color.inactive_text))

            Log.d("logd", "hold " + hasStableIds())
            Log.d("logd", "item = [" + item + "], position = [" + position + "], id = " + getItemId(position))
            filterTitle.text = item.getName().toUpperCase()
            imageView.setImageResource(item.image)


        }

    }

    inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            val position = parent.getChildAdapterPosition(view)
            outRect.left = space * 2
            outRect.bottom = space
            outRect.top = space
            // Every cell gets 2*space on its left, and only the last one also gets it on its
            // right. With space 16 px, the row starts and ends with 32 px of margin.
            if (position == itemCount - 1) {
                outRect.right = space * 2

            }

        }
    }

}
