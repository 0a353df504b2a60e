package urls

import app.config.ServerConfig

object UrlUtils {
    /** The address of path on the host of the given ServerConfig type (0: the vendor API). */
    fun doGetUrl(path: String, type: Int): String = ServerConfig.getServerUrl(path, type)
}
