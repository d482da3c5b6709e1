/*
 * Binds StoreModel items to store card views for a BaseAdapter-based list. Subclasses supply the
 * view ids, a placeholder drawable and the price label colors. The holder constructor sizes the
 * card and finds its views through initialize. hold then fills the card for each item: it logs an
 * impression event, loads the preview with Glide, and colors and labels the price according to the
 * model's type.
 */
package com.welrovik.ultralabtools.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welrovik.basecomponents.adapters.BaseAdapter;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.tasks.events.EventHandler;

import java.util.List;

public abstract class BaseAbstractStoreAdapter extends BaseAdapter<StoreModel> {

    public BaseAbstractStoreAdapter(List<StoreModel> itemList, int cardCount, Context context) {
        super(itemList, cardCount, context);
    }

    public BaseAbstractStoreAdapter(int cardCount, Context context) {
        super(cardCount, context);
    }

    /**
     * Holder for one store card. Each concrete subclass maps its own layout through the abstract
     * id, color and background getters.
     */
    public abstract class StoreViewHolder extends BaseAdapter<StoreModel>.BaseRecycleViewHolder<StoreModel> {
        protected ImageView image;
        protected Drawable itemBack;
        protected TextView title;
        protected TextView size;
        protected TextView author;
        protected TextView price;

        public StoreViewHolder(View itemView) {
            super(itemView);
            // Sets the card height to 70% of the screen width, truncated to an int, so cards keep
            // the same shape on any screen. For example, a screen 1080 px wide gives 1080 * 0.7 =
            // 756 px.
            itemView.getLayoutParams().height = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.7);
            itemView.invalidate();
            // The background is fetched before initialize and inside this superclass constructor.
            // Subclass overrides therefore run before the subclass's own instance fields are
            // assigned, and must not depend on them.
            itemBack = getItemBackground();
            initialize(itemView);
        }

        protected abstract Drawable getItemBackground();

        protected abstract @IdRes int getImageId();

        protected abstract @IdRes int getTitleId();

        protected abstract @IdRes int getSizeId();

        protected abstract @IdRes int getAuthorId();

        protected abstract @IdRes int getPriceId();

        protected abstract @ColorRes int getColorLabelAction();

        protected abstract @ColorRes int getColorLabelBuy();

        protected abstract @ColorRes int getColorLabelFree();

        /**
         * One color serves the PURCHASED, DOWNLOADED and DOWNLOADING states in hold.
         */
        protected abstract @ColorRes int getColorLabelDownloaded();

        /**
         * Resolves the views from the subclass ids. An id that is absent from the layout leaves
         * its field null, and setText and setPriceColor then skip that view.
         */
        protected void initialize(View v) {
            image = v.findViewById(getImageId());
            title = v.findViewById(getTitleId());
            size = v.findViewById(getSizeId());
            author = v.findViewById(getAuthorId());
            price = v.findViewById(getPriceId());
        }


        @Override
        public void hold(StoreModel model, int position) {

            // Fires on every bind, so a card that is scrolled back into view logs a new
            // impression.
            EventHandler.event(EventHandler.Events.EVENT_PACK_IMPRESSION, getContext(), model.getProductId());

            String packSize = model.getSize() + " " + getContext().getString(R.string.effects_included);
            String author = "BY " + model.getPackAuthor().toUpperCase();

            // Shows the placeholder first, so a recycled holder does not keep showing the previous
            // item's image while Glide loads the new preview.
            if (image != null) {
                image.setImageDrawable(itemBack);
            }
            Glide.with(getContext()).load(model.getPackPreview()).into(image);
            setText(title, model.getPackTitle().toUpperCase());
            setText(size, packSize.toUpperCase());
            setText(this.author, author);

            // ACTION, FREE and PAID show the model's display price in their own colors. PURCHASED
            // shows the price in the downloaded color. DOWNLOADED and DOWNLOADING replace the
            // price with a fixed string. Any other type leaves the price view as the previous bind
            // left it.
            switch (model.getType()) {
                case ACTION:
                    setPriceColor(getContext().getResources().getColor(getColorLabelAction()));
                    setText(price, model.getDisplayPackPrice().toUpperCase());
                    break;
                case FREE:
                    setPriceColor(getContext().getResources().getColor(getColorLabelFree()));
                    setText(price, model.getDisplayPackPrice().toUpperCase());
                    break;
                case PAID:
                    setPriceColor(getContext().getResources().getColor(getColorLabelBuy()));
                    setText(price, model.getDisplayPackPrice().toUpperCase());
                    break;
                case PURCHASED:
                    setPriceColor(getContext().getResources().getColor(getColorLabelDownloaded()));
                    setText(price, model.getDisplayPackPrice().toUpperCase());
                    break;
                case DOWNLOADED:
                    setPriceColor(getContext().getResources().getColor(getColorLabelDownloaded()));
                    setText(price, getContext().getResources().getString(R.string.downloaded));
                    break;
                case DOWNLOADING:
                    setPriceColor(getContext().getResources().getColor(getColorLabelDownloaded()));
                    setText(price, getContext().getResources().getString(R.string.downloading));
                    break;
                default:
                    break;
            }
        }

        /**
         * Applies the color only when a price view exists.
         */
        protected void setPriceColor(@ColorInt int color) {
            try {
                if (price != null)
                    price.setTextColor(color);
            } catch (Resources.NotFoundException e) {
            }
        }

        /**
         * Sets text only when the view exists, so a layout may omit any of the text fields.
         */
        protected void setText(TextView textView, String text) {
            if (textView != null) {
                textView.setText(text);
            }
        }
    }
}
