package flipboard.service;

import flipboard.toolbox.rx.SubscriberAdapter;

import java.util.List;

/**
 * Follows the sections of the first-launch feed file; the state is sent once, after the last.
 */
public class UserFirstLaunchSectionsSubscriber extends SubscriberAdapter<List<Section>> {
    final User user;

    public UserFirstLaunchSectionsSubscriber(User user) {
        this.user = user;
    }

    @Override
    public void onNext(List<Section> sections) {
        for (int i = 0; i < sections.size(); i++) {
            user.subscribeSectionWithOptions(sections.get(i), true, i == sections.size() - 1, "first_launch_feed_direct");
        }
    }
}
