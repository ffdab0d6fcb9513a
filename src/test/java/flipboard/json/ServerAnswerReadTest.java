package flipboard.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import flipboard.model.FeedItem;
import flipboard.model.UserState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Server answers read the way Flap reads them: updateFeed item by item into FeedItems
 * (UpdateRequest), getState whole into a UserState (UserStateRequest). Reading needs no running
 * app, so a plain Application hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerAnswerReadTest {
    private static InputStream body(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void updateFeedStreamBecomesItemsAndSkipsWhatCannotBeRead() {
        String home = "auth/flipboard/coverstories";
        JsonIterator<FeedItem> iterator = JsonSerializationWrapper.createIterator(body(
                "{\"type\":\"userMetadata\",\"user\":{\"userid\":42,\"stateRevisions\":{\"user\":\"3\"}}}\n"
                        + "{\"type\":\"metadata\",\"sectionID\":\"" + home + "\",\"section\":{\"remoteid\":\"" + home + "\",\"title\":\"Cover\"}}\n"
                        + "{\"type\":\"post\",\"id\":\"i1\",\"sectionID\":\"" + home + "\",\"title\":\"Hello\",\"private\":true,"
                        + "\"image\":{\"mediumURL\":\"http://127.0.0.1/m.jpg\",\"original_width\":800,\"original_height\":600}}\n"
                        + "{\"type\":\"group\",\"id\":\"g1\",\"items\":\"not a list\"}\n"
                        + "{\"type\":\"metadata\",\"EOS\":true,\"sectionID\":\"" + home + "\",\"time\":12}\n"
                        + "{\"type\":\"post\",\"id\":\"cut off"), FeedItem.class);
        List<FeedItem> items = new ArrayList<>();
        // As UpdateRequest.nextItem: an entry that cannot be read comes back null and is passed over.
        while (iterator.hasNext()) {
            FeedItem item = iterator.next();
            if (item != null) {
                items.add(item);
            }
        }
        iterator.close();

        assertEquals(4, items.size());
        assertTrue(items.get(0).isType("userMetadata"));
        assertEquals(42, items.get(0).user.userid);
        assertEquals("3", items.get(0).user.stateRevisions.user);
        assertEquals(home, items.get(1).section.remoteid);
        FeedItem post = items.get(2);
        assertEquals("i1", post.getPageKey());
        assertTrue(post._private);
        assertEquals("http://127.0.0.1/m.jpg", post.getImageUrl());
        assertEquals(800, post.getOriginalWidth());
        assertTrue(items.get(3).EOS);
    }

    @Test
    public void userStateAnswerBecomesStateAndAMalformedOneGivesNull() {
        UserState state = JsonSerializationWrapper.fromJson(body("{\"success\":true,\"state\":{\"revision\":7,\"data\":"
                + "{\"mutedAuthors\":[{\"authorID\":\"9\",\"serviceName\":\"flipboard\"}]}}}"), UserState.class);
        assertEquals(7, state.getRevision());
        assertEquals("9", state.state.data.mutedAuthors.get(0).authorID);
        assertTrue(state.state.data.mutedSourceDomains.isEmpty());

        // UserStateRequest reports a null result as a failure ("null result from flap").
        assertNull(JsonSerializationWrapper.fromJson(body("<html>Service Unavailable</html>"), UserState.class));
    }
}
