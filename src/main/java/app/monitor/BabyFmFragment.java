/*
 * Shows the list of FM albums the server returns for one device, opens an album screen when an
 * item is tapped, and highlights the album that is playing. The caller packs the camera, device id
 * and playback state into arguments with newInstance, and initData reads them back and starts the
 * request. A response with success code 1 replaces fmList, and setupList then builds the adapter
 * and click handler. updatePlaying and highlightItem mark the playing album, but only once that
 * list and adapter exist.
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
import com.bridarex.babypro.bean.FMBean;
import com.bridarex.babypro.bean.FMDateBean;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;


import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import app.reminder.KeyValueNode;

import app.config.ServerConfig;

import com.chad.library.adapter.base.BaseQuickAdapter;


import app.adapter4.FmAdapter;

import org.greenrobot.eventbus.EventBus;
import com.alibaba.android.arouter.launcher.ARouter;
/**
 * Route path under which ARouter can build this fragment; the path string must match the one used
 * by callers.
 */
@Route(path = "/baby_pro/BabyProTableFMFragment")
public class BabyFmFragment extends BaseDialogFragment {
    private MyCamera camera;
    View rootView;
    private String deviceId;
    private String babySpeak;
    private String curAlbum;
    private String curPlayId;
    private String playingId;
    private String albumId;
    private String curMusic;
    /**
     * Starts empty so that highlighting before the response arrives does nothing; it is replaced,
     * not appended to, on a successful response.
     */
    private List<FMBean> fmList = new ArrayList<>();
    private FmAdapter fmAdapter;
    private ArrayList<String> musicList;//音乐列表
    /**
     * Not used here, only handed on to the album screen when an item is tapped.
     */
    private int permissionStatus;
    private RecyclerView recyclerView;

    /**
     * Each key written here must match the key initData reads, for example "cur_music" for
     * curMusic and "permissionStatus" for status.
     */
    public static BabyFmFragment newInstance(MyCamera camera, String deviceId, String curMusic, String babySpeak,
                                             ArrayList<String> musicList, String curAlbum, String curPlayId, String albumId,int status) {
        //参数用法传递
        BabyFmFragment fragment = new BabyFmFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("Camera", camera);
        bundle.putString("deviceId", deviceId);
        bundle.putString("cur_music", curMusic);
        bundle.putStringArrayList("musicList", musicList);
        bundle.putString("babySpeak", babySpeak);
        bundle.putString("baby_CUR_ALBUM", curAlbum);
        bundle.putString("baby_CUR_PLAYID", curPlayId);
        bundle.putString("album_id", albumId);
        bundle.putInt("permissionStatus", status);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initData() {
        super.initData();
        Bundle bundle = getArguments();
        deviceId = bundle.getString("deviceId");
        camera = bundle.getParcelable("Camera");
        babySpeak = bundle.getString("babySpeak");
        curMusic = bundle.getString("cur_music");
        curAlbum = bundle.getString("baby_CUR_ALBUM");
        curPlayId = bundle.getString("baby_CUR_PLAYID");
        albumId = bundle.getString("album_id");
        musicList = bundle.getStringArrayList("musicList");
        permissionStatus = bundle.getInt("permissionStatus");

        // String.valueOf turns whatever SpUtils stored into text; the request below needs it
        // together with the device id.
        String forwardUserUid = String.valueOf(SpUtils.get(activity, "USERUID"));
        // Without both values no request is sent, so the list stays empty and no item can be
        // highlighted.
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(forwardUserUid)) {
            requestFmList(deviceId, forwardUserUid);
        }
    }

    @Override
    public View getContentView() {
        rootView = View.inflate(activity, R.layout.babypro_fragment_fm, null);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        return rootView;
    }

    private void requestFmList(String deviceId, String forwardUserUid) {
        String path = "app/baby/fm/v20201030/getFmInfos";
        String url = ServerConfig.getServerPath(path, 260);
        // The list is built only from this response. A network failure leaves the list empty and
        // shows a failure message.
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(DeviceRequestParams.signNumberPage(deviceId, "100", "0", forwardUserUid)), new JsonCallback<FMDateBean>() {

            @Override
            public void onError(Call call, IOException e) {
                // Network or IO failure only shows a toast; fmList and the adapter are left as
                // they were.
                Context context = activity;
                ToastUtil.showCenter(context, context.getResources().getString(R.string.failed_to_get_data));
            }

            @Override
            public void onSuccess(FMDateBean fmDateBean) {
                // A null parsed body is reported with the same message as a network failure.
                if (fmDateBean == null) {
                    Context context = activity;
                    ToastUtil.showCenter(context, context.getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                // Success code 500713 sends the user to the login screen, 1 loads the list, and
                // any other code is passed to ToastUtil.showErrorCode.
                if (500713 == fmDateBean.getIs_success()) {
                    Router.jumpToLogin(activity, true, true);
                } else if (1 == fmDateBean.getIs_success()) {
                    fmList = fmDateBean.getData();
                    setupList();
                } else {
                    ToastUtil.showErrorCode(activity, fmDateBean.getIs_success());
                }
            }
        });
    }

    /**
     * Builds a new adapter over the current fmList each time; it needs recyclerView, which
     * getContentView assigns.
     */
    private void setupList() {
        fmAdapter = new FmAdapter(fmList);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(fmAdapter);
        fmAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // A sticky event stays in EventBus after it is posted, so the album screen can
                // receive the camera even if it subscribes later.
                EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
                // Passes the tapped item's fmId and title, plus the playback state this fragment
                // received in its arguments.
                ARouter.getInstance().build("/baby_pro/BabyProFMListActivity")
                        .withString("deviceId", deviceId)
                        .withString("fmId", fmList.get(position).getFmId())
                        .withString("name", fmList.get(position).getTitle())
                        .withString("cur_music", curMusic)
                        .withString("babySpeak", babySpeak)
                        .withStringArrayList("musicList", musicList)
                        .withInt("permissionStatus", permissionStatus)
                        .navigation();
            }
        });
        // Highlights only when curAlbum is not "Music" and curPlayId is not "0"; for example
        // curAlbum "A" with curPlayId "5" calls updatePlaying(albumId, "1").
        if (!"Music".equals(curAlbum) && !"0".equals(curPlayId)) {
            updatePlaying(albumId, "1");
        }
    }

    /**
     * Public entry point for playback changes; it stores the id and then redraws the highlight.
     */
    public void updatePlaying(String albumId, String playingId) {
        this.playingId = playingId;
        highlightItem(albumId, playingId);
    }

    private void highlightItem(String albumId, String playingId) {
        // Nothing happens until the response has filled fmList and setupList has created the
        // adapter.
        if (fmList.size() > 0 && fmAdapter != null) {
            fmAdapter.updatePlaying(-1, playingId);//重置所有状态
            // The first item whose fmId equals albumId is marked and the loop stops; an empty
            // albumId leaves every item reset.
            for (int i = 0; i < fmList.size(); i++) {
                if (!TextUtils.isEmpty(albumId) && albumId.equals(fmList.get(i).getFmId())) {
                    fmAdapter.updatePlaying(i, playingId);
                    break;
                }
            }
        }
    }

}
