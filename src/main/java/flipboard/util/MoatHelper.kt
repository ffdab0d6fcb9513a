/*
 * Keeps a Moat display tracker for one ad view in step with whether that ad should be tracked now.
 * The caller passes in the tracker it held before and stores the one returned. When tracking
 * stops, a moat_kill usage event with the elapsed time is submitted, the old tracker is sent an
 * empty map, and null comes back. When tracking runs for an eligible ad, a missing tracker is
 * created and announced with a moat_init event. Each such call then sends the campaign, order and
 * ad ids under Moat's custom level keys.
 */
package flipboard.util

import android.view.View
import com.moat.analytics.mobile.NativeDisplayTracker
import flipboard.model.Ad
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object MoatHelper {
    @JvmStatic
    fun updateMoatTracker(adView: View, moatTracker: NativeDisplayTracker?,
                          ad: Ad?, shouldTrack: Boolean,
                          section: Section?, adElapsedTimeMs: Long, navFrom: String): NativeDisplayTracker? {
        var newTracker: NativeDisplayTracker? = moatTracker

        if (!shouldTrack) {
            if (moatTracker != null) {
                val killEvent = UsageEvent.create(UsageEvent.EventAction.moat_kill, UsageEvent.EventCategory.general)
                killEvent.set(UsageEvent.CommonEventData.target_id, ad?.ad_id)
                killEvent.set(UsageEvent.CommonEventData.section_id, section?.getRemoteid())
                killEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                killEvent.set(UsageEvent.CommonEventData.time_spent, adElapsedTimeMs)
                killEvent.submit()
                // The tracker is not kept after this, because the method returns null below. The
                // next call with shouldTrack true therefore builds a fresh tracker and submits a
                // new moat_init event.
                moatTracker.track(mapOf())
            }
        } else {
            if (ad != null && isMoatEligible(ad)) {
                if (newTracker == null) {
                    newTracker = createMoatTracker(adView)
                    val initEvent = UsageEvent.create(UsageEvent.EventAction.moat_init, UsageEvent.EventCategory.general)
                    initEvent.set(UsageEvent.CommonEventData.target_id, ad?.ad_id)
                    initEvent.set(UsageEvent.CommonEventData.section_id, section?.getRemoteid())
                    initEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                    initEvent.submit()
                }

                // This runs on every call with shouldTrack true, not only when the tracker is
                // created, so the three ids are sent again each time.
                newTracker.track(
                        mapOf(moatCampaignKey() to ad.campaign_id.toString(),
                                moatOrderKey() to ad.order_id.toString(),
                                moatAdKey() to ad.ad_id.toString()))
            } else {
                // A missing or ineligible ad drops any tracker the caller held, without a
                // moat_kill event.
                newTracker = null
            }
            return newTracker
        }
        // Only reached when shouldTrack is false, whether or not a tracker existed.
        return null
    }

    /** Moat measures the ads the app's own ad server places; ad networks measure their own. */
    private fun isMoatEligible(ad: Ad): Boolean = !ad.isNoAd() && !ad.isThirdPartyNetworkAd()

    private fun createMoatTracker(adView: View): NativeDisplayTracker = NativeDisplayTracker(adView)

    // Moat's custom levels for native display ads: campaign, order (line item) and ad
    private fun moatCampaignKey() = "moatClientLevel1"

    private fun moatOrderKey() = "moatClientLevel2"

    private fun moatAdKey() = "moatClientLevel3"
}
