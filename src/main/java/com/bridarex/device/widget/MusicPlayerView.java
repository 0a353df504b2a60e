/*
 * The constructor inflates the layout and hooks up the buttons and the seek bar. It then shows the
 * empty-list text until setMusicList supplies songs. The page feeds device state in through the
 * setters. Taps pass through onClick's checks and become callback requests, and the only thing the
 * view changes on its own is the title. isPlaying and currentIndex are static, so every instance
 * in the process shares the same play state and song position. The current song is read back from
 * the title text, not from the list.
 */
package com.bridarex.device.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.device.R;

import java.util.List;

/**
 * The FM page's player: the playing song, play/pause, previous/next, play mode and volume. It
 * shows what the device reports and asks the page, through its callback, to command the device.
 */
public class MusicPlayerView extends RelativeLayout implements View.OnClickListener {

    /** Shared by every player: whether the device plays, and the song shown. */
    public static boolean isPlaying = false;
    /**
     * This index survives list changes. setMusicList falls back to 0 when the index is past the
     * end of the new list.
     */
    public static int currentIndex = 0;

    /** Play modes the device knows, in the order the mode button steps through them. */
    private static final int MODE_COUNT = 3;

    private TextView musicName;
    private ImageView playButton;
    private ImageView volumeIcon;
    private ImageView modeButton;
    private SeekBar volumeSeekBar;
    private List<String> musicList;
    private int authStatus;
    /**
     * Only setPlayType writes this. The mode button asks the callback for the next mode, but the
     * value stays the same until setPlayType is called again.
     */
    private int playMode;
    private boolean isSleeping;
    private boolean speaking;
    private MusicPlayerCallBack callBack;

    public MusicPlayerView(Context context) {
        this(context, null);
    }

    public MusicPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View rootView = View.inflate(context, R.layout.view_music_player, this);
        musicName = rootView.findViewById(R.id.music_name);
        playButton = rootView.findViewById(R.id.btn_start);
        volumeIcon = rootView.findViewById(R.id.iv_volume);
        modeButton = rootView.findViewById(R.id.iv_play_mode);
        volumeSeekBar = rootView.findViewById(R.id.volumeSeekBar);
        playButton.setOnClickListener(this);
        rootView.findViewById(R.id.to_last_song).setOnClickListener(this);
        rootView.findViewById(R.id.to_next_song).setOnClickListener(this);
        modeButton.setOnClickListener(this);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The volume is sent only when the drag ends, not on each progress step. The icon and
            // the bar are then set to that same value.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (callBack != null) {
                    callBack.onVolumeChanged(seekBar.getProgress());
                }
                setCurVolume(seekBar.getProgress());
            }
        });
        // This runs with auth status 0 and no list, so the title shows the empty-list text.
        setMusicList(null, 0);
    }

    @Override
    public void onClick(View v) {
        // The checks run in order. A non-zero auth status shows a toast and stops, then sleeping
        // shows a toast and stops. After that, speaking, a missing callback or an empty list
        // return without any message.
        if (authStatus != 0) {
            ToastUtil.showBottom2(getContext(), getResources().getString(R.string.account_authorization));
            return;
        }
        if (isSleeping) {
            ToastUtil.showTop(getContext(), getResources().getString(R.string.baby_sleeping));
            return;
        }
        if (speaking || callBack == null || musicList == null || musicList.isEmpty()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_start) {
            if (isPlaying) {
                callBack.onPauseRequested(getCurMusic());
            } else {
                callBack.onPlayRequested(getCurMusic(), 1);
            }
        } else if (id == R.id.to_last_song || id == R.id.to_next_song) {
            boolean next = id == R.id.to_next_song;
            int size = musicList.size();
            // The index wraps around. With 5 songs, next from index 4 gives (4+1)%5 = 0, and
            // previous from 0 gives (0+5-1)%5 = 4. Adding size before subtracting keeps the
            // remainder non-negative.
            setCurMusic(next ? (currentIndex + 1) % size : (currentIndex + size - 1) % size);
            callBack.onTitleChanged(getCurMusic());
            callBack.onPlayRequested(getCurMusic(), next ? 2 : 0);
        } else if (id == R.id.iv_play_mode) {
            // With playMode 2 and MODE_COUNT 3, the mode requested is (2+1)%3 = 0.
            callBack.onModeChanged((playMode + 1) % MODE_COUNT);
        }
    }

    public String getCurMusic() {
        // With an empty list this returns the empty-list text. It is onClick's list check that
        // keeps that text from being sent.
        return musicName.getText().toString().trim();
    }

    public void setMusicList(List<String> musicList, int authStatus) {
        this.musicList = musicList;
        this.authStatus = authStatus;
        if (musicList == null || musicList.isEmpty()) {
            musicName.setText(getResources().getString(R.string.baby_music_player_song_list_empty));
        } else {
            // The shared index is kept if it still fits the new list; otherwise the first song is
            // shown.
            setCurMusic(currentIndex < musicList.size() ? currentIndex : 0);
        }
    }

    public void setCurMusic(int index) {
        // An out-of-range index or a null list leaves both the index and the title unchanged.
        if (musicList != null && index >= 0 && index < musicList.size()) {
            currentIndex = index;
            musicName.setText(musicList.get(index));
        }
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
        playButton.setImageResource(playing ? R.drawable.music_player_playing : R.drawable.music_player_pause);
        playButton.setContentDescription(playing ? "pause" : "play");
    }

    public void setCurVolume(int volume) {
        volumeIcon.setImageResource(volume == 0 ? R.drawable.music_player_close_audio : R.drawable.music_player_open_audio);
        volumeSeekBar.setProgress(volume);
    }

    /** The device's play mode code ("0", "1", ...); anything else leaves the mode as it was. */
    public void setPlayType(String mode) {
        try {
            // A null or non-numeric mode throws NumberFormatException and returns early. A number
            // outside 0..2 is stored as it is.
            playMode = Integer.parseInt(mode);
        } catch (NumberFormatException e) {
            return;
        }
        modeButton.setContentDescription("mode " + playMode);
    }

    public void setIsSleeping(boolean isSleeping) {
        this.isSleeping = isSleeping;
    }

    /** While the device's speaker talks, the player is idle and its buttons do nothing. */
    public void setSPEAKER(boolean speaking) {
        this.speaking = speaking;
        // Only the play button is disabled. onClick's speaking check also makes the other buttons
        // do nothing.
        playButton.setEnabled(!speaking);
    }

    public void setMusicPlayerCallBack(MusicPlayerCallBack callBack) {
        this.callBack = callBack;
    }

    public interface MusicPlayerCallBack {
        void onTitleChanged(String musicName);

        void onVolumeChanged(int volume);

        void onPauseRequested(String musicName);

        /** type 0 previous, 1 play, 2 next. */
        void onPlayRequested(String musicName, int type);

        void onModeChanged(int mode);
    }
}
