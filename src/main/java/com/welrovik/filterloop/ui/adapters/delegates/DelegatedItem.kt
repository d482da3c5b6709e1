/*
 * Contract for list items that supply their own layout and view type, bind a row view, and hold
 * price and selection state.
 */
package com.welrovik.filterloop.ui.adapters.delegates

import android.view.View

import com.welrovik.ultralabtools.models.Price

interface DelegatedItem {

    fun layoutId(): Int

    fun getName(): String

    fun setPrice(price:Price)
    fun getPrice():Price

    fun itemViewType():Int

    fun hold(itemView:View)

    fun setSelected(selected: Boolean)
    fun isSelected(): Boolean

}
