package flipboard.model.flapresponse;

import flipboard.model.TopicInfo;

import java.util.List;

public class ServerTopicPickerResponse extends FlipboardBaseResponse {
    public List<TopicInfo> results;
}
