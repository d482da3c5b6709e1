/*
 * Lists filter packs in a horizontal strip. Each holder shows a circular preview and the pack
 * name, and pre-installed packs also get a status icon chosen by price and app build. The adapter
 * supplies a horizontal LinearLayoutManager and a spacing decoration, which is added when the
 * adapter attaches to a RecyclerView and removed when it detaches.
 */
package com.welrovik.filterloop.ui.adapters

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.LayoutManager
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.welrovik.basecomponents.adapters.BaseAdapter
import com.welrovik.basecomponents.utils.Utils
import com.welrovik.filterloop.R
import com.welrovik.filterloop.common.AppConfigUtils
import com.welrovik.ultralabtools.models.AbstractPackModel
import com.welrovik.ultralabtools.models.FiltersPackModel
import com.welrovik.ultralabtools.models.Price

import de.hdodenhof.circleimageview.CircleImageView

class PreviewFiltersAdapter : BaseAdapter<FiltersPackModel> {


    private var decoration: RecyclerView.ItemDecoration

    constructor(layoutID: Int, context: Context) : super(layoutID, context) {
        // 8 dp converted to pixels, which the decoration doubles for the side margins.
        decoration = SpacesItemDecoration(Utils.dpToPx(8, getContext()))
    }

    constructor(originalItems: List<FiltersPackModel>, layoutID: Int, context: Context) : super(originalItems, layoutID, context) {
        decoration = SpacesItemDecoration(Utils.dpToPx(8, getContext()))
    }

    override fun createViewHolder(v: View): BaseAdapter<FiltersPackModel>.BaseRecycleViewHolder<FiltersPackModel> {
        return PreviewViewHolder(v)
    }

    /**
     * A new manager is created on every call.
     */
    override fun getLayoutManager(context: Context): LayoutManager {
        return LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addItemDecoration(decoration)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeItemDecoration(decoration)
    }


    /**
     * Ids come from the hash of the preview path, so two packs with the same preview path get the
     * same id.
     */
    override fun getItemId(position: Int): Long {
        return originalItems[position]!!.previewPhoto.hashCode().toLong()
    }

    inner class PreviewViewHolder(itemView: View) : BaseAdapter<FiltersPackModel>.BaseRecycleViewHolder<FiltersPackModel>(itemView) {
        private val status: AppCompatImageView
        private val statusSub: AppCompatImageView
        private val filterTitle: AppCompatTextView
        private val imageView: CircleImageView

        init {
            status = itemView.findViewById(R.id.status_top)
            filterTitle = itemView.findViewById(R.id.title)
            imageView = itemView.findViewById(R.id.image)
            statusSub = itemView.findViewById(R.id.status_bottom)
        }

        override fun hold(item: FiltersPackModel, position: Int) {
            // Example: the pack name "vintage_pack" is shown as "VINTAGE PACK".
            filterTitle.text = item.packName.toUpperCase().replace("_".toRegex(), " ")

            // Asset and pre-installed previews are parsed as a Uri. Other previews load from the
            // path string with RGB_565 and encode quality 80. With no preview, the view is cleared
            // so a recycled holder does not keep the previous pack's image.
            if (item.isFromAssets || item.packState == AbstractPackModel.PackState.PRE_INSTALLED) {
                Glide.with(getContext()).load(Uri.parse(item.previewPhoto)).into(imageView)
            } else if (item.previewPhoto != null) {

                Glide.with(getContext())
                        .load(item.previewPhoto)
                        .apply(RequestOptions()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .encodeQuality(80))
                        .into(imageView)

            } else {
                Glide.with(getContext()).clear(imageView)
            }

            // Only pre-installed packs show the top status icon, and the bottom icon stays hidden
            // in both branches.
            if (item.packState == AbstractPackModel.PackState.PRE_INSTALLED) {
                status.visibility = View.VISIBLE
                statusSub.visibility = View.GONE

                // The build changes only the ACTION icon: PRO shows the paid icon, and FREE and
                // SUBS show the action icon. FREE and PAID prices show the download icon in every
                // build.
                when (AppConfigUtils.currentBuild)
                {
                    AppConfigUtils.Builds.PRO->{
                        when (item.price){
                            Price.FREE-> status.setImageResource(R.drawable.status_download)
                            Price.ACTION-> status.setImageResource(R.drawable.status_paid)
                            Price.PAID-> status.setImageResource(R.drawable.status_download)
                        }
                    }
                    AppConfigUtils.Builds.FREE, AppConfigUtils.Builds.SUBS->
                    {
                        when (item.price){
                            Price.FREE-> status.setImageResource(R.drawable.status_download)
                            Price.ACTION-> status.setImageResource(R.drawable.status_action)
                            Price.PAID-> status.setImageResource(R.drawable.status_download)
                        }
                    }
                }



            } else {
                statusSub.visibility = View.GONE
                status.visibility = View.GONE
            }
        }

    }

    inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        /**
         * Each item gets twice the space on its left and one space above and below. Only the last
         * item also gets twice the space on its right, so the strip ends with the margin it starts
         * with. With 8 dp this gives 16 dp at the sides and 8 dp above and below.
         */
        override fun getItemOffsets(outRect: Rect,view: View,parent: RecyclerView, state: RecyclerView.State?) {

            val position = parent.getChildAdapterPosition(view)

            outRect.left = space * 2
            outRect.bottom = space
            outRect.top = space

            if (position == itemCount - 1)
                outRect.right = space * 2
        }
    }
}
