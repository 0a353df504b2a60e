/*
 * Shows the lullaby track names passed in through the arguments, highlights the one now playing,
 * and reacts to a tap by sending a play command to the camera and opening the playback detail
 * screen. newInstance packs the arguments, getContentView inflates the layout and finds the list
 * view, and initData unpacks the arguments and builds the adapter. setupRecyclerView uses
 * recyclerView, which only getContentView assigns, so the content view must exist before initData
 * runs. Outside code drives the highlight through refreshHighlight and the tap behaviour through
 * setPlaying.
 */
package app.baby;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.landador.obvera.R;

import com.alibaba.android.arouter.launcher.ARouter;

import java.util.ArrayList;

import app.adapter.FmMusicAdapter;
import app.reminder.KeyValueRecord;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.greenrobot.eventbus.EventBus;

/**
 * 哄睡音乐
 */
@Route(path = "/baby/BabyTableAppeaseMusicFragment")
public class AppeaseMusicFragment extends BaseDialogFragment {
    public View rootView;
    public RecyclerView recyclerView;
    public FmMusicAdapter musicAdapter;
    public MyCamera camera;
    public ArrayList<String> musicList = new ArrayList<>();
    public String curMusic;
    public String babySpeak;
    public String playState;
    /**
     * When true, a tap skips the play command and only opens the detail screen.
     */
    public boolean playing;//哄睡音乐正在播放
    public int permissionStatus;//设备分享状态

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /**
     * Entry point for outside callers to move the highlight to a new track and state.
     */
    public void refreshHighlight(String cur, String state) {
        highlightMusic(cur, state);
    }

    private void highlightMusic(String cur, String state) {

        // The state is stored even when the list or adapter is not ready yet, so a later setup can
        // reuse it.
        playState = state;

        if (musicList.size() > 0 && musicAdapter != null) {
            // Index -1 clears every row first, so at most one row stays marked after the loop.
            musicAdapter.setPlayingState(-1, state);//重置全部
            for (int i = 0; i < musicList.size(); i++) {
                // Matches by track name and stops at the first hit; e.g. list [A, B, A] with cur
                // "A" marks only row 0, and an empty or unknown cur leaves all rows cleared.
                if (!TextUtils.isEmpty(cur) && cur.equals(musicList.get(i))) {
                    musicAdapter.setPlayingState(i, state);//当前播放
                    break;
                }
            }
        }
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        super.initData();
        Bundle bundle = getArguments();
        // These keys must match the ones written in newInstance.
        camera = bundle.getParcelable("Camera");
        bundle.getString("deviceId");
        musicList = bundle.getStringArrayList("musicList");
        curMusic = bundle.getString("cur_music");
        babySpeak = bundle.getString("baby_Speak");
        permissionStatus = bundle.getInt("permissionStatus");
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        musicAdapter = new FmMusicAdapter(musicList);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(musicAdapter);
        musicAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (!playing) {
                    //点击音乐列表某一项，发送播放播控指令
                    if (!TextUtils.isEmpty(babySpeak) && "1".equals(babySpeak)) {//禁用
                        ToastUtil.showDefault(activity, activity.getResources().getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
                    } else {
                        // The track name is appended to the command, e.g. position 1 in [A, B]
                        // gives "SET_LULLABY_PLAY,play,B".
                        String cmd = "SET_LULLABY_PLAY,play," + musicList.get(position);
                        sendIoControl(cmd);
                    }
                }

                // The camera is posted as a sticky event so the detail screen can still receive it
                // after it starts. Navigation happens whether or not a command was sent.
                EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
                ARouter.getInstance()
                        .build("/baby/BabyFMPlayDetailActivity")
                        .withInt("position", position)
                        .withStringArrayList("musicList", musicList)
                        .withString("musicName", musicList.get(position))
                        .withString("baby_Speak", babySpeak)
                        .withInt("permissionStatus", permissionStatus)
                        .navigation();
            }
        });

        if (!TextUtils.isEmpty(curMusic)) {
            // playState is still null here unless refreshHighlight was called before the list was
            // built.
            highlightMusic(curMusic, playState);
        }
    }

    /**
     * 通用布局
     */
    @Override
    public View getContentView() {
        rootView = View.inflate(activity, R.layout.baby_fragment_fm_music, null);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        // EventBus throws when the same subscriber is registered twice, so the check keeps
        // repeated inflation from failing.
        if (!EventBus.getDefault().isRegistered(activity)) {
            EventBus.getDefault().register(activity);
        }

        return rootView;
    }

    private void sendIoControl(final String cmd) {
        // With no camera the command is silently dropped.
        if (camera != null) {
            // The command may be encrypted, keyed by the camera's IP address, before its bytes go
            // out on channel 0.
            final String cmd_s = EncryptUtils.INSTANCE.encryptIfEnabled(cmd, camera.getIpAddress(), true);

            camera.TK_sendIOCtrlToChannel(0, 800, cmd_s.getBytes());
        }
    }

    /**
     * The track list is stored as a string array list, so it must hold only strings for initData
     * to read it back.
     */
    public static AppeaseMusicFragment newInstance(MyCamera camera, String deviceId, ArrayList
            musicList, String cur_music, String baby_speak, int permissionStatus) {
        AppeaseMusicFragment musicFragment = new AppeaseMusicFragment();
        Bundle args = new Bundle();
        args.putParcelable("Camera", camera);
        args.putString("deviceId", deviceId);
        args.putStringArrayList("musicList", musicList);
        args.putString("cur_music", cur_music);
        args.putString("baby_Speak", baby_speak);
        args.putInt("permissionStatus", permissionStatus);
        musicFragment.setArguments(args);
        return musicFragment;
    }
}
