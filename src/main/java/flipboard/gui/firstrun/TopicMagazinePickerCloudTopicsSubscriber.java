/*
 * Turns a server topic-picker response into the cloud's topics, falling back to the cloud's
 * loadTopics when the request fails or returns nothing. onNext only installs a new
 * FirstLaunchTopicInfo, and onCompleted then rebuilds the rows.
 */
package flipboard.gui.firstrun;

import flipboard.model.FirstLaunchTopicInfo;
import flipboard.model.flapresponse.ServerTopicPickerResponse;

import java.util.ArrayList;
import java.util.Collections;

import rx.Subscriber;

public class TopicMagazinePickerCloudTopicsSubscriber extends Subscriber {
    final TopicMagazinePickerCloud cloud;

    public TopicMagazinePickerCloudTopicsSubscriber(TopicMagazinePickerCloud cloud) {
        this.cloud = cloud;
    }

    @Override
    public void onNext(Object response) {
        ServerTopicPickerResponse theResponse = (ServerTopicPickerResponse) response;
        if (!theResponse.success || theResponse.results == null || theResponse.results.isEmpty()) {
            this.cloud.loadTopics();
            return;
        }
        // The results, shuffled, become the first tranche; the other tranches and the hierarchy
        // are set to empty lists, so rebuildRows adds nothing else.
        Collections.shuffle(theResponse.results);
        this.cloud.topicInfo = new FirstLaunchTopicInfo();
        this.cloud.topicInfo.alwaysFirstTrancheTopics = theResponse.results;
        this.cloud.topicInfo.secondTrancheTopics = new ArrayList();
        this.cloud.topicInfo.thirdTrancheTopics = new ArrayList();
        this.cloud.topicInfo.topicHierarchy = new ArrayList();
    }

    @Override
    public void onCompleted() {
        // After the fallback in onNext, pickerList.topicInfo already equals topicInfo, so this
        // call only reattaches the adapter.
        this.cloud.rebuildRows();
    }

    @Override
    public void onError(Throwable exception) {
        this.cloud.loadTopics();
    }
}
