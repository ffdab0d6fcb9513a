package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps cookies from the app's own hosts in memory and rejects cookies from any other host.
 */
class FlipboardCookieJar : CookieJar {
    private var cookies: List<Cookie> = emptyList()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // An accepted response replaces the whole stored list instead of merging. Cookies from
        // other hosts are dropped, never kept.
        when (url.host()) {
            "prod.app.example", "staging.app.example" -> this.cookies = cookies
            else -> if (FlipboardCookieJarKt.getLog().isEnabled()) FlipboardCookieJarKt.getLog().info("Rejecting cookies from $url")
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies.filter { it.matches(url) }
}
