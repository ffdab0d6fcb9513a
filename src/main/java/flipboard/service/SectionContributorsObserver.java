package flipboard.service;

import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.toolbox.rx.ObserverAdapter;

/**
 * Takes the magazine's contributors from the server and tells the section's listeners.
 */
public class SectionContributorsObserver extends ObserverAdapter<ContributorsResponse> {
    final Section section;

    public SectionContributorsObserver(Section section) {
        this.section = section;
    }

    @Override
    public void onNext(ContributorsResponse response) {
        if (response != null && response.success && response.contributors != null) {
            section.contributors = response.contributors;
            section.sectionEvents.post(new Section.SectionEvent(Section.SectionMessage.CONTRIBUTORS_UPDATED, section));
            section.notifyObservers(Section.Message.CONTRIBUTORS_CHANGED, null);
        }
    }
}
