/*
 * Receives a contributors response from an Rx stream. When the response reports success, it copies
 * the contributor list into the held section and posts CONTRIBUTORS_UPDATED on that section's
 * event bus. A failed response changes nothing.
 */
package flipboard.service;

import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.toolbox.rx.ObserverAdapter;

public class ContributorsObserver extends ObserverAdapter {
    private final Section section;

    public ContributorsObserver(Section section) {
        this.section = section;
    }

    @Override
    public void onNext(Object result) {
        ContributorsResponse response = (ContributorsResponse) result;
        if (response.success) {
            section.contributors = response.contributors;
            section.sectionEvents.post(new Section.SectionEvent(Section.SectionMessage.CONTRIBUTORS_UPDATED, section));
        }
    }
}
