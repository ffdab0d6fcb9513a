/*
 * Tallies bytes sent, bytes received and request counts for each kind of network request, then
 * turns the tallies into usage events. track sorts each completed call into a RequestType key (own
 * API or not, media type, grouped domain, network type) and adds its sizes to the shared map from
 * NetworkTrackerKt.getByteCountsByType(). Both track and submitUsage lock on that map. flush and
 * submitUsage send one event per key and then empty the map, so counts build up only between
 * submissions.
 */
package flipboard.io

import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response

class NetworkTracker {
    companion object {
        /** Stands for a media type or domain that is not known. */
        private const val fallbackValue = "unknown"

        @JvmStatic
        fun track(request: Request, response: Response) {
            if (FlipboardManager.instance.configSettings.DisableNetworkUsageLogging) {
                return
            }

            // OkHttp leaves networkResponse null when the response came entirely from cache, so no
            // bytes crossed the network and the call is not counted.
            if (response.networkResponse() == null) {
                NetworkManager.log.info("Url was cached: " + request.url())
                return
            }

            val url = request.url()
            val urlString = url.toString()
            // Hosts are matched by substring, so any host containing that text counts as own; a
            // null host counts as not own.
            val isOwnHost = url.host()?.contains("app.example") ?: false
            val domain = if (isOwnHost) {
                // Keep up to three path segments when the path starts with the API version
                val pathSegments = url.pathSegments().take(3)
                val domain = HttpUrl.Builder()
                        .scheme(url.scheme())
                        .host(url.host())
                if (pathSegments.isNotEmpty()
                        && pathSegments[0] == "v1") {
                    for (segment in pathSegments) {
                        domain.addPathSegment(segment)
                    }
                }
                domain.toString()
            } else {
                fallbackValue
            }

            val isApiRequest = isOwnHost && RequestLogEntry.isFlipboardApiRequest(urlString)
            val mediaType = formatMediaType(response.body()?.contentType())

            val requestType = RequestType(
                    isApiRequest,
                    if (mediaType != null) {
                        mediaType
                    } else {
                        fallbackValue
                    },
                    domain,
                    currentNetworkType)

            // The read, update and put run under the map's lock so that concurrent calls for the
            // same key don't lose counts.
            synchronized(NetworkTrackerKt.getByteCountsByType()) {
                var byteCounts = NetworkTrackerKt.getByteCountsByType()[requestType]
                if (byteCounts == null) {
                    byteCounts = ByteCounts()
                }

                // OkHttp reports -1 for an unknown length, and only positive lengths are added;
                // the request is still counted even when no size is known.
                val requestContentLength = request.body()?.contentLength() ?: 0L
                if (requestContentLength > 0) {
                    byteCounts.bytesSent += requestContentLength
                }

                val contentLength = response.body()?.contentLength() ?: 0L
                if (contentLength > 0) {
                    byteCounts.bytesReceived += contentLength
                }

                byteCounts.requestCount++

                NetworkTrackerKt.getByteCountsByType().put(requestType, byteCounts)
            }
        }

        @JvmStatic
        fun flush() {
            submitUsage()
        }

        /**
         * Parameters are dropped, so "text/html; charset=utf-8" becomes "text/html". A missing
         * type gives null, which track replaces with "unknown".
         */
        private fun formatMediaType(type: MediaType?): String? {
            val mainType = type?.type()
            val subtype = type?.subtype()
            return if (mainType != null && subtype != null) {
                "$mainType/$subtype"
            } else mainType
        }

        /**
         * Offline is checked before Wi-Fi, so a Wi-Fi connection reported while offline still
         * gives "None".
         */
        private val currentNetworkType: String
            get() {
                val manager = NetworkManager.instance

                return if (manager.isOffline) {
                    "None"
                } else if (manager.isWifiConnected) {
                    if (manager.metered) "wifi-metered" else "wifi"
                } else {
                    "cellular"
                }
            }

        fun submitUsage() {
            synchronized(NetworkTrackerKt.getByteCountsByType()) {
                for ((key, value) in NetworkTrackerKt.getByteCountsByType()) {
                    val event = UsageEvent.create(UsageEvent.EventAction.network_usage, UsageEvent.EventCategory.general)
                    event.set(UsageEvent.CommonEventData.number_items, value.bytesReceived)
                    event.set(UsageEvent.CommonEventData.flip_count, value.bytesSent)
                    event.set(UsageEvent.CommonEventData.tap_count, value.requestCount)
                    event.set(UsageEvent.CommonEventData.display_style, key.mediaType)
                    event.set(UsageEvent.CommonEventData.target_id, if (key.isApiRequest) "App API" else "other")
                    event.set(UsageEvent.CommonEventData.method, key.domain)
                    event.set(UsageEvent.CommonEventData.type, key.netType)
                    event.submit()
                }

                // Clearing inside the same lock means a track call that arrives during submission
                // waits and then lands in the next batch.
                NetworkTrackerKt.getByteCountsByType().clear()
            }
        }
    }
}

/** What a request was: own API or not, the media type received, the grouped domain and the network type. */
data class RequestType(val isApiRequest: Boolean, val mediaType: String, val domain: String, val netType: String)

/** Bytes sent and received and the number of requests of one request type. */
class ByteCounts {
    var bytesSent: Long = 0
    var bytesReceived: Long = 0
    var requestCount: Int = 0
}
