/*
 * Shows CustomTextureModel items in a horizontal list, with spacing added on attach and removed on
 * detach. Texture images are loaded by the static "imagePath" binding adapter, which data-binding
 * layouts can call with a CircleImageView and a path.
 */
package com.welrovik.filterloop.ui.adapters

import android.content.Context
import android.databinding.BindingAdapter
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.welrovik.basecomponents.adapters.BaseAdapter
import com.welrovik.basecomponents.utils.Utils
import com.welrovik.filterloop.R
import com.welrovik.filterloop.models.CustomTextureModel

import de.hdodenhof.circleimageview.CircleImageView

class DBLExposureAdapter(layoutID: Int, context: Context) : BaseAdapter<CustomTextureModel>(layoutID, context) {
    private val decoration = SpacesItemDecoration(Utils.dpToPx(8, context))

    companion object {
        // @JvmStatic on a companion member makes this a static method, which data binding needs to
        // find the "imagePath" attribute handler.
        @BindingAdapter("imagePath")
        @JvmStatic fun load(view: CircleImageView, path: String?) {
            // Clearing first stops a recycled view from showing the previous texture while the new
            // load runs.
            view.setImageDrawable(null)
            // Glide.with(view) ties the request to the view's lifecycle. The placeholder shows
            // until the load finishes, and RGB_565 halves the bitmap memory.
            Glide.with(view)
                    .load(path)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.ct_drawable_back)
                            .encodeQuality(70)
                            .format(DecodeFormat.PREFER_RGB_565)
                    )
                    .into(view)
        }
    }

    override fun createViewHolder(v: View): BaseAdapter<CustomTextureModel>.BaseRecycleViewHolder<CustomTextureModel>
    = TexturesViewHolder(v)

    override fun getLayoutManager(context: Context): RecyclerView.LayoutManager
    = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Added here and removed on detach as a pair, so reattaching does not apply the offsets
        // twice.
        recyclerView.addItemDecoration(decoration)

    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeItemDecoration(decoration)

    }

    inner class TexturesViewHolder(itemView: View) : BaseRecycleViewHolder<CustomTextureModel>(itemView) {

        override fun hold(item: CustomTextureModel, position: Int) {
        }
    }

    inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            val position = parent.getChildAdapterPosition(view)
            outRect.left = space * 2
            outRect.bottom = space
            outRect.top = space
            // Only the last cell gets the extra 2*space on its right, so the row ends with the
            // same margin it starts with.
            if (position == itemCount - 1)
                outRect.right = space * 2
        }
    }
}
