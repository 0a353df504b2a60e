/*
 * Callbacks for dragging the timeline bar, each given a time and, except onDragBar, the VideoInfo
 * found there or null.
 */
package com.bridarex.device.widget.videoline

import com.bridarex.device.database.VideoInfo

interface OnBarMoveListener {
    fun onDragBar(time:Long)
    fun onBarMoving(time:Long,videoInfo: VideoInfo?)
    fun onDragBarFinish(time:Long,videoInfo: VideoInfo?)
    fun onFirstEnterFinish(time:Long,videoInfo: VideoInfo?)
}
