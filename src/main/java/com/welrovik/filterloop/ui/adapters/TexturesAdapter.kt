/*
 * Shows texture thumbnails in a horizontal RecyclerView list. Each TexturesViewHolder binds one
 * TextureModel, and a shared SpacesItemDecoration spaces the rows. The decoration is added when
 * the adapter attaches to a RecyclerView and removed when it detaches, so the adapter holds it
 * only while attached.
 */
package com.welrovik.filterloop.ui.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.welrovik.basecomponents.adapters.BaseAdapter
import com.welrovik.basecomponents.utils.Utils
import com.welrovik.filterloop.R
import com.welrovik.filterloop.models.TextureModel

/**
 * Textures adapter
 */
class TexturesAdapter : BaseAdapter<TextureModel> {

    /**
     * One decoration of 8 dp in pixels is shared by every row. It is kept as a field so
     * onDetachedFromRecyclerView can remove the same instance.
     */
    private val decoration = SpacesItemDecoration(Utils.dpToPx(8, context))

    inner class TexturesViewHolder(itemView: View) : BaseRecycleViewHolder<TextureModel>(itemView) {
        private val texturesMode: AppCompatTextView = itemView.findViewById(R.id.mode)
        private val filterTitle: AppCompatTextView = itemView.findViewById(R.id.title)
        private val imageView: ImageView = itemView.findViewById(R.id.image)

        // Both branches set the title colour and the mode label, because a recycled row keeps
        // whatever state the previous item left in it.
        override fun hold(item: TextureModel, position: Int) {
            if (item.isSelected) {
                filterTitle.setTextColor(Color.WHITE)
                texturesMode.visibility = View.VISIBLE
                texturesMode.text = item.textureName
            } else {
                filterTitle.setTextColor(context.resources.getColor(R.color.inactive_text))
                // GONE rather than INVISIBLE, so an unselected row reserves no space for the
                // label.
                texturesMode.visibility = View.GONE
            }

            // Upper-cases in the default locale and turns each underscore into a space, so
            // "warm_tone" becomes "WARM TONE".
            filterTitle.text = item.name.toUpperCase().replace("_".toRegex(), " ")

            Log.d("logd", "hold " + hasStableIds())

            Log.d("logd", "item = [" + item + "], position = [" + position + "], id = " + getItemId(position))

            // Asset items are loaded from a parsed Uri, and others from the raw path string.
            // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, and quality 80 applies
            // when Glide encodes the bitmap.
            Glide.with(context)
                .load(if (item.isFromAssets) Uri.parse(item.path) else item.path)
                .apply(RequestOptions().format(DecodeFormat.PREFER_RGB_565).encodeQuality(80))
                .into(imageView)
        }
    }

    inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        /**
         * Every row gets a left gap of twice the space and one space at top and bottom. Only the
         * last adapter position also gets a right gap. With 8 dp, rows sit 16 dp apart and the
         * list ends 16 dp from its edge.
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

    /**
     * Both constructors enable stable ids, so RecyclerView keys rows by getItemId, which this
     * class does not override.
     */
    constructor(layoutID: Int, context: Context) : super(layoutID, context) {
        setHasStableIds(true)
    }

    constructor(originalItems: List<TextureModel>, layoutID: Int, context: Context) : super(originalItems, layoutID, context) {
        setHasStableIds(true)
    }

    /**
     * Horizontal and not reversed, so position 0 sits at the start edge.
     */
    override fun getLayoutManager(context: Context): RecyclerView.LayoutManager {
        return LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    }

    /**
     * Adding here and removing in onDetachedFromRecyclerView keeps the offsets from stacking when
     * the adapter is attached again.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addItemDecoration(decoration)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeItemDecoration(decoration)
    }

    /**
     * The row view must contain the mode, title and image views, because the holder looks them up
     * when it is constructed.
     */
    override fun createViewHolder(v: View): BaseRecycleViewHolder<TextureModel> {
        return TexturesViewHolder(v)
    }
}
