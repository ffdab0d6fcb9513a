package flipboard.model;

import java.util.List;

/**
 * An entry of a content drawer list. getItemType() tells the list which row to show: 0 header,
 * 2 account, 3 folder, 4 config section, 5 service, 8 section list item, 9 header with the guide
 * switcher, 10 guide switch, 11 carousel.
 */
public interface ContentDrawerListItem {
    String getName();

    String getDescription();

    boolean isDisabled();

    String getIcon();

    boolean isFolder();

    List<ContentDrawerListItem> getChildren();

    int getUnreadCount();

    boolean isInvisible();

    boolean canEdit();

    int getItemType();

    boolean hideImageURL();

    String getTitleSuffix();

    void setTitle(String title);

    void setIsInvisible(boolean invisible);

    boolean isVerified();
}
