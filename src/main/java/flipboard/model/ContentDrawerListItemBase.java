package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

/**
 * A content drawer entry with a title, a description and an icon URL.
 */
public abstract class ContentDrawerListItemBase extends JsonSerializable implements ContentDrawerListItem {
    public String title;
    public String description;
    public String icon;
    public boolean clipRound;
    public transient boolean invisible;

    public String getTitle() {
        return title;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setIsInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    @Override
    public boolean isVerified() {
        return false;
    }
}
