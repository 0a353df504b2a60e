package playback.popup;

import com.landador.obvera.view.videoline.VideoEvent;

/**
 * 文件名：VideoLineListener
 * 描    述：视频播放器基础事件回调接口。
 */
public interface VideoLineListener {

    /**
     * 视频开始时的回调事件
     */
    void onPlay();

    /** 声音状态改变回调 */
    void onMuteChanged(boolean mute);

    /**
     * 视频暂停时的回调事件
     */
    void onPause();

    /** 进度回调 */
    void onProgressChanged(long positionMs, float speed, boolean mute, boolean isPlaying);

    /**
     * 视频滑动时的回调事件
     * @param timeMillis 时间戳，毫秒
     */
    void onSeekStart(long timeMillis);

    /**
     * 视频滑动结束
     * @param timeMillis 时间戳，毫秒
     */
    void onSeekEnd(long timeMillis);

    /**
     * 触摸时的回调事件
     */
    void onTouchStart();


    /**
     * 屏幕方向变化
     **/
    void onOrientationChanged(int orientation);

    /**
     * 切换前后镜头
     **/
    void onSwitchCamera();

    /**
     * 全屏-非全屏
     **/
    void onFullscreenChanged(boolean fullscreen);

    /**
     * 重试
     **/
    void onRetry();


    /**
     * Every method here is abstract, so each implementer must supply all twelve callbacks, this
     * one included, even where it ignores them.
     */
    void onVideoEvent(VideoEvent event);
}
