/*
 * Binds StoreDetailModel items to detail cards and supplies a custom header for a BaseAdapter
 * list. Each item holder sizes its card to 70% of the screen width, shows a placeholder, and then
 * loads the item preview with Glide under an upper-cased title. The header holder sizes itself
 * from the screen height.
 */
package com.welrovik.ultralabtools.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welrovik.basecomponents.adapters.BaseAdapter;
import com.welrovik.ultralabtools.models.StoreDetailModel;

import java.util.List;

public abstract class BaseAbstractStoreInAdapter extends BaseAdapter<StoreDetailModel> {

    public BaseAbstractStoreInAdapter(List<StoreDetailModel> itemList, int cardCount, Context context) {
        super(itemList, cardCount, context);
    }

    public BaseAbstractStoreInAdapter(int cardCount, Context context) {
        super(cardCount, context);
    }


    /**
     * Returns this file's HeaderViewHolder, so the header gets its height rule instead of the base
     * one.
     */
    @NonNull
    @Override
    public HeaderViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    public abstract class StoreInViewHolder extends BaseAdapter<StoreDetailModel>.BaseRecycleViewHolder<StoreDetailModel> {
        protected ImageView image;
        protected Drawable itemBack;
        protected TextView name;


        public StoreInViewHolder(View itemView) {
            super(itemView);
            // Card height is 70% of the screen width, truncated. For example, a screen 1440 px
            // wide gives 1008 px.
            itemView.getLayoutParams().height = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.7);
            itemView.invalidate();
            itemBack = getItemBackground();
            initialize(itemView);
        }

        protected abstract Drawable getItemBackground();

        protected abstract @IdRes
        int getImageId();

        protected abstract @IdRes
        int getTitleId();

        protected void initialize(View v) {
            image = v.findViewById(getImageId());
            name = v.findViewById(getTitleId());
        }


        /**
         * Requires both views to be found in the layout and the model's title to be non-null,
         * since none of them is null-checked here.
         */
        @Override
        public void hold(StoreDetailModel model, int position) {

            name.setText(model.getTitle().toUpperCase());

            // The placeholder covers a recycled image until Glide finishes loading.
            image.setImageDrawable(itemBack);
            Glide.with(getContext()).load(model.getItemPreview()).into(image);

        }
    }

    public class HeaderViewHolder extends BaseAdapter.HeaderViewHolder {

        public HeaderViewHolder(View view) {
            super(view);
            // The header height is 75% of the screen height. For example, 1920 px gives 1440 px.
            itemView.getLayoutParams().height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.75);
            itemView.invalidate();
        }
    }
}
