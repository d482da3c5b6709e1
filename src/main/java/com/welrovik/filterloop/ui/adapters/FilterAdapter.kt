/*
 * Lists a pack's filters horizontally with spacing, rendering each row's thumbnail by loading the
 * photo given to setPhotoPath through a GPU transformation built from that row's FilterModel. Rows
 * also get a formatted name, a white title when selected and a badge for paid filters. Until
 * setPhotoPath is called, Glide is given a null path.
 */
package com.welrovik.filterloop.ui.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.welrovik.basecomponents.adapters.BaseAdapter
import com.welrovik.basecomponents.utils.Utils
import com.welrovik.filterloop.R
import com.welrovik.ultralabtools.gpu.transformations.GPUFilterTransformation
import com.welrovik.ultralabtools.models.FilterModel
import com.welrovik.ultralabtools.models.Price

/**
 * Filters of one pack. Each thumbnail is the current photo with that filter applied.
 */
class FilterAdapter(layoutID: Int, context: Context) : BaseAdapter<FilterModel>(layoutID, context) {

    /**
     * One decoration instance is kept so that onDetachedFromRecyclerView removes exactly what
     * onAttachedToRecyclerView added. 8 dp becomes the base space in pixels.
     */
    private val decoration = SpacesItemDecoration(Utils.dpToPx(8, context))
    private var photoPath: String? = null

    fun setPhotoPath(path: String) {
        photoPath = path
        // Rebinds every row, since every thumbnail is rendered from this photo.
        notifyDataSetChanged()
    }

    override fun createViewHolder(v: View): BaseRecycleViewHolder<FilterModel> = FilterViewHolder(v)

    override fun getLayoutManager(context: Context): RecyclerView.LayoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addItemDecoration(decoration)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeItemDecoration(decoration)
    }

    inner class FilterViewHolder(itemView: View) : BaseRecycleViewHolder<FilterModel>(itemView) {
        private val filterTitle: AppCompatTextView = itemView.findViewById(R.id.title)
        private val mode: AppCompatTextView = itemView.findViewById(R.id.mode)
        private val imageView: ImageView = itemView.findViewById(R.id.image)
        private val status: AppCompatImageView = itemView.findViewById(R.id.status_top)
        private val statusSub: AppCompatImageView = itemView.findViewById(R.id.status_bottom)

        override fun hold(item: FilterModel, position: Int) {
            // The selected filter's title is white and all others use inactive_text.
            if (item.isSelected)
                filterTitle.setTextColor(Color.WHITE)
            else
                filterTitle.setTextColor(context.resources.getColor(R.color.inactive_text))
            // Underscores become spaces after upper-casing, so "warm_tone" is shown as "WARM
            // TONE".
            filterTitle.text = item.name.toUpperCase().replace("_".toRegex(), " ")
            // The mode label and the bottom status icon are hidden for every row.
            mode.visibility = View.GONE
            statusSub.visibility = View.GONE
            // Paid filters carry the paid badge; Try replaces Apply for them.
            if (item.price == Price.PAID) {
                status.visibility = View.VISIBLE
                status.setImageResource(R.drawable.status_paid)
            } else {
                // Holders are recycled, so a free filter bound into a holder that last showed a
                // paid one would keep the badge without this branch.
                status.visibility = View.GONE
            }

            // The transformation is created per row from its FilterModel, so each row renders its
            // own filtered version of the same photo.
            Glide.with(context)
                    .load(photoPath)
                    .apply(RequestOptions.bitmapTransform(GPUFilterTransformation(context, item)))
                    .into(imageView)
        }
    }

    /**
     * Every item gets 2 × space on the left and space above and below. Only the last item also
     * gets 2 × space on the right. With 8 dp, neighbours sit 16 dp apart and the strip has 16 dp
     * at both ends.
     */
    inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.left = space * 2
            outRect.bottom = space
            outRect.top = space
            // Compares the view's adapter position with the adapter's last index, so the extra
            // right offset follows the data rather than the visible children.
            if (parent.getChildAdapterPosition(view) == itemCount - 1) {
                outRect.right = space * 2
            }
        }
    }
}
