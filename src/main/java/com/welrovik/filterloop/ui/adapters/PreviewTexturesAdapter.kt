/*
 * Shows texture packs as a horizontal strip of round preview images, each with an underscore-free
 * upper-case title and, for pre-installed packs only, a status badge. The adapter supplies the
 * horizontal LinearLayoutManager and a view holder per row, and it adds its spacing decoration
 * when attached to a RecyclerView and removes it when detached. The holder picks how the preview
 * is loaded from where the pack comes from, and it picks the badge from the app build and the
 * pack's price. The inner decoration reads the adapter's item count, so only the last item gets a
 * right margin.
 */
package com.welrovik.filterloop.ui.adapters

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.welrovik.basecomponents.adapters.BaseAdapter
import com.welrovik.basecomponents.utils.Utils
import com.welrovik.filterloop.R
import com.welrovik.filterloop.common.AppConfigUtils
import com.welrovik.filterloop.common.AppConfigUtils.Builds
import com.welrovik.filterloop.models.TexturePackModel
import com.welrovik.ultralabtools.models.AbstractPackModel
import com.welrovik.ultralabtools.models.Price

import de.hdodenhof.circleimageview.CircleImageView

class PreviewTexturesAdapter : BaseAdapter<TexturePackModel> {

    /**
     * The spacing is 8dp, converted to pixels once when the adapter is built. Gaps and outer
     * margins come to 2 × 8 = 16dp.
     */
    private var decoration: PreviewTexturesAdapter.SpacesItemDecoration? = SpacesItemDecoration(Utils.dpToPx(8, context))

    constructor(originalItems: List<TexturePackModel>, layoutID: Int, context: Context) : super(originalItems, layoutID, context)

    constructor(layoutID: Int, context: Context) : super(layoutID, context)

    override fun createViewHolder(v: View): BaseAdapter<TexturePackModel>.BaseRecycleViewHolder<TexturePackModel> {
        return PreviewTexturesViewHolder(v)
    }


    override fun getLayoutManager(context: Context): RecyclerView.LayoutManager {
        return LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The add here and the remove in onDetachedFromRecyclerView form a pair, so attaching the
        // adapter again does not stack a second set of offsets.
        recyclerView.addItemDecoration(decoration!!)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeItemDecoration(decoration!!)
    }

    override fun getItemId(position: Int): Long {
        val item = originalItems[position]
        // The id comes from the preview path's hash, so two packs that share a preview path get
        // the same id.
        return item.previewPhoto.hashCode().toLong()
    }

    inner class PreviewTexturesViewHolder(itemView: View) : BaseRecycleViewHolder<TexturePackModel>(itemView) {

        private val filterTitle: AppCompatTextView
        private val imageView: CircleImageView
        private val status: AppCompatImageView
        private val statusSub: AppCompatImageView

        init {
            filterTitle = itemView.findViewById(R.id.title)
            imageView = itemView.findViewById(R.id.image)
            status = itemView.findViewById(R.id.status_top)
            statusSub = itemView.findViewById(R.id.status_bottom)
        }

        override fun hold(item: TexturePackModel, position: Int) {

            // "neon_glow" becomes "NEON GLOW". toUpperCase follows the device's default locale.
            filterTitle.text = item.packName.toUpperCase().replace("_".toRegex(), " ")
            // Asset and pre-installed previews are parsed into a Uri. Other previews are loaded
            // from the raw string, decoded as RGB_565 (no alpha, half the memory of ARGB_8888) and
            // re-encoded at quality 80.
            if (item.isFromAssets || item.packState == AbstractPackModel.PackState.PRE_INSTALLED) {
                //load from assets
                Glide.with(context)
                        .load(Uri.parse(item.previewPhoto))
                        .into(imageView)
            } else {
                Glide
                        .with(context)
                        .load(item.previewPhoto)
                        .apply(
                                RequestOptions()
                                        .format(DecodeFormat.PREFER_RGB_565)
                                        .encodeQuality(80)
                        )
                        .into(imageView)
            }


            // Only pre-installed packs show a badge, and the lower status view is hidden in both
            // branches.
            if (item.packState == AbstractPackModel.PackState.PRE_INSTALLED) {
                status.visibility = View.VISIBLE
                statusSub.visibility = View.GONE
                // In every build, FREE and PAID packs show the download badge. ACTION packs show
                // the action badge in FREE and SUBS builds and the paid badge in PRO builds.
                when (AppConfigUtils.currentBuild) {
                    Builds.FREE, Builds.SUBS -> when (item.price) {
                        Price.FREE -> status.setImageResource(R.drawable.status_download)
                        Price.ACTION -> status.setImageResource(R.drawable.status_action)
                        Price.PAID -> status.setImageResource(R.drawable.status_download)
                    }
                    Builds.PRO -> when (item.price) {
                        Price.FREE -> status.setImageResource(R.drawable.status_download)
                        Price.ACTION -> status.setImageResource(R.drawable.status_paid)
                        Price.PAID -> status.setImageResource(R.drawable.status_download)
                    }
                }
            } else {
                // Both views must be hidden explicitly, because a recycled holder may still show
                // the badge of a pre-installed pack it bound earlier.
                statusSub.visibility = View.GONE
                status.visibility = View.GONE
            }
        }
    }


    inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            val itemPosition = parent.getChildAdapterPosition(view)

            // Every item gets 2×space on its left and space above and below. RecyclerView clears
            // the rect before each call, so the right stays 0 except on the last item. With space
            // = 8dp, each gap is the next item's 16dp left margin.
            outRect.left = space * 2
            outRect.bottom = space
            outRect.top = space
            // The last item gets a matching right margin of 2×space, so the strip ends with the
            // same 16dp as it starts.
            if (itemPosition == itemCount - 1) {
                outRect.right = space * 2
            }
        }
    }


}
