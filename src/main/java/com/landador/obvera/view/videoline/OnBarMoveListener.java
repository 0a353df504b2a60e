/*
 * Callbacks from the timeline bar: live drag times, and settled times with their matching segment.
 */
package com.landador.obvera.view.videoline;

public interface OnBarMoveListener {
    public void onBarMoving(long time, VideoInfo videoInfo);
    public void onFirstEnterFinish(long time, VideoInfo videoInfo);
    public void onDragBar(long time);

    public void onDragBarFinish(long time, VideoInfo videoInfo);
}
