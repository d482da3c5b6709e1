/*
 * Stores one texture pack as a row of the TexturePack table through ActiveAndroid: its name,
 * source (assets or files), preview image path, install state, price and store product id. Its
 * textures are not a column. getTextures loads them on first call with getMany, using the column
 * name that TextureModel uses for its pack reference, and keeps the list until setTextures
 * replaces it. The AbstractPackModel overrides give the preview as a path and not as a drawable
 * resource.
 */
package com.welrovik.filterloop.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.Price;

import java.util.List;

@Table(name = "TexturePack")
public class TexturePackModel extends AbstractPackModel {

    @Column(name = "packName")
    private String packName;
    @Column(name = "fromAssets")
    private boolean fromAssets = false;
    @Column(name = "previewPhoto")
    private String previewPhoto;
    /**
     * New packs count as installed and free unless the setters change that.
     */
    @Column(name = "packState")
    private PackState packState = PackState.INSTALLED;
    @Column(name = "price")
    private Price price = Price.FREE;
    @Column(name = "productId")
    private String productId;

    /**
     * Null means "not loaded yet"; getTextures fills it on demand.
     */
    private List<TextureModel> textures;

    public TexturePackModel() {
    }

    /**
     * Textures passed here are returned by getTextures without any database query.
     */
    public TexturePackModel(String packName, boolean fromAssets, String previewPhoto, List<TextureModel> textures) {
        this.packName = packName;
        this.fromAssets = fromAssets;
        this.previewPhoto = previewPhoto;
        this.textures = textures;
    }

    @Override
    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    @Override
    public boolean isFromAssets() {
        return fromAssets;
    }

    public void setFromAssets(boolean fromAssets) {
        this.fromAssets = fromAssets;
    }

    public String getPreviewPhoto() {
        return previewPhoto;
    }

    public void setPreviewPhoto(String previewPhoto) {
        this.previewPhoto = previewPhoto;
    }

    /**
     * Queries only while the field is null; after that the cached list is returned, so later
     * database changes stay unseen until setTextures(null) clears it.
     */
    public List<TextureModel> getTextures() {
        if (textures == null) {
            textures = getMany(TextureModel.class, this.getClass().getSimpleName());
        }
        return textures;
    }

    /**
     * Reports whether textures were loaded or set, without starting the query that getTextures
     * would run.
     */
    public boolean hasTextures() {
        return textures != null;
    }

    public void setTextures(List<TextureModel> textures) {
        this.textures = textures;
    }

    @Override
    public PackState getPackState() {
        return packState;
    }

    public void setPackState(PackState packState) {
        this.packState = packState;
    }

    @Override
    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses packName, fromAssets and previewPhoto plus the superclass state;
        // packState, price, productId and textures are ignored.
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        TexturePackModel that = (TexturePackModel) o;

        if (fromAssets != that.fromAssets)
            return false;
        if (packName != null ? !packName.equals(that.packName) : that.packName != null)
            return false;
        return previewPhoto != null ? previewPhoto.equals(that.previewPhoto) : that.previewPhoto == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals in the usual 31-multiplier way, keeping hashCode
        // consistent with equals.
        int result = super.hashCode();
        result = 31 * result + (packName != null ? packName.hashCode() : 0);
        result = 31 * result + (fromAssets ? 1 : 0);
        result = 31 * result + (previewPhoto != null ? previewPhoto.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TexturePackModel{" +
                "packName='" + packName + '\'' +
                ", fromAssets=" + fromAssets +
                ", previewPhoto='" + previewPhoto + '\'' +
                '}';
    }

    @Override
    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public int getPreviewPhotoResource() {
        // 0 is never a valid Android resource id, so the preview has to come from
        // getPreviewPhotoPath.
        return 0;
    }

    @Override
    public String getPreviewPhotoPath() {
        return getPreviewPhoto();
    }
}
