package flipboard.service;

import flipboard.json.JsonSerializationWrapper;
import flipboard.toolbox.JavaUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.functions.Func1;

/**
 * Reads the sections of the first-launch feed file ({"sections": [{remoteid, title}, ...]}).
 */
public class UserFirstLaunchSectionsParser implements Func1<Response<ResponseBody>, List<Section>> {
    final User user;

    public UserFirstLaunchSectionsParser(User user) {
        this.user = user;
    }

    @Override
    public List<Section> call(Response<ResponseBody> response) {
        List<Section> sections = new ArrayList<>();
        try {
            Map<String, Object> file = JsonSerializationWrapper.fromJson(response.body().string(), Map.class);
            List<Map<String, Object>> list = file != null ? (List<Map<String, Object>>) file.get("sections") : null;
            if (list != null) {
                for (Map<String, Object> entry : list) {
                    sections.add(new Section(JavaUtil.getString(entry, "remoteid"), JavaUtil.getString(entry, "title"), "flipboard", null, false));
                }
            }
        } catch (IOException e) {
            User.log.warn("reading firstLaunchFeedDirect.json failed: %s", e);
        }
        return sections;
    }
}
