package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

/**
 * The topics of the first-launch topic picker, in tranches, and the topic hierarchy.
 */
public class FirstLaunchTopicInfo extends JsonSerializable {
    public List<TopicInfo> alwaysFirstTrancheTopics;
    public List<TopicInfo> secondTrancheTopics;
    public List<TopicInfo> thirdTrancheTopics;
    public List<TopicInfo> topicHierarchy;

    /**
     * Takes the given topics (matched by remoteid) out of every list. Null takes out nothing.
     */
    public void removeTopics(List<TopicInfo> topics) {
        if (topics != null) {
            for (TopicInfo topic : topics) {
                for (List<TopicInfo> list : new List[]{alwaysFirstTrancheTopics, secondTrancheTopics, thirdTrancheTopics, topicHierarchy}) {
                    if (list != null) {
                        for (int i = list.size() - 1; i >= 0; i--) {
                            if (list.get(i).remoteid != null && list.get(i).remoteid.equals(topic.remoteid)) {
                                list.remove(i);
                            }
                        }
                    }
                }
            }
        }
    }
}
