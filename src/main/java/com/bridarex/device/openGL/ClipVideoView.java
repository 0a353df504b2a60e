/*
 * Plays a video through a GL renderer on a transparent overlay surface, with a separate audio
 * player sharing each start, seek, pause and release. Preparing only records the paths; playback
 * begins when the renderer hands over its SurfaceTexture and renderFrame starts both players. A
 * polling thread relays position and duration while the playing flag is set.
 */
package com.bridarex.device.openGL;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;

import media.AudioPlayer;
import media.MediaItem;
import media.MediaPlayer;

import com.bridarex.device.openGL.egl.EglSurfaceView;

import render.VideoRenderer;

import listener.OnPlayListener;

import java.util.List;

import org.libpag.PAGFile;

public class ClipVideoView extends EglSurfaceView {
    private int videoWidth;
    private int videoHeight;
    private int position;
    private int duration;
    private String audioPath;
    /**
     * Holds the offset already multiplied by 1000 in setMusic or setPagFile, which is why onResume
     * passes it on unscaled.
     */
    private int audioStart;
    private final boolean transparent = true;
    private final MediaPlayer player;

    private SurfaceTexture surfaceTexture;
    private String videoPath;
    private VideoRenderer renderer;
    private boolean looping;
    /**
     * Fraction of the duration reached at the last onPause; for example, 3000 of 12000 gives 0.25.
     */
    private float lastPosition;
    private boolean started;
    private boolean playing;
    private volatile boolean released;
    private final AudioPlayer audioPlayer;
    private ProgressThread progressThread;
    private PlayerListener playerListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean hasRendered;
    private boolean isSetImages;
    /**
     * Turns each poll (message 99) into onPlayTimeChanged on the looper of the thread that built
     * the view.
     */
    private final Handler.Callback progressCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 99) {
                if (playerListener != null) {
                    playerListener.onPlayTimeChanged(position, duration);
                }
            }
            return false;
        }
    };
    private final Handler progressHandler = new Handler(Looper.myLooper(), progressCallback);

    private class ProgressThread extends Thread implements Runnable {
        @Override
        public void run() {
            // Polls every 100 ms while playing is true, clamping position to duration, and ends
            // once released is set.
            while (!released) {
                if (playing) {
                    duration = (int) player.getDuration();
                    position = (int) player.getCurrentPosition();
                    if (position > duration) position = duration;
                    progressHandler.sendEmptyMessage(99);
                }
                SystemClock.sleep(100);
            }
        }
    }

    public ClipVideoView(Context context) {
        this(context, null);
    }

    public ClipVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        player = new MediaPlayer();
        audioPlayer = new AudioPlayer();
        setZOrderMediaOverlay(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        initPlayer(context);
    }


    /**
     * Restarts from 0 when the player has fired onStart since the last seek, because seekTo clears
     * started. Otherwise it resumes both players where pausePlayback left them.
     */
    public void start2() {
        playing = true;
        if (renderer != null) {
            renderer.resume();
            renderer.start();
        }
        if (started) {
            seekTo(0f);
        } else {
            player.resume();
            audioPlayer.resume();
        }
    }

    public MediaItem getVideoSize() {
        return new MediaItem(videoWidth, videoHeight);
    }

    /**
     * The offset is the ratio times the player's duration, so 0.25 of 8000 gives 2000. The same
     * offset goes to the audio player, which keeps the two aligned.
     */
    public void seekTo(float ratio) {
        playing = true;
        started = false;

        if (renderer != null) {
            renderer.resume();
            renderer.seekTo(ratio);
            renderer.start();
        }
        int ms = (int) (ratio * player.getDuration());
        player.seekTo(ms);
        audioPlayer.seekTo(ms);
    }


    /**
     * Replays the videoPath recorded by an earlier prepare, with the audio start scaled by 1000.
     */
    public void setPagFile(PAGFile pagFile, List<Integer> videoIndexList, String audioPath, int audioStart) {
        this.renderer.setPagFile(pagFile, videoIndexList, audioPath, audioStart);
        playMedia(videoPath, audioPath, audioStart * 1000);
        reload();
    }

    public void setupPag(String videoPath, PAGFile pagFile, List<Integer> videoIndexList, String audioPath, int audioStart, int bgColor) {
        setVisibility(INVISIBLE);
        this.renderer.setPagFile(pagFile, videoIndexList, audioPath, audioStart);
        this.renderer.setBackgroundColor(bgColor);
        this.renderer.setVideo(videoPath);
        setVisibility(VISIBLE);
        playMedia(videoPath, audioPath, audioStart * 1000);
    }

    public void setVideoBackground(int color) {
        this.renderer.setBackgroundColor(color);
    }

    public void setVideo(String path) {
        this.renderer.setVideo(path);
        this.playVideo(path);
        reload();
    }

    /**
     * After the new audio starts, seekTo(0f) resumes the renderer and moves both players to offset
     * 0.
     */
    public void setMusic(String path, int startTime) {
        pausePlayback();
        this.audioPath = path;
        this.audioStart = startTime * 1000;
        audioPlayer.start(audioPath, audioStart);
        seekTo(0f);
    }

    public void setFilter(String name, float ratio) {
        this.renderer.setFilter(name, ratio);
    }

    public void playVideo(String filename) {
        prepareVideo(filename, true);
    }

    public void playMedia(String videoPath, String audioPath, int startTime) {
        preparePlayback(videoPath, audioPath, startTime, true);
    }


    public void prepareVideo(String filename, boolean looping) {
        preparePlayback(filename, "", 0, looping);
    }

    /**
     * Playback starts later, when the renderer reports its surface and onSurfaceTextureAvailable
     * posts renderFrame.
     */
    public void preparePlayback(String videoPath, String audioPath, int startTime, boolean looping) {
        this.looping = looping;
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.audioStart = startTime;
        this.isSetImages = true;
        renderer.setOnSurfaceListener((surface, textureId) -> onSurfaceTextureAvailable(surface));
        requestRender();
    }

    public void pausePlayback() {
        if (renderer != null) renderer.pause();
        playing = false;
        player.pause();
        audioPlayer.pause();
    }

    /**
     * released is set before the join so the polling loop can exit, and pending messages are
     * dropped. released is never cleared, so polling never restarts.
     */
    public void releaseResources() {
        playing = false;
        released = true;
        progressHandler.removeCallbacksAndMessages(null);
        if (progressThread != null) {
            progressThread.interrupt();
            try {
                progressThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            progressThread = null;
        }
        if (renderer != null) renderer.release();
        player.release();
        audioPlayer.release();
    }

    private void initPlayer(Context context) {
        renderer = new VideoRenderer(context);//创建一个绘制者
        setRenderer(renderer);//设置绘制者
        setRenderMode(1);//设置绘制模式
        progressThread = new ProgressThread();
        progressThread.start();
        player.setOnPlayListener(new OnPlayListener() {
            // When looping, start2 sees started and seeks to 0, which clears started again.
            @Override
            public void onStart() {
                if (playerListener != null) {
                    playerListener.onStart();
                }
                started = true;
                playing = false;
                position = duration;
                pausePlayback();
                if (looping) start2();
            }

            @Override
            public void onPrepared(MediaItem videoSize, long duration) {
                ClipVideoView.this.videoWidth = videoSize.getWidth();
                ClipVideoView.this.videoHeight = videoSize.getHeight();
                ClipVideoView.this.renderer.setVideoSize(videoWidth, videoHeight);
                ClipVideoView.this.requestRender();
                if (playerListener != null) {
                    playerListener.onPrepared(videoSize, duration);
                }
                playing = true;
            }

            @Override
            public void onError(Exception e) {
                if (playerListener != null) {
                    playerListener.onError(e);
                }
            }

            @Override
            public void onProgress(long duration) {
                if (playerListener != null) {
                    playerListener.onProgress(duration);
                }
                // Clearing playing stops the time updates, both here and in onComplete.
                playing = false;
            }

            @Override
            public void onComplete() {
                if (playerListener != null) {
                    playerListener.onComplete();
                }
                playing = false;
            }
        });
    }

    public void setVideoPlayListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    // The names the clips editor (clips.activity.ClipTheSameMainActivity) calls this view by.
    public void initPlayer(String videoPath, PAGFile pagFile, List<Integer> videoIndexList, String audioPath, int audioStart, int bgColor) {
        setupPag(videoPath, pagFile, videoIndexList, audioPath, audioStart, bgColor);
    }

    public void play() {
        start2();
    }

    public void pause() {
        pausePlayback();
    }

    public void release() {
        releaseResources();
    }

    public void onHostPause() {
        onPause();
    }

    public void onHostResume() {
        onResume();
    }

    /** The editor's listener, fed from the player's events: the end of a pass is its stop. */
    public void setVideoPlayListener(VideoPlayListener listener) {
        setVideoPlayListener(new PlayerListener() {
            @Override
            public void onStart() {
                listener.onStopped(duration * 1000L);
            }

            @Override
            public void onPrepared(MediaItem videoSize, long duration) {
                listener.onStart(videoSize, 0);
            }

            @Override
            public void onProgress(long position) {
            }

            @Override
            public void onPlayTimeChanged(int position, int duration) {
                listener.onProgress(position, duration);
            }

            @Override
            public void onComplete() {
                listener.onCompleted();
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        });
    }

    public interface VideoPlayListener {
        void onStopped(long posUs);

        void onPaused();

        void onCompleted();

        void onProgress(int position, int duration);

        void onStart(MediaItem source, long positionUs);

        void onError(Exception exception);
    }

    /**
     * isSetImages lets renderFrame run only once per prepare, even if the surface is reported
     * again.
     */
    private void onSurfaceTextureAvailable(SurfaceTexture surface) {
        surface.setOnFrameAvailableListener(surfaceTexture1 -> requestRender());
        this.surfaceTexture = surface;
        if (isSetImages) {
            isSetImages = false;
            mainHandler.post(() -> renderFrame());
        }
    }

    /**
     * After onResume, both players start at lastPosition times the duration, so 0.25 of 12000
     * gives 3000. Otherwise they start from the beginning.
     */
    private void renderFrame() {
        if (hasRendered) {
            hasRendered = false;
            int ms = (int) (lastPosition * player.getDuration());
            player.startAt(videoPath, surfaceTexture, ms);
            audioPlayer.startAt(audioPath, audioStart, ms);
        } else {
            player.start(videoPath, surfaceTexture);
            audioPlayer.start(audioPath, audioStart);
        }
        renderer.resume();
        renderer.start();
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        pausePlayback();
        lastPosition = 1.0f * player.getCurrentPosition() / player.getDuration();
        super.onPause();
    }

    @Override
    public void onResume() {
        // These flags make the next surface callback take renderFrame's resume branch.
        playing = true;
        isSetImages = true;
        hasRendered = true;
        playMedia(videoPath, audioPath, audioStart);
        super.onResume();
    }

    public interface PlayerListener {
        void onStart();

        void onPrepared(MediaItem videoSize, long duration);

        void onProgress(long position);

        void onPlayTimeChanged(int position, int duration);

        void onComplete();

        void onError(Exception e);
    }
}
