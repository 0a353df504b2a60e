/*
 * Implements an Android compound view with a song-name label and play/pause, previous, next,
 * song-list and volume controls, and passes each user action on to a MusicPlayerCallBack. Before
 * acting, each control checks flags the host sets through setters (voice playing, sleeping,
 * authorisation status) and shows a toast when one of them blocks the action. The view keeps the
 * song list, the current index and the playing flag, and hands playback requests to the callback.
 * The host reports state back through setMusicPlaying, setCurMusic and setCurVolume. A weakly held
 * Handler hides the volume seek bar three seconds after the last volume interaction.
 */
package com.bridarex.device.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;

import com.lxj.xpopup.core.BasePopupView;
import com.bridarex.baselib.util.ClickUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.device.R;
import com.bridarex.device.widget.popupwindow.MusicListPopup;

import com.lxj.xpopup.interfaces.SimpleCallback;

import listener.OnItemClickListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class MusicPlayerViewOld extends RelativeLayout implements View.OnClickListener {
    
    /**
     * Static, so every instance in the process shares one flag; the play button, setMusicPlaying
     * and the list popup all read or write it.
     */
    private static boolean isMusicPlaying = false;
    /**
     * Holds the view through a WeakReference, so a queued delayed message does not keep the view
     * reachable; if the view has been collected, the message is dropped.
     */
    private static class VolumeHideHandler extends Handler {
        private final WeakReference<MusicPlayerViewOld> viewRef;
        
        VolumeHideHandler(MusicPlayerViewOld view) {
            // The no-argument Handler constructor binds to the Looper of the thread that builds
            // the view.
            super();
            viewRef = new WeakReference<>(view);
        }
        
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            MusicPlayerViewOld view = viewRef.get(); // 获取视图引用
            if (view != null) {
                // 隐藏音量调节条
                if (msg.what == 0) {
                    view.setShowControlVolume(false);
                }
            }
        }
    }
    
    private VolumeHideHandler handler;
    private ImageView musicListButton;
    private ImageView nextSongButton;
    private ImageView lastSongButton;
    private ImageView playButton;
    private ImageView volumeIcon;
    private Group controlGroup;
    private TextView musicName;
    private SeekBar volumeSeekBar;
    /**
     * Stays null until setMusicList is called, so every use checks for null or empty first.
     */
    private List<String> musicList = null;
    private Context context;
    private BasePopupView musicListPopup;
    /**
     * Position in musicList; canSwitchSong wraps it at both ends and setMusicList resets it to 0
     * when it falls out of range.
     */
    private int curIndex = 0;
    /**
     * Delay in milliseconds before the volume bar hides itself.
     */
    private final long hideDelay = 3000L;
    /**
     * Only 0 lets the volume, play, skip and list controls act; any other value shows the
     * account-authorisation toast.
     */
    private int authStatusValue = 0;
    
    private boolean isSleeping;
    private boolean isVoicePlaying;
    /**
     * True while the seek bar is shown in place of the control group.
     */
    private boolean volumeControlShown = false;
    private MusicPlayerCallBack callBack;
    /**
     * The group becomes INVISIBLE rather than GONE, so it keeps its layout space while the bar is
     * shown; the bar itself is set to GONE when hidden.
     */
    private void setShowControlVolume(boolean isShowControlSeekBar) {
        volumeControlShown = isShowControlSeekBar;
        if (volumeControlShown) {
            controlGroup.setVisibility(INVISIBLE);
            volumeSeekBar.setVisibility(VISIBLE);
        } else {
            controlGroup.setVisibility(VISIBLE);
            volumeSeekBar.setVisibility(GONE);
        }
    }
    /**
     * Returns whatever the label shows, so with an empty list this is the empty-list message, not
     * a song name.
     */
    public String getCurMusic() {
        return musicName.getText().toString().trim();
    }
    public MusicPlayerViewOld(Context context) {
        this(context, null);
    }
    public MusicPlayerViewOld(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * Every constructor ends here: attributes are read first, then the layout is inflated and
     * bound.
     */
    public MusicPlayerViewOld(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
        inflateView(context);
    }
    public void inflateView(Context context) {
        this.context = context;
        // Inflated with a null root and then added as the only child, so the layout_ parameters on
        // the XML root are not applied by inflation.
        View rootView = View.inflate(context, R.layout.view_music_playerold, null);
        addView(rootView);
        bindViews(rootView);
        // Created after bindViews; nothing posts to the handler before this because its listeners
        // fire only on user input.
        handler = new VolumeHideHandler(this);
    }
    @Override
    public void onClick(View v) {
        // The music name label also routes here, but no branch matches its id, so taps on it do
        // nothing.
        int id = v.getId();
        if (id == R.id.iv_volume) {
            // 显示/隐藏音量调节
            if(isSleeping == false) {
                if(authStatusValue == 0) {
                    // The hide message is scheduled even when this tap closes the bar; it then
                    // just sets the hidden state again.
                    setShowControlVolume(!volumeControlShown);
                    // Removing first leaves at most one pending hide, so each tap restarts the
                    // three-second timer.
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, hideDelay);
                } else {
                    ToastUtil.showBottom2(context, context.getResources().getString(R.string.account_authorization));
                }
            } else {
                ToastUtil.showTop(context, context.getResources().getString(R.string.baby_sleeping));
            }
        } else if (id == R.id.btn_start) {
            // 播放暂停
            if (ClickUtils.isFastClick(playButton)) {
                return;
            }
            // Checks run in a fixed order (voice, sleep, authorisation), and only the first
            // failing check shows its toast.
            if(isVoicePlaying == false) {
                if(isSleeping == false) {
                    if(authStatusValue == 0) {
                        // With both flags false, this only verifies the list is non-empty, and it
                        // shows the empty-list toast if not.
                        if (canSwitchSong(false, false)) {
                            if (callBack != null) {
                                if (musicList != null && musicList.size() > 0) {
                                    // 播放切换
                                    if (isMusicPlaying == true) {
                                        isMusicPlaying = false;
                                        callBack.onPause(musicList.get(curIndex));
                                    } else {
                                        isMusicPlaying = true;
                                        callBack.onPlay(musicList.get(curIndex));
                                    }
                                }
                            }
                        }
                    } else {
                        ToastUtil.showBottom2(context, context.getResources().getString(R.string.account_authorization));
                    }
                } else {
                    ToastUtil.showTop(context, context.getResources().getString(R.string.baby_sleeping));
                }
            } else {
                ToastUtil.showTop(context, context.getResources().getString(R.string.baby_voice_music_tips));
            }
        } else if (id == R.id.to_last_song) {
            // 上一首
            if (ClickUtils.isFastClick(lastSongButton)) {
                return;
            }
            if(isVoicePlaying == false) {
                if(isSleeping == false) {
                    if(authStatusValue == 0) {
                        // At index 0, canSwitchSong wraps to the last song, plays it itself and
                        // returns false, so the decrement is skipped. With 3 songs, index 0
                        // becomes 2, and index 2 becomes 1 here.
                        if (canSwitchSong(true, false)) {
                            // The index moves before the callback check, so without a callback the
                            // index changes but the label does not.
                            curIndex--;
                            if (callBack != null) {
                                if (musicList != null && musicList.size() > 0) {
                                    // Switching tracks does not touch isMusicPlaying.
                                    callBack.onPlay(musicList.get(curIndex));
                                    musicName.setText(musicList.get(curIndex));
                                }
                            }
                        }
                    } else {
                        ToastUtil.showBottom2(context, context.getResources().getString(R.string.account_authorization));
                    }
                } else {
                    ToastUtil.showTop(context, context.getResources().getString(R.string.baby_sleeping));
                }
            } else {
                ToastUtil.showTop(context, context.getResources().getString(R.string.baby_voice_music_tips));
            }
        } else if (id == R.id.to_next_song) {
            // 下一首
            if (ClickUtils.isFastClick(nextSongButton)) {
                return;
            }
            if(isVoicePlaying == false) {
                if(isSleeping == false) {
                    if(authStatusValue == 0) {
                        // At the last index canSwitchSong wraps to 0 and plays it. With 3 songs,
                        // index 2 becomes 0, while index 1 becomes 2 on the next line.
                        if (canSwitchSong(false, true)) {
                        curIndex++;
                            if (callBack != null) {
                                if (musicList != null && musicList.size() > 0) {
                                    callBack.onPlay(musicList.get(curIndex));
                                    musicName.setText(musicList.get(curIndex));
                                }
                            }
                        }
                    } else {
                        ToastUtil.showBottom2(context, context.getResources().getString(R.string.account_authorization));
                    }
                } else {
                    ToastUtil.showTop(context, context.getResources().getString(R.string.baby_sleeping));
                }
            } else {
                ToastUtil.showTop(context, context.getResources().getString(R.string.baby_voice_music_tips));
            }
        } else if (id == R.id.music_list) {
            // 音乐列表
            if(isSleeping == false) {
                if(authStatusValue == 0) {
                    // A second tap on the list button closes a popup that is already open.
                    if (musicListPopup != null && musicListPopup.isShow()) {
                        musicListPopup.dismiss();
                    } else {
                        // The popup gets the current index and playing flag as they are when it
                        // opens.
                        musicListPopup = MusicListPopup.showMusicList(
                                context,
                                musicList,
                                curIndex,
                                isMusicPlaying,
                                new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position, Object obj) {
                                        // Voice playback is checked first; in that case the popup
                                        // stays open, otherwise it is dismissed after the tap even
                                        // if sleep or authorisation blocked the selection.
                                        if(isVoicePlaying == false) {
                                            if(isSleeping == false) {
                                                if(authStatusValue == 0) {
                                                    // The popup position is used directly as the new
                                                    // index.
                                                    curIndex = position;
                                                    if (callBack != null) {
                                                        if (musicList != null && musicList.size() > 0) {
                                                            callBack.onPlay(musicList.get(curIndex));
                                                            musicName.setText(musicList.get(curIndex));
                                                        }
                                                    }
                                                } else {
                                                    ToastUtil.showBottom2(context, context.getResources().getString(R.string.account_authorization));
                                                }
                                            } else {
                                                ToastUtil.showTop(context, context.getResources().getString(R.string.baby_sleeping));
                                            }
                                            musicListPopup.dismiss();
                                        } else {
                                            ToastUtil.showTop(context, context.getResources().getString(R.string.baby_voice_music_tips));
                                        }
                                    }
                                },
                                new SimpleCallback() {
                                    @Override
                                    public void onShow(BasePopupView popupView) {
                                        super.onShow(popupView);
                                        // The list button icon follows the popup state: expanded
                                        // while shown, normal again on dismiss.
                                        musicListButton.setImageResource(R.drawable.music_player_music_list_expansion);
                                        if (callBack != null) {
                                            if (musicList != null && musicList.size() > 0) {
                                                // Reports the current song each time the popup
                                                // appears.
                                                callBack.onListShown(musicList.get(curIndex));
                                            }
                                        }
                                    }
                                    @Override
                                    public void onDismiss(BasePopupView popupView) {
                                        super.onDismiss(popupView);
                                        musicListButton.setImageResource(R.drawable.music_player_music_list_normal);
                                    }
                                }
                        );
                    }
                } else {
                    ToastUtil.showBottom2(context, context.getResources().getString(R.string.account_authorization));
                }
            } else {
                ToastUtil.showTop(context, context.getResources().getString(R.string.baby_sleeping));
            }
        }
    }
    public final void initAttributes(Context context, AttributeSet attrs) {
        // Returns early in the layout editor preview; outside it, nothing else is done either.
        if (isInEditMode())
            return;
        
    }
    public final void bindViews(View rootView) {
        musicName = rootView.findViewById(R.id.music_name);
        volumeIcon = rootView.findViewById(R.id.iv_volume);
        playButton = rootView.findViewById(R.id.btn_start);
        lastSongButton = rootView.findViewById(R.id.to_last_song);
        nextSongButton = rootView.findViewById(R.id.to_next_song);
        musicListButton = rootView.findViewById(R.id.music_list);
        controlGroup = rootView.findViewById(R.id.music_player_control_group);
        volumeSeekBar = rootView.findViewById(R.id.volumeSeekBar);
        
        musicName.setOnClickListener(this);
        volumeIcon.setOnClickListener(this);
        playButton.setOnClickListener(this);
        lastSongButton.setOnClickListener(this);
        nextSongButton.setOnClickListener(this);
        musicListButton.setOnClickListener(this);
        // Field initialisers run after super() and before the rest of the constructor, so
        // seekBarListener is already set here even though it is declared below.
        volumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        
        // At this point the list is null and authorisation is 0, so the label shows the empty-list
        // text and the volume icon stays disabled until a list arrives.
        setMusicList(musicList, authStatusValue);
    }
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Progress changes while dragging are ignored; the volume is reported only when the drag
        // ends.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels any pending hide so the bar stays visible while the user drags it.
            handler.removeMessages(0);
        }
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The final progress goes to the callback and the icon, then the three-second hide is
            // armed again.
            int newVolume = seekBar.getProgress();
            if(callBack != null) {
                callBack.onVolumeChanged(newVolume);
            }
            setCurVolume(newVolume);// 同步更新音量图标和进度
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, hideDelay);
        }
    };
    /**
     * Returns true when the caller should move the index itself; returns false on an empty list
     * (after a toast), or when it has already wrapped around and started playback.
     */
    public final boolean canSwitchSong(boolean lastSong, boolean nextSong) {
        if (musicList == null || musicList.size() == 0) {
            ToastUtil.showBottom2(context, getResources().getString(R.string.baby_music_player_song_list_empty));
            return false;
        } else {
            // 根据当前的情况来 上一首 下一首切换
            if (lastSong == true) {
                if (curIndex == 0) {
                    curIndex = musicList.size() - 1;
                    if (callBack != null) {
                        if (musicList != null && musicList.size() > 0) {
                            callBack.onPlay(musicList.get(curIndex));
                            musicName.setText(musicList.get(curIndex));
                        }
                    }
                    // False here tells the previous-song branch not to apply its own decrement.
                    return false;
                }
            }
            if (nextSong == true) {
                if (curIndex == musicList.size() - 1) {
                    curIndex = 0;
                    if (callBack != null) {
                        if (musicList != null && musicList.size() > 0) {
                            callBack.onPlay(musicList.get(curIndex));
                            musicName.setText(musicList.get(curIndex));
                        }
                    }
                    return false;
                }
            }
            return true;
        }
    }
    /**
     * 设置是否播放中
     */
    public void setMusicPlaying(boolean isPlaying) {
        // Writes the shared static flag, so other instances see the new state too.
        isMusicPlaying = isPlaying;
        int playResId = 0;
        if (isPlaying) {
            playResId = R.drawable.music_player_playing;
        } else {
            playResId = R.drawable.music_player_pause;
        }
        // Black text while playing, gray while paused.
        int fontColor = isPlaying
                ? getResources().getColor(R.color.basis_black)
                : getResources().getColor(R.color.basis_gray);
        musicName.setTextColor(fontColor);
        playButton.setImageResource(playResId);
    }
    /**
     * 设置当前歌曲
     */
    public void setCurMusic(int index) {
        // Caller must pass an index inside the list; the call is ignored when the list is null or
        // empty.
        if (musicList != null && musicList.size() > 0) {
            musicName.setText(musicList.get(index));
            curIndex = index;
        }
    }
    /**
     * 设置当前音量
     */
    public void setCurVolume(int volume) {
            // Re-enables the volume icon whatever the list state, undoing the disabling done by
            // setMusicList for an empty list.
            volumeIcon.setEnabled(true);
            volumeIcon.setClickable(true);
        int volumeResId = 0;
        // Volume 0 shows the muted icon; any other value shows the open icon.
        if (volume == 0) {
            volumeResId = R.drawable.music_player_close_audio;
        } else {
            volumeResId = R.drawable.music_player_open_audio;
        }
        volumeIcon.setImageResource(volumeResId);
        volumeSeekBar.setProgress(volume);
    }
    /**
     * 设置宝宝睡眠
     */
    public void setIsSleeping(boolean isSleeping) {
        // Only read when a control is tapped; the display does not change.
        this.isSleeping = isSleeping;
    }
    /**
     * 设置音乐列表
     */
    public void setMusicList(List<String> musicList, int authStatus) {
        // Both values are read on every later click and selection.
        this.musicList = musicList;
        this.authStatusValue = authStatus;
        if(musicList == null || musicList.size() == 0) {
            musicName.setText(getResources().getString(R.string.baby_music_player_song_list_empty));
            // An empty list disables the volume icon until a list arrives or setCurVolume runs.
            volumeIcon.setEnabled(false);
            volumeIcon.setClickable(false);
        } else {
            // Keeps the index when it is still valid; for example, index 4 with a new 3-song list
            // resets to 0, while index 1 stays 1.
            if (curIndex >= musicList.size()) curIndex = 0;
            musicName.setText(musicList.get(curIndex));
            volumeIcon.setEnabled(true);
            volumeIcon.setClickable(true);
        }
    }
    /**
     * 设置是否正在播放语音
     */
    public void setVoicePlaying(boolean isVocoPlaying) {
        // Checked before play, previous, next and list selection, but not before the volume or
        // list buttons.
        this.isVoicePlaying = isVocoPlaying;
    }
    /**
     * 播放器的回调
     */
    public void setMusicPlayerCallBack(MusicPlayerCallBack callBack) {
        this.callBack = callBack;
    }
    /**
     * Each song argument is the list entry at curIndex when the callback fires.
     */
    public interface MusicPlayerCallBack {
        void onVolumeChanged(int newVolume);
        void onPlay(String musicName);
        void onPause(String musicName);
        void onListShown(String musicName);
    }
}
