package util

import android.webkit.URLUtil

object UrlUtils {
    /** An http(s) address or an object key of the app's storage (a path with no scheme). */
    fun isValid(url: String): Boolean = url.isNotBlank() && (URLUtil.isNetworkUrl(url) || !url.contains("://"))

    /** A valid address that names a file (not a bare host or folder). */
    fun isAvailable(url: String): Boolean = isValid(url) && !url.endsWith("/")
}
