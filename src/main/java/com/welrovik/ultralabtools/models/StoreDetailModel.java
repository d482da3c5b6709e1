/*
 * Describes one action item inside a store pack, carrying the inherited pack fields plus the
 * item's id, title, filter type, icon, preview and file. Instances are built either from a pack
 * JSON object paired with an action JSON object, or from a Parcel that writeToParcel filled. The
 * Parcel holds the StoreModel fields first and this class's fields after them. Equality and
 * hashing extend StoreModel's with the item fields.
 */
package com.welrovik.ultralabtools.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class StoreDetailModel extends StoreModel implements Parcelable{

    private int actionId;
    private String title;
    private String itemType;
    private String itemIcon;
    private String itemPreview;
    private String file;
    private int folderApplication;

    /**
     * Null only when set that way or when read back from a parcel holding -1; the JSON constructor
     * always yields a value, UNKNOWN at worst.
     */
    private FilterType filterType;

    public StoreDetailModel() {
    }

    /**
     * Fills the inherited pack fields through setters instead of the StoreModel JSON constructor,
     * so FolderStore, the price Action and Author are not read here. Any missing key or wrong
     * value type makes the org.json getters throw, and no object is produced.
     */
    public StoreDetailModel(JSONObject packJsonObject, JSONObject actionJsonObject) throws Throwable {
        setPackId(packJsonObject.getInt("PackId"));
        setPackVersion(packJsonObject.getInt("PackVersionId"));
        setPackTitle(packJsonObject.getString("Title"));
        setPackDescription(packJsonObject.getString("Description"));
        setProductId(packJsonObject.getString("ProductId"));
        setPackIcon(packJsonObject.getString("Icon"));
        setFolderApplication(packJsonObject.getInt("FolderApplication"));
        setPackPreview(packJsonObject.getString("Preview"));
        // The item count comes from the pack's Action object under Count and is kept as a string.
        setSize(packJsonObject.getJSONObject("Action").getString("Count"));

        JSONObject priceJsonObject = packJsonObject.getJSONObject("Price");
        String typeStr = priceJsonObject.getString("Type");
        setPackPrice((float) priceJsonObject.getDouble("Price"));

        // An unmatched Type string leaves the PAID default inherited from StoreModel; a PAID entry
        // priced 0 becomes FREE, while one priced 1.99 stays PAID.
        switch (typeStr) {
            case "PAID":
                setType(getPackPrice() > 0 ? Type.PAID : Type.FREE);
                break;
            case "ACTION":
                setType(Type.ACTION);
                break;
            case "PURCHASED":
                setType(Type.PURCHASED);
                break;
        }
        setDisplayPackPrice(priceJsonObject.getString("DisplayPrice"));
        setDownloadButtonTitle(priceJsonObject.getString("DownloadButtonTitle"));

        this.setActionId(actionJsonObject.getInt("ActionId"));
        this.setTitle(actionJsonObject.getString("Title"));
        this.setFilterType(FilterType.getByType(actionJsonObject.getString("Type")));
        this.setItemIcon(actionJsonObject.getString("Icon"));
        this.setItemPreview(actionJsonObject.getString("Preview"));
        this.setFile(actionJsonObject.getString("File"));
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getItemIcon() {
        return itemIcon;
    }

    public void setItemIcon(String itemIcon) {
        this.itemIcon = itemIcon;
    }

    public String getItemPreview() {
        return itemPreview;
    }

    public void setItemPreview(String itemPreview) {
        this.itemPreview = itemPreview;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public int getFolderApplication() {
        return folderApplication;
    }

    public void setFolderApplication(int folderApplication) {
        this.folderApplication = folderApplication;
    }

    public enum FilterType {
        FILTER("LUT FILTER"),
        TEXTURE("OVERLAY/TEXTURE"),
        UNKNOWN("UNKNOWN")
        ;

        private String filterType;

        FilterType(String filterType) {
            this.filterType = filterType;
        }

        /**
         * Compares the input with each constant's label from toString, ignoring case, so
         * "overlay/texture" gives TEXTURE, while any other text, null included, gives UNKNOWN.
         */
        public static FilterType getByType(String type) {
            if (FilterType.FILTER.toString().equalsIgnoreCase(type)) {
                return FILTER;
            } else if (FilterType.TEXTURE.toString().equalsIgnoreCase(type)) {
                return TEXTURE;
            } else {
                return UNKNOWN;
            }
        }

        /**
         * Returns the label rather than the constant name, which getByType relies on for matching.
         */
        @Override
        public String toString() {
            return filterType;
        }
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    /**
     * Requires the same runtime class and equal StoreModel fields, then compares action id, title,
     * itemType, icon, preview and file; folderApplication and filterType take no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        StoreDetailModel that = (StoreDetailModel) o;

        if (actionId != that.actionId) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (itemType != null ? !itemType.equals(that.itemType) : that.itemType != null)
            return false;
        if (itemIcon != null ? !itemIcon.equals(that.itemIcon) : that.itemIcon != null)
            return false;
        if (itemPreview != null ? !itemPreview.equals(that.itemPreview) : that.itemPreview != null)
            return false;
        return !(file != null ? !file.equals(that.file) : that.file != null);
    }

    /**
     * Hashes exactly the fields equals compares, on top of the superclass hash, so equal objects
     * give equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + actionId;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (itemType != null ? itemType.hashCode() : 0);
        result = 31 * result + (itemIcon != null ? itemIcon.hashCode() : 0);
        result = 31 * result + (itemPreview != null ? itemPreview.hashCode() : 0);
        result = 31 * result + (file != null ? file.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StoreDetailModel{" +
                "actionId=" + actionId +
                ", title='" + title + '\'' +
                ", itemType='" + itemType + '\'' +
                ", file='" + file + '\'' +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the superclass fields first and this class's fields after them, in the exact order
     * the Parcel constructor reads them; changing either order alone misaligns every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.actionId);
        dest.writeString(this.title);
        dest.writeString(this.itemType);
        dest.writeString(this.itemIcon);
        dest.writeString(this.itemPreview);
        dest.writeString(this.file);
        dest.writeInt(this.folderApplication);
        // Stores the enum as its ordinal, with -1 standing for null.
        dest.writeInt(this.filterType == null ? -1 : this.filterType.ordinal());
    }

    /**
     * super(in) must consume all StoreModel fields before this class reads its own from the same
     * parcel position.
     */
    protected StoreDetailModel(Parcel in) {
        super(in);
        this.actionId = in.readInt();
        this.title = in.readString();
        this.itemType = in.readString();
        this.itemIcon = in.readString();
        this.itemPreview = in.readString();
        this.file = in.readString();
        this.folderApplication = in.readInt();
        int tmpFilterType = in.readInt();
        // Maps the ordinal back through declaration order, so reordering or removing FilterType
        // constants changes what a parceled value decodes to.
        this.filterType = tmpFilterType == -1 ? null : FilterType.values()[tmpFilterType];
    }

    /**
     * Lets Android rebuild instances and arrays from a Parcel through the protected Parcel
     * constructor.
     */
    public static final Creator<StoreDetailModel> CREATOR = new Creator<StoreDetailModel>() {
        public StoreDetailModel createFromParcel(Parcel source) {
            return new StoreDetailModel(source);
        }

        public StoreDetailModel[] newArray(int size) {
            return new StoreDetailModel[size];
        }
    };
}
