/*
 * Marks the list positions that hold an AdjustModel for a delegating RecyclerView adapter whose
 * items are ActiveAndroid Model objects; the adapter asks isForViewType before it creates or binds
 * a holder.
 */
package com.welrovik.filterloop.ui.adapters.delegates

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.activeandroid.Model
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import com.welrovik.filterloop.models.AdjustModel

class AdjustAdapterDelegate : AdapterDelegate<List<Model>>() {

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        TODO("not implemented")
    }

    override fun isForViewType(items: List<Model>, position: Int): Boolean {
        // Only the runtime type of the item decides, and the position must lie inside items or the
        // lookup throws.
        return (items[position] as Any) is AdjustModel
    }

    override fun onBindViewHolder(items: List<Model>, position: Int, holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        TODO("not implemented")
    }

}
