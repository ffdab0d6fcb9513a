/*
 * Maps the server's publish result in the flip request chain. On success it sets lastLoadTime to 0
 * on the target magazine's section, submits the flip usage event and returns the result as a
 * string. A false result throws, so the chain ends in its error handler.
 */
package flipboard.gui;

import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import rx.functions.Func1;

final class PublishResultFunc implements Func1 {
    final Magazine magazine;
    final UsageEvent event;

    PublishResultFunc(Magazine magazine, UsageEvent event) {
        this.magazine = magazine;
        this.event = event;
    }

    @Override
    public final Object call(Object o) {
        FlapObjectResult result = (FlapObjectResult) o;
        if (result.success) {
            Section section = FlipboardManager.sharedInstance.currentUser.findSection(magazine.remoteid);
            if (null != section) {
                section.lastLoadTime = 0;
            }
            event.submit();
            // The cast expects the server's result field to hold a string.
            return (String) result.result;
        } else {
            throw new RuntimeException("Flap returned false");
        }
    }
}
