package flipboard.model;

import flipboard.model.flapresponse.CommentaryObject;
import flipboard.service.FlipboardManager;

import java.util.List;

/**
 * One comment, like or share on an item (type "comment", "like" or "share"); magazine
 * contributors come in the same shape. dateCreated is in seconds.
 */
public class Commentary extends Author implements CommentaryObject {
    public String id;
    public String type;
    public String text;
    public String userid;
    public String service;
    public String authorUsername;
    public long dateCreated;
    public List<FeedSectionLink> sectionLinks;
    public boolean canDelete;
    public boolean hidden;
    public CommentVote voteState;
    /**
     * The thread this entry belongs to, set when the thread is shown.
     */
    public transient CommentaryResult.Item resultItem;

    public enum CommentVote {UP, DOWN, NONE}

    public boolean isComment() {
        return "comment".equals(type);
    }

    public boolean isLike() {
        return "like".equals(type);
    }

    public boolean isShare() {
        return "share".equals(type);
    }

    /**
     * Likes and shares are shown as a pile of faces.
     */
    public boolean isFacepile() {
        return isLike() || isShare();
    }

    private boolean isByCurrentUser() {
        return userid != null && userid.equals(FlipboardManager.sharedInstance.currentUser.uid);
    }

    public boolean canReport() {
        return !isByCurrentUser();
    }

    public boolean canBlock() {
        return !isByCurrentUser();
    }

    private FeedSectionLink findSectionLink(String type) {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (link.isType(type)) {
                    return link;
                }
            }
        }
        return null;
    }

    public FeedSectionLink findAuthorSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_AUTHOR);
    }

    /**
     * A share names the magazine it went into.
     */
    public FeedSectionLink findMagazineSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_MAGAZINE);
    }

    public CommentVote getCommentVoteState() {
        return voteState != null ? voteState : CommentVote.NONE;
    }

    public void setUserVoteState(CommentVote vote) {
        voteState = vote;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public CommentaryResult.Item getCommentaryResultItem() {
        return resultItem;
    }

    @Override
    public Commentary getComment() {
        return this;
    }
}
