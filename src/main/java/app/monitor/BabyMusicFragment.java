/*
 * Shows the lullaby names the caller passes in, sends a play command to the camera when one is
 * tapped, and opens the playback detail screen. No network request is made: initData reads the
 * arguments and builds the list straight away. setupList uses recyclerView, which getContentView
 * assigns, so getContentView must run before initData. setPlaying and refreshPlaying let the host
 * update the playing state and highlight afterwards.
 */
package app.monitor;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.bridarex.babypro.R;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ToastUtil;


import java.util.ArrayList;

import app.reminder.KeyValueNode;

import com.chad.library.adapter.base.BaseQuickAdapter;


import app.adapter4.FmMusicAdapter;

import org.greenrobot.eventbus.EventBus;
import com.alibaba.android.arouter.launcher.ARouter;
@Route(path = "/baby_pro/BabyProTableAppeaseMusicFragment")
public class BabyMusicFragment extends BaseDialogFragment {
    View rootView;
    private MyCamera camera;
    private String babySpeak;
    private int permissionStatus;
    /**
     * Set only through setPlaying; while true, a tap opens the detail screen without sending a
     * play command.
     */
    private boolean isPlaying;//是否在播放音乐
    private ArrayList<String> musicList = new ArrayList<>();//音乐列表
    private String curMusic;
    private FmMusicAdapter musicAdapter;
    private String playingMusic;
    private RecyclerView recyclerView;

    /**
     * The talk flag is stored under "baby_Speak", and initData must read that same key.
     */
    public static BabyMusicFragment newInstance(MyCamera camera, String deviceId, ArrayList musicList, String curMusic, String babySpeak,int status) {
        //参数用法传递
        BabyMusicFragment fragment = new BabyMusicFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("Camera", camera);
        bundle.putString("deviceId", deviceId);
        bundle.putStringArrayList("musicList", musicList);
        bundle.putString("cur_music", curMusic);
        bundle.putString("baby_Speak", babySpeak);
        bundle.putInt("permissionStatus", status);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initData() {
        super.initData();
        Bundle bundle = getArguments();
        camera = bundle.getParcelable("Camera");
        String deviceId = bundle.getString("deviceId");
        musicList = bundle.getStringArrayList("musicList");
        curMusic = bundle.getString("cur_music");
        babySpeak = bundle.getString("baby_Speak");
        permissionStatus = bundle.getInt("permissionStatus");
        // The list comes from the arguments, so it is built at once rather than after a response.
        setupList();
    }

    private void setupList() {
        musicAdapter = new FmMusicAdapter(musicList);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(musicAdapter);
        musicAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // When nothing is playing and the talk flag is "1", a tip is shown instead of the
                // play command; in every case the detail screen is still opened below.
                if (!isPlaying) {
                    //点击歌曲准备播放
                    if (!TextUtils.isEmpty(babySpeak) && "1".equals(babySpeak)) {
                        //说话时，点击歌曲播放 提示
                        Context context = activity;
                        ToastUtil.showBottom2(context, context.getResources().getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
                    } else {
                        //play 播放所选的摇篮曲
                        String send = "SET_LULLABY_PLAY,play," + musicList.get(position);
                        // For a tapped name "Song A" the command sent is
                        // "SET_LULLABY_PLAY,play,Song A".
                        sendIoCtrl(send);
                    }
                }

                //保存摄像头
                EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
                // Passes the tapped position and name together with the whole list.
                ARouter.getInstance().build("/baby_pro/BabyProFMPlayDetailActivity")
                        .withInt("position", position)
                        .withStringArrayList("musicList", musicList)
                        .withString("musicName", musicList.get(position))
                        .withString("baby_Speak", babySpeak)
                        .withInt("permissionStatus", permissionStatus)
                        .navigation();
            }
        });

        //添加播放音乐高亮
        if (!TextUtils.isEmpty(curMusic)) {
            // Marks curMusic; playingMusic holds whatever refreshPlaying last stored, or null.
            highlightItem(curMusic, playingMusic);
        }
    }

    @Override
    public View getContentView() {
        rootView = View.inflate(activity, R.layout.babypro_fragment_fm_music, null);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        // Registers the host activity, not this fragment; EventBus throws if a subscriber is
        // registered twice, so the check guards against repeated inflation.
        if (!EventBus.getDefault().isRegistered(activity)) {
            EventBus.getDefault().register(activity);
        }
        return rootView;
    }

    /**
     * Called by the host to change how taps behave.
     */
    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    /**
     * Public entry point for playback changes coming from the host.
     */
    public void refreshPlaying(String musicName, String playingMusic) {
        highlightItem(musicName, playingMusic);
    }

    private void highlightItem(String musicName, String playingMusic) {
        // Stored before the guard, so a list built later still uses the latest value.
        this.playingMusic = playingMusic;
        if (musicList.size() > 0 && musicAdapter != null) {
            musicAdapter.updatePlaying(-1, playingMusic);//重置所有状态
            // The first item whose name equals musicName is marked and the loop stops; an empty
            // name leaves every item reset.
            for (int i = 0; i < musicList.size(); i++) {
                if (!TextUtils.isEmpty(musicName) && musicName.equals(musicList.get(i))) {
                    musicAdapter.updatePlaying(i, playingMusic);
                    break;
                }
            }
        }
    }

    /**
     * Does nothing when no camera was passed; otherwise the command is run through EncryptUtils
     * with the camera's IP address and sent as bytes in the platform default charset on channel 0.
     */
    private void sendIoCtrl(String str) {
        if (camera != null) {
            camera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(str, camera.getIpAddress(), true).getBytes());
        }
    }
}
