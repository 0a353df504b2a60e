/*
 * Defines playback control: start, mute toggling, stop, release, and a pause callback.
 */
package app.media

interface MediaControl {
    fun start()
    
    fun setMuted(mute: Boolean)
    
    fun stop()
    
    fun release()

    fun onPause()
}
