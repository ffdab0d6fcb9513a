package flipboard.model;

import com.google.gson.annotations.SerializedName;

/**
 * A content drawer entry that opens a section. remoteid is whatever JSON value the server sends.
 */
public abstract class ContentDrawerListItemSection extends ContentDrawerListItemBase {
    public Object remoteid;
    public String unreadRemoteid;
    public String sectionTitle;
    public String imageURL;
    public String service;
    @SerializedName("private")
    public boolean _private;
    public boolean showLogotypeImage;
    public boolean enumerated;

    @Override
    public String getIcon() {
        return icon != null ? icon : imageURL;
    }
}
