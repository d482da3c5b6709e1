/*
 * Shows AlbumModel entries in a grid, two columns in portrait and three in landscape, loading each
 * album's preview from its path with Glide. The orientation field drives both getLayoutManager and
 * the column offsets in SpacesItemDecoration. setOrientation swaps the layout manager on the
 * RecyclerView last seen in onAttachedToRecyclerView. When a preview fails to load, the album is
 * removed from the adapter.
 */
package com.welrovik.filterloop.ui.adapters

import android.content.Context
import android.content.res.Configuration
import android.databinding.DataBindingUtil
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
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
import com.welrovik.filterloop.databinding.ItemAlbumBinding
import com.welrovik.filterloop.mvp.model.AlbumModel

class AlbumAdapter : BaseAdapter<AlbumModel> {
    private var recycler: RecyclerView? = null
    private var decoration = SpacesItemDecoration(Utils.dpToPx(2, context))
    /**
     * Only the second constructor and setOrientation change this. The decoration reads it at
     * layout time, so the offsets follow its current value.
     */
    private var orientation: Int = Configuration.ORIENTATION_PORTRAIT
    /**
     * Both grid managers are built once and reused, so switching orientation back and forth
     * creates no new managers.
     */
    private var portraitLayoutManager: GridLayoutManager = GridLayoutManager(context, 2)
    private var landscapeLayoutManager: GridLayoutManager = GridLayoutManager(context, 3)


    init {
        setHasStableIds(true)

    }


    constructor(originalItems: MutableList<AlbumModel>, layoutID: Int, context: Context) : super(originalItems, layoutID, context)
    /**
     * Property initialisers and the init block run before this body, so both layout managers
     * already exist when orientation is assigned.
     */
    constructor(layoutID: Int, context: Context, orientation: Int) : super(layoutID, context) {
        this.orientation = orientation
    }

    override fun getLayoutManager(context: Context): RecyclerView.LayoutManager {
        return when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> portraitLayoutManager
            Configuration.ORIENTATION_LANDSCAPE -> landscapeLayoutManager
            // UNDEFINED and any unknown value fall back to the two-column portrait grid.
            Configuration.ORIENTATION_UNDEFINED -> portraitLayoutManager
            else -> portraitLayoutManager
        }

    }

    override fun createViewHolder(v: View): BaseAdapter<AlbumModel>.BaseRecycleViewHolder<AlbumModel> = AlbumViewHolder(v)

    /**
     * Indexes originalItems directly by adapter position, so position must lie within that list.
     */
    override fun getItemId(position: Int): Long = originalItems[position].id

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addItemDecoration(decoration)
        recycler = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeItemDecoration(decoration)
    }

    fun setOrientation(orientation: Int) {
        this.orientation = orientation
        // Does nothing before the first attach. The decoration is not re-added, because its
        // offsets read orientation directly.
        recycler?.setLayoutManager(getLayoutManager(context))

    }


    inner class AlbumViewHolder(view: View) : BaseRecycleViewHolder<AlbumModel>(view) {
        /**
         * bind returns null when the view is not a data-binding layout root; the safe calls in
         * hold then skip the work.
         */
        private var binding = DataBindingUtil.bind<ItemAlbumBinding>(view)

        override fun hold(item: AlbumModel, position: Int) {
            binding?.name?.text = item.name
            binding?.image?.let {
                // frame(1L) asks for the frame at 1 microsecond when the path is a video. RGB_565
                // uses 2 bytes per pixel instead of 4. encodeQuality(40) applies when Glide writes
                // a re-encoded bitmap to its disk cache.
                Glide.with(context)
                        .asDrawable()
                        .load(item.path)
                        .apply(RequestOptions()
                                .frame(1L)
                                .format(DecodeFormat.PREFER_RGB_565)
                                .encodeQuality(40)
                        )
                        .listener(SimpleRequestListener(item))
                        .into(it)
            }


        }


    }

    // Drops albums whose preview cannot be loaded
    private inner class SimpleRequestListener(private val item: AlbumModel) : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            // Removing the item shrinks the grid, so a broken path leaves no empty cell behind.
            remove(item)
            // Returning false lets Glide still pass the failure on to the target.
            return false

        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            // Returning false lets Glide set the drawable into the ImageView as usual.
            return false
        }


    }

    inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            val position = parent.getChildAdapterPosition(view)
            // In two-column modes, even positions (left column) get space on the right and odd
            // positions get space on the left. The inner gap is then 2*space, which matches the
            // 2*space top gap.
            when (orientation) {

                Configuration.ORIENTATION_UNDEFINED -> {
                    if (position % 2 == 0) {
                        outRect.right = space
                        outRect.top = space * 2
                    } else {
                        outRect.top = space * 2
                        outRect.left = space
                    }
                }
                Configuration.ORIENTATION_PORTRAIT -> {
                    if (position % 2 == 0) {
                        outRect.right = space
                        outRect.top = space * 2
                    } else {
                        outRect.top = space * 2
                        outRect.left = space
                    }
                }
                Configuration.ORIENTATION_LANDSCAPE -> {
                    // With space 6 and integer division, 2*6/3 = 4, so the columns get 4 | 2,2 |
                    // 4. Both inner gaps are 6, and each cell gives up the same 4 px.
                    when (position % 3) {
                        0 -> {
                            outRect.right = space * 2 / 3
                        }
                        2 -> {
                            outRect.left = space * 2 / 3
                        }
                        else -> {
                            outRect.left = space - space * 2 / 3
                            outRect.right = space - space * 2 / 3
                        }
                    }
                    outRect.top = space * 2

                }

            }

        }
    }

}
