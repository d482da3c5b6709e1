/*
 * Shows gallery items as a grid with 3 columns in portrait or undefined orientation and 5 in
 * landscape, loading each item's path into a data-bound image with Glide. Orientation is the
 * shared state. getLayoutManager uses it to pick one of two prebuilt grid managers, setOrientation
 * swaps the manager on the attached RecyclerView, and the spacing decoration reads it on each
 * offset pass. The decoration is added on attach and removed on detach, and a failed image load
 * removes that item from the adapter.
 */
package com.welrovik.filterloop.ui.adapters

import android.content.Context
import android.content.res.Configuration
import android.databinding.DataBindingUtil
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.LayoutManager
import android.util.Log
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.welrovik.basecomponents.adapters.BaseAdapter
import com.welrovik.basecomponents.utils.Utils
import com.welrovik.filterloop.databinding.ItemGalleryBinding
import com.welrovik.filterloop.mvp.model.GalleryModel

class GalleryAdapter : BaseAdapter<GalleryModel> {


    /**
     * One decoration instance, so the object added in onAttachedToRecyclerView is the same one
     * removed in onDetachedFromRecyclerView.
     */
    private val decoration: RecyclerView.ItemDecoration
    private var orientation = Configuration.ORIENTATION_PORTRAIT
    private var portraitLayoutManager: LayoutManager
    private var landscapeLayoutManager: LayoutManager
    /**
     * Stored on attach so that setOrientation can swap the layout manager; it is null until then.
     */
    private var recycler: RecyclerView? = null

    /**
     * setHasStableIds is called here because RecyclerView rejects that call once an observer is
     * registered.
     */
    constructor(layoutID: Int, context: Context, orientation: Int) : super(layoutID, context) {
        decoration = SpacesItemDecoration(Utils.dpToPx(2, getContext()))
        portraitLayoutManager = GridLayoutManager(getContext(), 3)
        landscapeLayoutManager = GridLayoutManager(getContext(), 5)
        setHasStableIds(true)
        this.orientation = orientation
    }

    /**
     * This constructor leaves orientation at its portrait default, so the grid starts with 3
     * columns until setOrientation is called.
     */
    constructor(originalItems: List<GalleryModel>, layoutID: Int, context: Context) : super(originalItems, layoutID, context) {
        decoration = SpacesItemDecoration(Utils.dpToPx(2, getContext()))
        portraitLayoutManager = GridLayoutManager(getContext(), 3)
        landscapeLayoutManager = GridLayoutManager(getContext(), 5)
        setHasStableIds(true)
    }


    override fun getLayoutManager(context: Context): LayoutManager {
        return when (orientation) {
            Configuration.ORIENTATION_UNDEFINED, Configuration.ORIENTATION_PORTRAIT -> portraitLayoutManager

            Configuration.ORIENTATION_LANDSCAPE -> landscapeLayoutManager
            else -> portraitLayoutManager
        }
    }

    override fun createViewHolder(v: View): BaseAdapter<GalleryModel>.BaseRecycleViewHolder<GalleryModel> {
        return GalleryViewHolder(v)
    }

    /**
     * Stable ids come from the model's id, so ids must be unique in the list for RecyclerView to
     * keep views matched to items.
     */
    override fun getItemId(position: Int): Long {
        return originalItems[position].id
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addItemDecoration(decoration)
        recycler = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeItemDecoration(decoration)
    }

    /**
     * If the adapter is attached, this installs the matching grid manager, and the decoration uses
     * the new orientation on the next layout pass.
     */
    fun setOrientation(orientation: Int) {
        Log.d("logd", "orientation = [" + orientation + "]")
        this.orientation = orientation
        if (recycler != null) {
            recycler!!.layoutManager = getLayoutManager(getContext())
        }
    }

    inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        /**
         * Every item gets space on top, and its side gaps are split by column. A position of -1,
         * for a view no longer in the adapter, gives column -1, which takes the middle branch in
         * portrait and gets no side gaps in landscape.
         */
        override fun getItemOffsets(outRect: Rect,view: View,parent: RecyclerView, state: RecyclerView.State?) {
            // column of the item within its grid row
            val column = parent.getChildAdapterPosition(view) % spanForOrientation(orientation)

            outRect.top = space
            when (orientation) {
                Configuration.ORIENTATION_UNDEFINED, Configuration.ORIENTATION_PORTRAIT -> {
                    when (column) {
                        // With space = 6 px, column 0 gets right 4, column 2 gets left 4, and the
                        // middle column gets 6 - 4 = 2 on each side, so each gap between columns
                        // totals 6.
                        0 -> outRect.right = space * 2 / 3
                        2 -> outRect.left = space * 2 / 3
                        else -> {
                            outRect.left = space - space * 2 / 3
                            outRect.right = space - space * 2 / 3
                        }
                    }
                }
                Configuration.ORIENTATION_LANDSCAPE -> {
                    when (column) {
                        // With space = 6 px, the side offsets are 0|4, 2|4, 2|2, 4|2 and 4|0 for
                        // columns 0 to 4, so each gap between neighbours adds up to 6.
                        0 -> outRect.right = space * 4 / 5
                        4 -> outRect.left = space * 4 / 5
                        1 -> {
                            outRect.left = space - space * 4 / 5
                            outRect.right = space * 2 / 3
                        }
                        2 -> {
                            outRect.left = space - space * 2 / 3
                            outRect.right = space - space * 2 / 3
                        }
                        3 -> {
                            outRect.right = space - space * 4 / 5
                            outRect.left = space * 2 / 3
                        }
                    }
                }
            }
        }
    }

    inner class GalleryViewHolder(view: View) : BaseAdapter<GalleryModel>.BaseRecycleViewHolder<GalleryModel>(view) {

        private var binding: ItemGalleryBinding? = null

        init {
            binding = DataBindingUtil.bind(view)
        }

        override fun hold(item: GalleryModel, position: Int) {
            if (binding != null && binding!!.image != null) {
                // frame(1) takes the frame at 1 microsecond when the path is a video. RGB_565 uses
                // half the memory per pixel of ARGB_8888, and quality 40 applies when Glide
                // encodes a transformed image into its disk cache.
                Glide.with(getContext())
                        .load(item.path)
                        .apply(RequestOptions()
                                .frame(1)
                                .format(DecodeFormat.PREFER_RGB_565)
                                .encodeQuality(40))
                        .listener(SimpleRequestListener(item))
                        .into(binding!!.image)
            }

        }
    }


    private inner class SimpleRequestListener(private val item: GalleryModel) : RequestListener<Drawable> {

        /**
         * Removes the item whose path failed to load. Returning false lets Glide run its normal
         * error handling on the target.
         */
        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            remove(item)
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            return false
        }
    }

    companion object {

        /**
         * Column count matching the grid managers, 5 for landscape and 3 otherwise. For example,
         * position 7 is column 1 in portrait and column 2 in landscape.
         */
        fun spanForOrientation(orientation: Int): Int {
            return if (orientation == Configuration.ORIENTATION_LANDSCAPE) 5 else 3
        }
    }
}
