/*
 * Runs on the main thread after a magazine was created and publishes the pending flip into it
 * through the controller that started the creation.
 */
package flipboard.gui;

import flipboard.model.Magazine;

class CreateMagazineSuccessRunnable implements Runnable {
    final CreateMagazineObserver observer;
    final Magazine magazine;

    CreateMagazineSuccessRunnable(CreateMagazineObserver observer, Magazine magazine) {
        this.observer = observer;
        this.magazine = magazine;
    }

    @Override
    public void run() {
        observer.controller.publishToMagazine(magazine);
    }
}
