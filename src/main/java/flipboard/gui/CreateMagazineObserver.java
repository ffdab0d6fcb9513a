/*
 * Receives the server result of creating a magazine for a dummy magazine picked in the flip UI. On
 * success the magazine is parsed, recorded for usage, added to the current user and then published
 * through the controller on the main thread. On failure an error toast runnable is posted instead.
 */
package flipboard.gui;

import flipboard.json.JsonSerializationWrapper;
import flipboard.model.Magazine;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.JavaUtil;
import flipboard.util.FlipboardUtil;

import java.util.Map;

class CreateMagazineObserver implements Flap.TypedResultObserver {
    final FlipUIController controller;
    final FlipboardManager manager;

    CreateMagazineObserver(FlipUIController controller, FlipboardManager manager) {
        this.controller = controller;
        this.manager = manager;
    }

    @Override
    public final void notifySuccess(Object response) {
        // The response is treated as a JSON-like map. When it has no "magazine" map, or parsing
        // yields null, nothing is published and no toast is shown.
        Map<String, Object> root = (Map<String, Object>) response;
        Map<String, Object> magazineJson = JavaUtil.getMap(root, "magazine");
        if (null != magazineJson) {
            // Serializing the map and parsing it again turns the generic map into a typed
            // Magazine.
            Magazine magazine = JsonSerializationWrapper.fromJson(JsonSerializationWrapper.toJson(magazineJson), Magazine.class);
            if (null != magazine) {
                FlipboardUtil.submitMagazineUsage(magazine, controller.navSource);
                manager.currentUser.addMagazine(magazine);

                FlipboardManager.sharedInstance.runOnMainThread(new CreateMagazineSuccessRunnable(this, magazine));
            }
        }
    }

    @Override
    public final void notifyFailure(String errorMessage) {
        manager.runOnMainThread(new CreateMagazineErrorRunnable(this));
    }
}
