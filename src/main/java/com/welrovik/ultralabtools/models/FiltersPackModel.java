/*
 * ActiveAndroid row in the "Packs" table for a filter pack, with its name, preview photo, price,
 * product id and install state. Its filters are loaded lazily from the "Filters" table by the
 * FiltersPackModel link column and kept in a field. Every call to getFilters copies the pack
 * preview path onto each filter, so the filters show the pack's preview. hasFilters reports only
 * whether that list has been loaded or set.
 */
package com.welrovik.ultralabtools.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

@Table(name = "Packs")
public class FiltersPackModel extends AbstractPackModel {

    @Column(name = "packName")
    private String packName;
    @Column(name = "previewPhoto")
    private String previewPhoto;

    @Column(name = "fromAssets")
    private boolean fromAssets = false;

    @Column(name = "packState")
    private PackState packState = PackState.INSTALLED;

    @Column(name = "price")
    private Price price = Price.FREE;

    @Column(name = "productId")
    private String productId;

    /**
     * Not a column. It stays null until getFilters queries the list or setFilters assigns one.
     */
    private List<FilterModel> filters;
    private boolean isSelected = false;

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public boolean isFromAssets() {
        return fromAssets;
    }

    public void setFromAssets(boolean fromAssets) {
        this.fromAssets = fromAssets;
    }

    /**
     * Queries the database once and reuses the list afterwards. A list given through setFilters is
     * returned without any query.
     */
    public List<FilterModel> getFilters() {
        if (filters == null) {
            filters = getMany(FilterModel.class, "FiltersPackModel");
        }
        // Runs on every call, so filters pick up a changed pack preview.
        for (FilterModel m : filters) {
            m.setPreviewPhotoPath(getPreviewPhoto());
        }
        return filters;
    }

    /**
     * True once a list is loaded or set, even if it is empty.
     */
    public boolean hasFilters() {
        return (filters != null);
    }

    public void setFilters(List<FilterModel> filters) {
        this.filters = filters;
    }

    @Override
    public int getPreviewPhotoResource() {
        // Packs have no drawable resource; their preview comes from getPreviewPhotoPath.
        return 0;
    }

    public void setPreviewPhoto(String previewPhoto) {
        this.previewPhoto = previewPhoto;
    }

    public String getPreviewPhoto() {
        return previewPhoto;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public PackState getPackState() {
        return packState;
    }

    public void setPackState(PackState packState) {
        this.packState = packState;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public String getPreviewPhotoPath() {
        return getPreviewPhoto();
    }

    /**
     * Prints the filters field as it is, without loading it, so it shows "null" until getFilters
     * or setFilters has run.
     */
    @Override
    public String toString() {
        return "FiltersPackModel{" +
                "packName='" + packName + '\'' +
                ", fromAssets=" + fromAssets +
                ", packState=" + packState +
                ", price=" + price +
                ", productId='" + productId + '\'' +
                ", filters=" + filters +
                '}';
    }
}
