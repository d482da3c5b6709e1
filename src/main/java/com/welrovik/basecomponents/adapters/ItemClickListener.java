/*
 * Lets callers override only the click callbacks they need, since both OnItemClickListener methods
 * here do nothing.
 */
package com.welrovik.basecomponents.adapters;

import android.view.View;

public abstract class ItemClickListener<T> implements BaseAdapter.OnItemClickListener<T>{
    @Override
    public void onItemClicked(T item, int itemPositionn, View clickedView) {

    }

    @Override
    public void onItemLongClicked(T item, int itemPosition, View clickedView) {

    }
}
