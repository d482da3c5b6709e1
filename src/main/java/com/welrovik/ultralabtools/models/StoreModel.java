/*
 * Describes one store pack parsed from a JSON object. The pack holds its identity and version,
 * texts and images, and a price block with its purchase type and an optional action. It also holds
 * the author, an item count and optional offer details. The JSON constructors parse eagerly and
 * throw on any required key that is missing. The Parcel pair writes and reads every field in one
 * fixed order, and StoreDetailModel appends its own fields after these. equals and hashCode cover
 * one shared field set, leaving out packPrice, packType and the offer fields.
 */
package com.welrovik.ultralabtools.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreModel implements Parcelable {

    protected int packId;
    protected int packVersion;
    protected String packTitle;
    protected String packDescription;
    protected String productId;
    protected String packIcon;
    protected String packPreview;
    /**
     * Defaults to PAID, which remains whenever the JSON price Type matches none of the handled
     * strings.
     */
    protected Type type = Type.PAID;
    protected String displayPackPrice;
    /**
     * Numeric price used to tell FREE from PAID, separate from the displayPackPrice string.
     */
    protected float packPrice;
    protected String downloadButtonTitle;
    /**
     * Last element of the FolderStore array, or 0 when that array is empty.
     */
    private int packType;
    private String actionTitle;
    private String actionMessage;
    private String actionSubmitButtonTitle;
    private String actionCancelButtonTitle;
    /**
     * Taken from the price Action's Params object under Url.
     */
    private String actionUrl;
    private String packAuthor;
    /**
     * Item count from the top-level Action object's Count, kept as the raw string.
     */
    private String size;
    /**
     * The offer fields are filled only by the two-object constructor or by setters.
     */
    private String offerDescription;
    private String offerProductId;
    private String offerTitle;

    public StoreModel() {
    }

    /**
     * Parses the pack first; a null offer object leaves the three offer fields null, but a present
     * one must hold Description, Title and ProductId or getString throws.
     */
    public StoreModel(JSONObject packJsonObject, JSONObject offerJsonObject) throws Throwable {
        this(packJsonObject);
        if (offerJsonObject != null) {
            setOfferDescription(offerJsonObject.getString("Description"));
            setOfferTitle(offerJsonObject.getString("Title"));
            setOfferProductId(offerJsonObject.getString("ProductId"));
        }
    }

    /**
     * Reads required keys with the throwing getters, so a missing or mistyped key aborts
     * construction; only the price Action object is optional.
     */
    public StoreModel(JSONObject jsonObject) throws Throwable {
        setPackId(jsonObject.getInt("PackId"));
        setPackVersion(jsonObject.getInt("PackVersionId"));
        setPackTitle(jsonObject.getString("Title"));
        setPackDescription(jsonObject.getString("Description"));
        setProductId(jsonObject.getString("ProductId"));
        setPackIcon(jsonObject.getString("Icon"));
        setPackPreview(jsonObject.getString("Preview"));

        JSONArray folderStore = jsonObject.getJSONArray("FolderStore");
        // With FolderStore [3, 7] the pack type becomes 7; an empty array keeps the default 0.
        if (folderStore.length() > 0) {
            setPackType(folderStore.getInt(folderStore.length() - 1));
        }

        // Price sits in a nested object: its Type string picks the purchase type, Price gives the
        // amount, and DisplayPrice and DownloadButtonTitle give texts.
        JSONObject priceJsonObject = jsonObject.getJSONObject("Price");
        String typeStr = priceJsonObject.getString("Type");
        // The double is narrowed to float, so a value like 1.99 is stored as the nearest float.
        setPackPrice((float) priceJsonObject.getDouble("Price"));

        // Only PAID, ACTION and PURCHASED are matched; PAID with a price of 0 turns into FREE, and
        // a Type of "FREE" would keep the PAID default. DOWNLOADED and DOWNLOADING are never
        // produced here.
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

        // optJSONObject returns null when Action is absent, leaving every action field null; once
        // present, each of its keys and its Params Url are required.
        JSONObject actionObject = priceJsonObject.optJSONObject("Action");
        if (actionObject != null) {
            setActionTitle(actionObject.getString("Title"));
            setActionMessage(actionObject.getString("Message"));
            setActionSubmitButtonTitle(actionObject.getString("ApplyButtonTitle"));
            setActionCancelButtonTitle(actionObject.getString("CancelButtonTitle"));
            JSONObject paramsJSONObject = actionObject.getJSONObject("Params");
            setActionUrl(paramsJSONObject.getString("Url"));
        }

        // Author Name and the top-level Action Count are read last, so a failure there still makes
        // the whole constructor throw after the earlier fields were set.
        JSONObject authorJsonObject = jsonObject.getJSONObject("Author");
        setPackAuthor(authorJsonObject.getString("Name"));
        setSize(jsonObject.getJSONObject("Action").getString("Count"));
    }

    public int getPackId() {
        return packId;
    }

    public void setPackId(int packId) {
        this.packId = packId;
    }

    public int getPackVersion() {
        return packVersion;
    }

    public void setPackVersion(int packVersion) {
        this.packVersion = packVersion;
    }

    public String getPackTitle() {
        return packTitle;
    }

    public void setPackTitle(String packTitle) {
        this.packTitle = packTitle;
    }

    public String getPackDescription() {
        return packDescription;
    }

    public void setPackDescription(String packDescription) {
        this.packDescription = packDescription;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPackIcon() {
        return packIcon;
    }

    public void setPackIcon(String packIcon) {
        this.packIcon = packIcon;
    }

    public String getPackPreview() {
        return packPreview;
    }

    public void setPackPreview(String packPreview) {
        this.packPreview = packPreview;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getDisplayPackPrice() {
        return displayPackPrice;
    }

    public void setDisplayPackPrice(String displayPackPrice) {
        this.displayPackPrice = displayPackPrice;
    }

    public float getPackPrice() {
        return packPrice;
    }

    public void setPackPrice(float packPrice) {
        this.packPrice = packPrice;
    }

    public String getDownloadButtonTitle() {
        return downloadButtonTitle;
    }

    public void setDownloadButtonTitle(String downloadButtonTitle) {
        this.downloadButtonTitle = downloadButtonTitle;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public void setActionTitle(String actionTitle) {
        this.actionTitle = actionTitle;
    }

    public String getActionMessage() {
        return actionMessage;
    }

    public void setActionMessage(String actionMessage) {
        this.actionMessage = actionMessage;
    }

    public String getActionSubmitButtonTitle() {
        return actionSubmitButtonTitle;
    }

    public void setActionSubmitButtonTitle(String actionSubmitButtonTitle) {
        this.actionSubmitButtonTitle = actionSubmitButtonTitle;
    }

    public String getActionCancelButtonTitle() {
        return actionCancelButtonTitle;
    }

    public void setActionCancelButtonTitle(String actionCancelButtonTitle) {
        this.actionCancelButtonTitle = actionCancelButtonTitle;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getPackAuthor() {
        return packAuthor;
    }

    public void setPackAuthor(String packAuthor) {
        this.packAuthor = packAuthor;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getOfferProductId() {
        return offerProductId;
    }

    public void setOfferProductId(String offerProductId) {
        this.offerProductId = offerProductId;
    }

    public String getOfferTitle() {
        return offerTitle;
    }

    public void setOfferTitle(String offerTitle) {
        this.offerTitle = offerTitle;
    }

    public String getOfferDescription() {
        return offerDescription;
    }

    public void setOfferDescription(String offerDescription) {
        this.offerDescription = offerDescription;
    }

    public int getPackType() {
        return packType;
    }

    public void setPackType(int packType) {
        this.packType = packType;
    }

    /**
     * Needs the exact same runtime class, so a StoreModel never equals a StoreDetailModel.
     * Compares ids, texts, type, price texts, action fields, author and size; packPrice, packType
     * and the offer fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StoreModel that = (StoreModel) o;

        if (packId != that.packId) return false;
        if (packVersion != that.packVersion) return false;
        if (packTitle != null ? !packTitle.equals(that.packTitle) : that.packTitle != null)
            return false;
        if (packDescription != null ? !packDescription.equals(that.packDescription) : that.packDescription != null)
            return false;
        if (productId != null ? !productId.equals(that.productId) : that.productId != null)
            return false;
        if (packIcon != null ? !packIcon.equals(that.packIcon) : that.packIcon != null)
            return false;
        if (packPreview != null ? !packPreview.equals(that.packPreview) : that.packPreview != null)
            return false;
        // Enum constants compare by identity, which is enough for them.
        if (type != that.type) return false;
        if (displayPackPrice != null ? !displayPackPrice.equals(that.displayPackPrice) : that.displayPackPrice != null)
            return false;
        if (downloadButtonTitle != null ? !downloadButtonTitle.equals(that.downloadButtonTitle) : that.downloadButtonTitle != null)
            return false;
        if (actionTitle != null ? !actionTitle.equals(that.actionTitle) : that.actionTitle != null)
            return false;
        if (actionMessage != null ? !actionMessage.equals(that.actionMessage) : that.actionMessage != null)
            return false;
        if (actionSubmitButtonTitle != null ? !actionSubmitButtonTitle.equals(that.actionSubmitButtonTitle) : that.actionSubmitButtonTitle != null)
            return false;
        if (actionCancelButtonTitle != null ? !actionCancelButtonTitle.equals(that.actionCancelButtonTitle) : that.actionCancelButtonTitle != null)
            return false;
        if (actionUrl != null ? !actionUrl.equals(that.actionUrl) : that.actionUrl != null)
            return false;
        if (packAuthor != null ? !packAuthor.equals(that.packAuthor) : that.packAuthor != null)
            return false;
        // The last null-safe comparison is folded into the return: both null or equal strings give
        // true.
        return !(size != null ? !size.equals(that.size) : that.size != null);
    }

    @Override
    public int hashCode() {
        // Seeded as packId + 31, the same as 31 * 1 + packId, then folds in exactly the fields
        // equals compares so equal objects hash alike.
        int result = packId + 31;
        result = 31 * result + packVersion;
        result = 31 * result + (packTitle != null ? packTitle.hashCode() : 0);
        result = 31 * result + (packDescription != null ? packDescription.hashCode() : 0);
        result = 31 * result + (productId != null ? productId.hashCode() : 0);
        result = 31 * result + (packIcon != null ? packIcon.hashCode() : 0);
        result = 31 * result + (packPreview != null ? packPreview.hashCode() : 0);
        // Enum hashCode is identity-based, so this value can differ between runs while staying
        // consistent within one run.
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (displayPackPrice != null ? displayPackPrice.hashCode() : 0);
        result = 31 * result + (downloadButtonTitle != null ? downloadButtonTitle.hashCode() : 0);
        result = 31 * result + (actionTitle != null ? actionTitle.hashCode() : 0);
        result = 31 * result + (actionMessage != null ? actionMessage.hashCode() : 0);
        result = 31 * result + (actionSubmitButtonTitle != null ? actionSubmitButtonTitle.hashCode() : 0);
        result = 31 * result + (actionCancelButtonTitle != null ? actionCancelButtonTitle.hashCode() : 0);
        result = 31 * result + (actionUrl != null ? actionUrl.hashCode() : 0);
        result = 31 * result + (packAuthor != null ? packAuthor.hashCode() : 0);
        result = 31 * result + (size != null ? size.hashCode() : 0);
        return result;
    }

    /**
     * Includes only id, title, display price, type, numeric price and product id.
     */
    @Override
    public String toString() {
        return "StoreModel{" +
                "packId=" + packId +
                ", packTitle='" + packTitle + '\'' +
                ", displayPackPrice='" + displayPackPrice + '\'' +
                ", type=" + type +
                ", packPrice=" + packPrice +
                ", productId='" + productId + '\'' +
                '}';
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all fields, offer ones included, in the order the Parcel constructor reads them; an
     * added field must be written and read at the same position in both, and before
     * StoreDetailModel's fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.packId);
        dest.writeInt(this.packVersion);
        dest.writeString(this.packTitle);
        dest.writeString(this.packDescription);
        dest.writeString(this.productId);
        dest.writeString(this.packIcon);
        dest.writeString(this.packPreview);
        // Type travels as its ordinal, with -1 for null.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.displayPackPrice);
        dest.writeFloat(this.packPrice);
        dest.writeString(this.downloadButtonTitle);
        dest.writeInt(this.packType);
        dest.writeString(this.actionTitle);
        dest.writeString(this.actionMessage);
        dest.writeString(this.actionSubmitButtonTitle);
        dest.writeString(this.actionCancelButtonTitle);
        dest.writeString(this.actionUrl);
        dest.writeString(this.packAuthor);
        // The three offer fields go last, after size; they are parceled even though equals does
        // not compare them.
        dest.writeString(this.size);
        dest.writeString(this.offerDescription);
        dest.writeString(this.offerProductId);
        dest.writeString(this.offerTitle);
    }

    /**
     * Reads in write order; StoreDetailModel calls this first and then reads its own fields from
     * where this leaves off.
     */
    protected StoreModel(Parcel in) {
        this.packId = in.readInt();
        this.packVersion = in.readInt();
        this.packTitle = in.readString();
        this.packDescription = in.readString();
        this.productId = in.readString();
        this.packIcon = in.readString();
        this.packPreview = in.readString();
        int tmpType = in.readInt();
        // Decodes by declaration order, so inserting or reordering Type constants changes what a
        // parceled ordinal means.
        this.type = tmpType == -1 ? null : Type.values()[tmpType];
        this.displayPackPrice = in.readString();
        this.packPrice = in.readFloat();
        this.downloadButtonTitle = in.readString();
        this.packType = in.readInt();
        this.actionTitle = in.readString();
        this.actionMessage = in.readString();
        this.actionSubmitButtonTitle = in.readString();
        this.actionCancelButtonTitle = in.readString();
        this.actionUrl = in.readString();
        this.packAuthor = in.readString();
        this.size = in.readString();
        this.offerDescription = in.readString();
        this.offerProductId = in.readString();
        this.offerTitle = in.readString();
    }

    /**
     * Android's factory for rebuilding StoreModel instances and arrays from a Parcel.
     */
    public static final Creator<StoreModel> CREATOR = new Creator<StoreModel>() {
        public StoreModel createFromParcel(Parcel source) {
            return new StoreModel(source);
        }

        public StoreModel[] newArray(int size) {
            return new StoreModel[size];
        }
    };

    /**
     * Purchase states whose ordinals writeToParcel stores, so the constant order must stay fixed.
     */
    public enum Type {
        FREE,
        PURCHASED,
        ACTION,
        PAID,
        DOWNLOADED,
        DOWNLOADING,
    }
}
