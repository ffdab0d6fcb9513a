/*
 * Collects crash context: bounded queues of recent breadcrumbs and network request URLs, the last
 * screen, section and item seen, and a user id resolved for crash reports.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User;

import java.util.LinkedList;
import java.util.Queue;

/**
* Breadcrumbs used to create a useful trail of data leading
* up to a crash which occurred on the device.
*/
public class CrashInfo extends JsonSerializable {

	public final Breadcrumbs breadcrumbs = new Breadcrumbs();
	public String lastEnteredScreen;
	public String lastSectionId;
	public String lastItemId;
	public String lastItemSectionId;
	public String lastItemSourceUrl;
	public final LinkedList<String> networkRequestUrls = new LinkedList<String>();

	/**
	 * Keeps only the 7 most recent URLs: with 7 held, the oldest is polled before the new one is
	 * offered. The whole step runs under a lock on the list itself.
	 */
	public void trackNetworkUrl(String url) {
		synchronized (networkRequestUrls) {
			if (networkRequestUrls.size() >= 7) {
				networkRequestUrls.poll();
			}

			networkRequestUrls.offer(url);
		}
	}

	public static class Breadcrumbs extends JsonSerializable {
		public final Queue<String> crumbs = new LinkedList<String>();

		/**
		 * Same eviction with a cap of 20. Example: at 20 crumbs, adding one drops the oldest and
		 * the size stays 20.
		 */
		public void add(String breadcrumb) {
			if (crumbs.size() >= 20) {
				crumbs.poll();
			}

			crumbs.offer(breadcrumb);
		}
	}

	/**
	 * Returns the screenname of the current user's account found under the key passed to
	 * getAccount, and falls back to the user's uid when that account is absent.
	 */
	public static String getUserIdForCrash() {
		User currentUser = FlipboardManager.instance.currentUser;
		Account account = currentUser.getAccount("flipboard");
		return account != null ? account.userService.screenname : currentUser.uid;
	}

}
