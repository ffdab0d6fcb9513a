/*
 * Models a push notification payload from JSON and turns it into the title and body text of a
 * notification. The body depends on group.type: the two known group types format a string resource
 * with the actor's name, and anything else uses the raw alert. The constructor creates an empty
 * Group, so group starts non-null.
 */
package flipboard.model;

import android.content.Context;
import android.text.TextUtils;

import flipboard.json.JsonSerializable;
import flipboard.service.FlipboardManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

public class NotificationMessage extends JsonSerializable {
    public String uid;
    public String serviceMsgId;
    public String alert;
    public String largeImage;
    public String smallImage;
    public String actionURL;
    public String pinnedItemId;
    public long dateSent;
    public long expireAt;
    public Group group;
    public String title;
    public String ignoreUid;
    public String usage_event_type;
    public String flab_cell_id;
    public String flab_experiment_id;

    public NotificationMessage() {
        super();
        this.group = new Group();
    }

    /**
     * Falls back to a string resource when title is null or empty.
     */
    public String getContentTitle(Context context) {
        if (TextUtils.isEmpty(title)) {
            return context.getString(2131428312);
        } else {
            return title;
        }
    }

    public String getContentText(Context context) {
        String result = null;
        // The known types require group.actor to be set; a null actor throws NullPointerException
        // when its name is read.
        if (isOfKnownType()) {
            switch (group.type) {
                case Group.GROUP_TYPE_FOLLOWED:
                    result = context.getString(2131427911, group.actor.name);
                    break;
                case Group.GROUP_TYPE_SHARED:
                    result = context.getString(2131427914, group.actor.name);
                    break;
            }

        } else {
            result = alert;
        }

        return result;
    }

    /**
     * Builds the list of known types on each call; a null group.type is not contained in it, so
     * the method returns false.
     */
    public boolean isOfKnownType() {
        List<String> knownTypes = Arrays.asList(Group.GROUP_TYPE_FOLLOWED, Group.GROUP_TYPE_SHARED);
        return knownTypes.contains(group.type);
    }

    public static class Group {

        public static final String GROUP_TYPE_FOLLOWED = "followedYou";
        public static final String GROUP_TYPE_SHARED = "sharedWithYou";

        /**
         * SOURCE-retained marker for fields that hold one of the GROUP_TYPE_ strings.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface GroupType {
        }

        @GroupType
        public String type;
        public Actor actor;

        public Group() {
            super();
        }

        public static class Actor {

            public long uid;
            public String name;
            public String image;

            /**
             * Checks mute state by the actor's uid converted to a string, which requires
             * FlipboardManager.sharedInstance.currentUser to be set.
             */
            public boolean isMuted() {
                return FlipboardManager.sharedInstance.currentUser.isUserMuted(String.valueOf(uid));
            }

        }
    }
}
