/*
 * Shows crop modes as a horizontal strip. BaseAdapter gets a CropModeViewHolder for each row from
 * createViewHolder and uses the horizontal LinearLayoutManager from getLayoutManager. Each holder
 * shows the mode's name and copies the model's isSelected onto the row view.
 */
package com.welrovik.filterloop.ui.adapters

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.welrovik.basecomponents.adapters.BaseAdapter
import com.welrovik.filterloop.R
import com.welrovik.filterloop.models.CropModeModel

/**
 * Horizontal list of crop modes. The row's selected state drives its colours (crop_mode_item).
 */
class CropModeAdapter(items: List<CropModeModel>, layoutID: Int, context: Context)
    : BaseAdapter<CropModeModel>(items, layoutID, context) {

    override fun createViewHolder(v: View): BaseRecycleViewHolder<CropModeModel> = CropModeViewHolder(v)

    override fun getLayoutManager(context: Context): RecyclerView.LayoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

    inner class CropModeViewHolder(itemView: View) : BaseRecycleViewHolder<CropModeModel>(itemView) {
        private val title: TextView = itemView.findViewById(R.id.title)

        override fun hold(item: CropModeModel, position: Int) {
            title.text = item.name
            // Only reflects the model's flag. Which mode is selected is decided outside this
            // adapter.
            itemView.isSelected = item.isSelected
        }
    }
}
