package app.playback2;

import com.bridarex.chair.widget.videoline.VideoEvent;

/**
 * 播放回调接口
 */
public interface PlaybackCallback {


    /**
     * 事件选中回调
     */
    void onEventSelected(VideoEvent event);

    /**
     * 开始播放或暂停视频回调
     * @param time 选中的时间
     * @param filePath 文件名
     * @param timeOffset 视频中的起始播放偏移（秒）
     * @param isPlay 播放(true)还是暂停(false)
     * @param isDrag 是否是拖动产生的播放
     */
    void onPlayRequested(long time, String filePath, long timeOffset, boolean isPlay, boolean isDrag);

    /**
     * Raised when the reconnect text under the disconnected status is clicked, after the
     * fast-click filter.
     */
    void onReconnectRequested();

    /**
     * 日期变化
     */
    void onDateChanged(long time);

    /**
     * 时间变化
     */
    void onTimeChanged(long time);

}
