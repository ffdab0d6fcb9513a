package flipboard.gui.section;

/**
 * Shows the loading view in a {@link LoadingPage}
 */
class ShowLoadingRunnable implements Runnable {
    final LoadingPage page;

    ShowLoadingRunnable(LoadingPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        // Touches the view directly, so post this to the main thread.
        page.contentView.setLoading(true);
    }
}
