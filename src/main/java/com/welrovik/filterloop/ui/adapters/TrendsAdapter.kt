/*
 * Shows a horizontal list of mixed DelegatedItem rows, where each item picks its own view type and
 * layout and binds its own row view. getItemViewType reads the type from the item at a position.
 * onCreateViewHolder then inflates the layout of the first item with that type, and
 * DelegatedViewHolder hands binding back to the item. Spacing comes from a decoration added on
 * attach and removed on detach.
 */
package com.welrovik.filterloop.ui.adapters

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.welrovik.basecomponents.adapters.BaseAdapter
import com.welrovik.basecomponents.utils.Utils
import com.welrovik.filterloop.ui.adapters.delegates.DelegatedItem

class TrendsAdapter(context: Context) : BaseAdapter<DelegatedItem>(context) {

    private val decoration = SpacesItemDecoration(Utils.dpToPx(8, context))

    inner class DelegatedViewHolder(itemView: View) : BaseRecycleViewHolder<DelegatedItem>(itemView) {

        // The holder keeps no view references, and the item finds and fills whatever it needs in
        // its own layout.
        override fun hold(item: DelegatedItem, position: Int) {
            item.hold(itemView)
        }
    }

    inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        /**
         * Uses the same offsets as the texture list: twice the space on every left, one space at
         * top and bottom, and twice the space on the right of the last position only.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            val position = parent.getChildAdapterPosition(view)

            // Add left, bottom and top padding
            outRect.left = space * 2
            outRect.bottom = space
            outRect.top = space

            // Add right padding to the last item
            if (position == itemCount - 1) {
                outRect.right = space * 2
            }
        }
    }


    override fun getLayoutManager(context: Context): RecyclerView.LayoutManager {
        return LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    }

    /**
     * Adding here and removing on detach keeps the offsets from stacking when the adapter is
     * reattached.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addItemDecoration(decoration)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeItemDecoration(decoration)
    }

    override fun createViewHolder(v: View): BaseRecycleViewHolder<DelegatedItem> {
        return DelegatedViewHolder(v)
    }

    /**
     * Returns the first selected item, or null when no item is selected or the list is empty.
     */
    fun getCurrentItem(): DelegatedItem? {
        return originalItems.firstOrNull { it.isSelected() }
    }

    /**
     * The type comes from the item itself, so rows of different kinds can share one list.
     */
    override fun getItemViewType(position: Int): Int {
        return originalItems[position].itemViewType()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecycleViewHolder<DelegatedItem> {
        val inflater = LayoutInflater.from(context)

        // Any item with the requested type supplies the layout, so items sharing a view type must
        // share a layoutId. first throws NoSuchElementException if no item has that type.
        val item = originalItems.first { it.itemViewType() == viewType }
        val view = inflater.inflate(item.layoutId(), null)

        // Every view type is wrapped in a DelegatedViewHolder, and the type only chooses which
        // layout is inflated.
        return createViewHolder(view)
    }


}
