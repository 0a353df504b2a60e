package app.dialog2

import android.app.Activity

/**
 * Keeps the requests a screen starts, each with its tag and the activity it belongs to, so that a
 * screen being destroyed can drop all of them at once.
 */
object RequestManager {

    class Request(tag: String) {
        var requestTag: String = tag
        var owner: Activity? = null
        var cancelled = false

        fun setTag(tag: String): Request {
            requestTag = tag
            return this
        }

        fun attach(activity: Activity?): Request {
            owner = activity
            return this
        }
    }

    private val requests = mutableListOf<Request>()

    fun getInstance(): RequestManager = this

    @Synchronized
    fun newRequest(tag: String): Request = Request(tag).also { requests.add(it) }

    /** Gives every kept request that has no activity yet to this one. */
    @Synchronized
    fun attach(activity: Activity?) {
        requests.filter { it.owner == null }.forEach { it.attach(activity) }
    }

    @Synchronized
    fun cancelAll() {
        requests.forEach { it.cancelled = true }
        requests.clear()
    }
}
