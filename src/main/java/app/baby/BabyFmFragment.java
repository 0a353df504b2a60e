/*
 * Loads the FM stations for a device from the server, lists them, highlights the one now playing,
 * and opens a station's list screen on tap. newInstance packs the arguments and getContentView
 * inflates the layout. initData then unpacks the arguments, reads the user id from preferences and
 * posts an asynchronous request. On success the station list is replaced and setupRecyclerView
 * builds a new adapter and marks albumId as playing unless the device is playing its own music.
 * Until the response arrives fmAdapter is null, so highlight calls only record the state.
 */
package app.baby;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.JsonCallback;
import com.landador.obvera.R;
import com.landador.obvera.bean.FMBean;
import com.landador.obvera.bean.FMDateBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.adapter.FmAdapter;
import app.config.ServerConfig;
import app.reminder.KeyValueRecord;

import com.bridarex.baselib.util.DeviceRequestParams;

import okhttp3.Call;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.greenrobot.eventbus.EventBus;

import com.alibaba.android.arouter.launcher.ARouter;

/**
 * 哄睡FM
 */
@Route(path = "/baby/BabyTableFMFragment")
public class BabyFmFragment extends BaseDialogFragment {
    public View rootView;
    public RecyclerView recyclerView;
    public FmAdapter fmAdapter;

    public String deviceId;
    public String albumId;
    public String curMusic;
    public ArrayList<String> musicList;
    public List<FMBean> fmList = new ArrayList<>();
    public String curAlbum;
    public String curPlayId;
    public String babySpeak;

    /**
     * Last state passed to updatePlayState; the highlight itself is applied only once the adapter
     * exists.
     */
    public String playStatus;//播放状态
    public MyCamera camera;
    public int permissionStatus;//设备分享状态

    /**
     * Callers may invoke this at any time; before the list loads it records playStatus and the
     * highlight step does nothing.
     */
    public void updatePlayState(String cur, String state) {
        this.playStatus = state;
        highlightFm(cur, state);
    }

    private void highlightFm(String cur, String state) {

        if (fmList.size() > 0 && fmAdapter != null) {
            fmAdapter.setPlayingState(-1, state);//重置全部
            for (int i = 0; i < fmList.size(); i++) {
                // Stations are matched by id, not title; e.g. ids [7, 9] with cur "9" marks row 1,
                // and an empty or unknown cur leaves every row cleared.
                if (!TextUtils.isEmpty(cur) && cur.equals(fmList.get(i).getFmId())) {
                    fmAdapter.setPlayingState(i, state);//当前播放
                    break;
                }
            }
        }
    }

    /**
     * Passes the current track, the track list and babySpeak on to the next screen, together with
     * the tapped station's id and title. The camera goes through a sticky event rather than the
     * route extras.
     */
    public final void onItemClicked(BaseQuickAdapter adapter, View view, int position) { //点击item跳转
        EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
        ARouter.getInstance()
                .build("/baby/BabyFMListActivity")
                .withString("deviceId", deviceId)
                .withString("fmId", fmList.get(position).getFmId())
                .withString("name", fmList.get(position).getTitle())
                .withString("cur_music", curMusic)//当前播放音乐
                .withString("babySpeak", babySpeak)
                .withStringArrayList("musicList", musicList)
                .withInt("permissionStatus", permissionStatus)
                .navigation();
    }

    /**
     * 请求哄睡fm列表数据
     */
    private void requestFmInfos(String deviceId, String userid) {
        // The server path is resolved through ServerConfig with the given number.
        String url = ServerConfig.getServerPath("app/baby/fm/v20201030/getFmInfos", 260);
        // The call is asynchronous; both callbacks run later and update this fragment's list and
        // views.
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(DeviceRequestParams.signNumberPage(deviceId, "100", "0", userid)), new JsonCallback<FMDateBean>() {
            @Override
            public void onError(Call call, IOException e) {
                ToastUtil.showCenter(activity, activity.getResources().getString(R.string.failed_to_get_data));
            }

            @Override
            public void onSuccess(FMDateBean fm) {
                if (fm == null) {
                    ToastUtil.showCenter(activity, activity.getResources().getString(R.string.failed_to_get_data));
                } else {
                    // A result of 500713 sends the user to login, 1 means success, and any other
                    // value is shown as an error code.
                    if (500713 == fm.getIs_success()) {
                        Router.jumpToLogin(activity, true, true);
                    } else if (1 == fm.getIs_success()) {
                        // Each success replaces the whole list and builds a fresh adapter instead
                        // of updating the old one.
                        fmList = fm.getData();
                        setupRecyclerView();
                    } else {
                        ToastUtil.showErrorCode(activity, fm.getIs_success());
                    }
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        super.initData();
        Bundle bundle = getArguments();
        deviceId = bundle.getString("deviceId");
        camera = bundle.getParcelable("Camera");
        // The key here is "babySpeak", unlike "baby_Speak" in the music fragment; both sides of
        // each pair must stay in step.
        babySpeak = bundle.getString("babySpeak");
        curMusic = bundle.getString("cur_music");
        curAlbum = bundle.getString("baby_CUR_ALBUM");
        curPlayId = bundle.getString("baby_CUR_PLAYID");
        albumId = bundle.getString("album_id");
        musicList = bundle.getStringArrayList("musicList");
        permissionStatus = bundle.getInt("permissionStatus");
        new StringBuilder().append("album_id =").append(albumId);
        String userid = String.valueOf(SpUtils.get(activity, "USERUID"));

        // With no device id or user id no request is made, so the list stays empty and no adapter
        // is created.
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(userid)) {
            requestFmInfos(deviceId, userid);
        }

    }

    /**
     * 通用布局
     */
    @Override
    public View getContentView() {
        rootView = View.inflate(activity, R.layout.baby_fragment_fm, null);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        return rootView;
    }

    private void setupRecyclerView() {
        fmAdapter = new FmAdapter(fmList);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(fmAdapter);
        fmAdapter.setOnItemClickListener((adapter, view, position) -> onItemClicked(adapter, view, position));

        // The highlight is applied only when curAlbum is not "Music" and curPlayId is not "0";
        // null values pass both tests. For example, curAlbum "Music" leaves every row unmarked,
        // while curAlbum "FM" with curPlayId "3" marks the row whose id equals albumId with state
        // "1".
        if (!"Music".equals(curAlbum) && !"0".equals(curPlayId)) {//如果不是硬件播放的为电台
            updatePlayState(albumId, "1");
        }

    }

    /**
     * Every parameter is stored under the key that initData reads back, so renaming a key means
     * changing both methods.
     */
    public static BabyFmFragment newInstance(MyCamera camera, String deviceId, String curMusic, String babySpeak,
                                             ArrayList<String> musicList, String curAlbum, String curPlayId, String albumId, int permissionStatus) {
        BabyFmFragment fmFragment = new BabyFmFragment();
        Bundle args = new Bundle();
        args.putParcelable("Camera", camera);
        args.putString("deviceId", deviceId);
        args.putString("cur_music", curMusic);
        args.putStringArrayList("musicList", musicList);
        args.putString("babySpeak", babySpeak);
        args.putString("baby_CUR_ALBUM", curAlbum);
        args.putString("baby_CUR_PLAYID", curPlayId);
        args.putString("album_id", albumId);
        args.putInt("permissionStatus", permissionStatus);
        fmFragment.setArguments(args);
        return fmFragment;
    }
}
