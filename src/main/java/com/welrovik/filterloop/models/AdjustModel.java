/*
 * Describes one entry in the adjustment picker: its label, icon resource, the FilterAdjuster mode
 * it drives, whether it is free or paid, and whether it is selected. As a DelegatedItem it binds
 * itself into the item_filter row layout. populate builds the fixed list of entries offered to the
 * user.
 */
package com.welrovik.filterloop.models;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welrovik.filterloop.R;
import com.welrovik.filterloop.ui.adapters.delegates.DelegatedItem;
import com.welrovik.ultralabtools.models.Price;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AdjustModel implements DelegatedItem {
    private String name;
    private int image;
    private FilterAdjuster.AdjustMode adjustMode;
    /**
     * Defaults to FREE, so only the constructor that takes a Price can produce a paid entry.
     */
    private Price price = Price.FREE;
    private boolean selected;

    /**
     * Leaves name null and image 0. hold calls getName().toUpperCase(), so an item made this way
     * needs setName before it is bound to a view.
     */
    public AdjustModel(FilterAdjuster.AdjustMode adjustType) {
        adjustMode = adjustType;
    }

    public AdjustModel(String name, int image, FilterAdjuster.AdjustMode adjustType) {
        this.name = name;
        this.image = image;
        this.adjustMode = adjustType;
    }

    public AdjustModel(String name, int image, FilterAdjuster.AdjustMode adjustType, Price price) {
        this.name = name;
        this.image = image;
        this.adjustMode = adjustType;
        this.price = price;
    }

    public AdjustModel(boolean selected, String name, int image, FilterAdjuster.AdjustMode adjustType) {
        this.selected = selected;
        this.name = name;
        this.image = image;
        this.adjustMode = adjustType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public FilterAdjuster.AdjustMode getAdjustMode() {
        return adjustMode;
    }

    public void setAdjustMode(FilterAdjuster.AdjustMode adjustMode) {
        this.adjustMode = adjustMode;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void setPrice(Price price) {
        this.price = price;
    }

    @Override
    public Price getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "AdjustModel{" +
                "name='" + name + '\'' +
                '}';
    }

    /**
     * Equality and hashCode use only the name. Two items with the same label but a different mode,
     * icon or price count as equal, and two items with null names are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;

        AdjustModel that = (AdjustModel) o;

        return !(name != null ? !name.equals(that.name) : that.name != null);

    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    /**
     * Returns a new list of ten entries on each call. The first six use the free default; the
     * remaining four are built with Price.PAID.
     */
    public static List<AdjustModel> populate() {
        List<AdjustModel> filters = new ArrayList<>();
        filters.add(new AdjustModel("Sharpen", R.drawable.ic_sharpen, FilterAdjuster.AdjustMode.Sharpen));
        filters.add(new AdjustModel("Contrast", R.drawable.ic_contrast, FilterAdjuster.AdjustMode.Contrast));
        filters.add(new AdjustModel("Brightness", R.drawable.ic_brightness, FilterAdjuster.AdjustMode.Brightness));
        filters.add(new AdjustModel("Hue", R.drawable.ic_hue, FilterAdjuster.AdjustMode.Hue));
        filters.add(new AdjustModel("Saturation", R.drawable.ic_saturation, FilterAdjuster.AdjustMode.Saturation));
        filters.add(new AdjustModel("Exposure", R.drawable.ic_exposure, FilterAdjuster.AdjustMode.Exposure));
        filters.add(new AdjustModel("Temperature", R.drawable.ic_temp, FilterAdjuster.AdjustMode.Temperature, Price.PAID));
        filters.add(new AdjustModel("Tone", R.drawable.ic_tones, FilterAdjuster.AdjustMode.Tone, Price.PAID));
        // The "Grain" entry is wired to AdjustMode.Vibrance, so its slider runs VibranceAdjuster's
        // -2 to 2 mapping.
        filters.add(new AdjustModel("Grain", R.drawable.ic_grain, FilterAdjuster.AdjustMode.Vibrance, Price.PAID));
        filters.add(new AdjustModel("SkinTone", R.drawable.ic_skin_tone, FilterAdjuster.AdjustMode.SkinTone, Price.PAID));
        return filters;
    }

    @Override
    public void hold(@NotNull View v) {
        // A selected item's title is white, and others use the inactive_text color. The title text
        // itself is upper-cased from the name.
        if (isSelected()) {
            ((TextView) v.findViewById(R.id.title)).setTextColor(Color.WHITE);
        } else {
            ((TextView) v.findViewById(R.id.title)).setTextColor(v.getResources().getColor(R.color.inactive_text));
        }
        ((TextView) v.findViewById(R.id.title)).setText(getName().toUpperCase());
        final CircleImageView view = v.findViewById(R.id.image);
        // Circular cropping is turned off so the icon resource is drawn unclipped inside the
        // CircleImageView.
        view.setDisableCircularTransformation(true);
        // getImage is a drawable resource id, which Glide loads directly.
        Glide.with(v).load(getImage()).into(view);
    }

    @Override
    public int itemViewType() {
        // The delegated adapter uses this constant to pick the delegate, so it must not collide
        // with another DelegatedItem's view type.
        return 15;
    }

    @Override
    public int layoutId() {
        // hold expects this layout to contain a TextView with id title and a CircleImageView with
        // id image.
        return R.layout.item_filter;
    }
}
