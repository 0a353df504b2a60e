/*
 * Callbacks for start, stop, pause, destroy and visibility changes.
 */
package lifecycle

interface LifecycleListener {
    fun onStart()
    fun onStop()
    fun onDestroy()
    fun onPause()
    fun setVisible(visible: Boolean)
}
