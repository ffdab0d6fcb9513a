package flipboard.toolbox.helpers;

/**
 * Hook for the Stetho debug bridge, which only debug builds attach to the network client. The
 * builds made here have no debug bridge, so the hook holds nothing and does nothing.
 */
public class StethoHelper {
}
