/*
 * Shows one recorded video in an SVideoMonitor with a cover image and a play switch, and hands
 * each playback action to the host activity. playFrom stores startTime and position, the offset
 * into the record, and seekTo, restartPlayback and the click handler reuse those two fields.
 * updateProgress turns an absolute time into that offset and reports it with the playing flag.
 * Each activity call is skipped when hostActivity is null.
 */
package ui.playback;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bridarex.baselib.base.BaseFragment;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.chair.R;
import com.bridarex.chair.activity.ChairPlaybackActivityV2;
import com.bridarex.chair.bean.ChairPlaybackVideoBean;
import com.bridarex.simtutk.widget.SVideoMonitor;

import app.chair.click.ViewClickBinder;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

public class ChairPlaybackFragment extends BaseFragment<ChairPlaybackActivityV2> implements ViewClickBinder{

    /**
     * Offset from the record's start time, written by playFrom, seekTo, setPlayPosition and
     * updateProgress.
     */
    public long position;
    public ChairPlaybackVideoBean.RecordsBean record;
    public SVideoMonitor videoMonitor;
    public long duration;
    /**
     * Reported to the activity by updateProgress; startPlayback sets it, playFrom and
     * markNotPlaying clear it.
     */
    public boolean playing;
    public ImageView coverImage;
    public ImageView playSwitchImage;
    public boolean coverLoaded;
    public String startTime;

    @Override
    public int getLayoutId() {
        return R.layout.chair_fragment_playback_player;
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initViews() {
        super.initViews();
        ConstraintLayout container = findViewById(R.id.videoPlayerLayout);
        videoMonitor = findViewById(R.id.video_player);
        coverImage = findViewById(R.id.video_cover);
        playSwitchImage = findViewById(R.id.video_play_switch_iv);

        // hostActivity may be null while the fragment is detached. Every call into the
        // activity is guarded the same way.
        if (hostActivity != null) {
            hostActivity.applyVideoSize(container, videoMonitor);
        }
        bindClickIds(R.id.video_play_switch_rl);
    }

    /**
     * videoMonitor is null until initViews runs, hence the check.
     */
    public void pausePlayer() {
        if (videoMonitor != null) {
            videoMonitor.detachCamera();
        }
    }

    public void startPlayback() {
        playing = true;
        if (hostActivity != null){
            hostActivity.stopRecording(videoMonitor);
        }
    }

    public void stopPlayback() {

        if (hostActivity != null) {
            hostActivity.hideLoading();
        }
    }

    public void setPlayPosition(int p, boolean isPlayBack) {
        this.position = p;

    }

    public void markNotPlaying() {
        playing = false;
    }

    /**
     * Restarts through playFrom at the new offset within the same record.
     */
    public void seekTo(int position) {
        playing = true;
        this.position = position;
        playFrom(startTime, position);
    }


    /**
     * Unlike playFrom, this goes to the activity's startRecording and leaves playing and the play
     * switch untouched.
     */
    public void restartPlayback() {
        playVideo(startTime, position);
    }

    public final void playVideo(String startTime, long time) {
        if (hostActivity != null) {
            hostActivity.startRecording(videoMonitor, startTime, time);
        }
    }

    /**
     * Once a cover has been shown, later calls do nothing until onDestroyView clears the flag. Only
     * onResourceReady sets the flag, and onLoadFailed leaves it unset, so a failed load is tried again on the next
     * call. Records with an empty thumbnail are skipped and keep the placeholder.
     */
    public void loadCover(ChairPlaybackVideoBean.RecordsBean record) {

        if (coverLoaded) return;

        ChairPlaybackActivityV2 activity = getAttachActivity();
        if (!TextUtils.isEmpty(record.getThumbnail())) {
            // The thumbnail value is turned into a presigned URL; bg_big_chair_square is passed as
            // the placeholder.
            GlideImageLoader.loadImageForFragment(this, OssUtils.getPresignedUrl(record.getThumbnail()), coverImage,
                    R.drawable.bg_big_chair_square, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model,
                                 Target<Drawable> target, boolean isFirstResource) {
                    // Returning false lets Glide run its usual failure handling on the target.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model,
                                 Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    coverLoaded = true;
                    // Returning false lets Glide still set the drawable on coverImage.
                    return false;
                }
            });
        }
    }

    /**
     * Starts the new record from its beginning, offset 0.
     */
    public void setRecord(ChairPlaybackVideoBean.RecordsBean record) {
        this.record = record;
        playFrom(record.getStartTime(), 0);
    }

    public final void playFrom(String startTime, long position) {
        playing = false;
        // Hiding the switch makes the next click on it take the show-and-playVideo branch.
        if (playSwitchImage != null)
        playSwitchImage.setVisibility(View.GONE);
        this.startTime = startTime;
        this.position = position;
        if (hostActivity != null) {
            hostActivity.startPlayback(videoMonitor, startTime, position);
        }
    }

    public void updateProgress(long time) {
        // Example: start 1000, end 61000 and time 31000 give duration 60000 and position 30000.
        // record must be set and both times numeric strings, or this throws; the int casts below
        // keep only the low 32 bits of each long.
        duration = Long.parseLong(record.getEndTime()) - Long.parseLong(record.getStartTime());
        position = time - Long.parseLong(record.getStartTime());

        if (hostActivity != null) {
            hostActivity.updateProgress((int) position, (int) duration, playing);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a recreated view, with a new coverImage, loads its cover again.
        coverLoaded = false;
    }

    @Override
    public void onClick(View v) {
        ViewClickBinder.super.onClick(v);
        int id = v.getId();
        if (id == R.id.video_play_switch_rl) {
            // The switch's visibility is the toggle state: visible means hide it and replay from
            // the stored point through playFrom, hidden means show it and call playVideo.
            if (playSwitchImage.getVisibility() == View.VISIBLE) {
                playSwitchImage.setVisibility(View.GONE);
                playFrom(startTime, position);
            } else {
                playSwitchImage.setVisibility(View.VISIBLE);
                playVideo(startTime, position);
            }
        }
    }
}
