/*
 * Lightweight topic node copied from a FeedSectionLink or a TocSection, with child nodes and a
 * transient selection flag.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

public class TopicInfo extends JsonSerializable {
    public String feedType;
    public String remoteid;
    public String title;
    public String service;
    public List<TopicInfo> children;
    public transient boolean isSelected;

    public TopicInfo () {
        super();
    }

    /**
     * Takes link.feedType rather than link.type, so isTopic depends on the link's feedType field.
     */
    public TopicInfo(FeedSectionLink link) {
        this();
        service = link.service;
        title = link.title;
        remoteid = link.remoteid;
        feedType = link.feedType;
    }

    /**
     * The title comes from sectionTitle, not from the section's title field.
     */
    public TopicInfo(TocSection section) {
        this();
        service = section.service;
        title = section.sectionTitle;
        remoteid = section.remoteid;
        feedType = section.feedType;
    }

    /**
     * True only when feedType is exactly "topic"; null gives false.
     */
    public boolean isTopic() {
        return FeedSectionLink.TYPE_TOPIC.equals(feedType);
    }
}
