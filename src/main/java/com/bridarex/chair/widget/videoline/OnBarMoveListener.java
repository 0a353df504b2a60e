/*
 * Receives live drag times, plus drag-end and first-entry results with video and event data.
 */
package com.bridarex.chair.widget.videoline;

public interface OnBarMoveListener {

    void onDragBar(long time);
    void onDragBarFinish(long time, VideoInfo videoInfo, VideoEvent videoEvent);
    void onFirstEnterFinish(long firstTimeStamp, VideoInfo videoInfo, VideoEvent videoEvent);
}
