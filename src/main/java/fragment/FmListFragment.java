/*
 * The deviceId and permissionStatus given to newInstance travel in the arguments, initData reads
 * them back and requests the album list, and only a successful reply builds the adapter in
 * setupList. updateAlbumState may come before or after that reply: it stores the album and state,
 * and markAlbum applies them once the adapter exists. Taps read the album at the tapped position
 * from the same list the adapter shows.
 */
package fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.FMBean;
import com.bridarex.babypro.bean.FMDateBean;
import com.bridarex.babypro2.activity.BabyPro2FMListActivity;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.adapter4.FmAdapter;
import app.config.ServerConfig;
import okhttp3.Call;

/**
 * babypro2's FM tab (the nursery-rhymes page): the server's FM albums for the device; an album
 * opens babypro2's album page (BabyPro2FMListActivity) with the extras it reads. The album the
 * camera plays is marked through updateAlbumState.
 */
public class FmListFragment extends BaseDialogFragment {
    private RecyclerView recyclerView;
    private FmAdapter adapter;
    private List<FMBean> albums = new ArrayList<>();
    private String deviceId;
    private int permissionStatus;
    private String playingAlbum;
    private int playState;

    /**
     * The values go in the arguments Bundle, which outlives a recreated fragment, and initData
     * reads them back under the same keys.
     */
    public static FmListFragment newInstance(String deviceId, int permissionStatus) {
        FmListFragment fragment = new FmListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putInt("permissionStatus", permissionStatus);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View getContentView() {
        View view = View.inflate(activity, R.layout.babypro_fragment_fm, null);
        recyclerView = view.findViewById(R.id.recyclerView);
        return view;
    }

    @Override
    public void initData() {
        super.initData();
        deviceId = getArguments().getString("deviceId");
        permissionStatus = getArguments().getInt("permissionStatus");
        String userUid = String.valueOf(SpUtils.get(activity, "USERUID"));
        // Without a device id or user id no request is sent, the adapter stays null, and markAlbum
        // does nothing.
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(userUid)) {
            String url = ServerConfig.getServerPath("app/baby/fm/v20201030/getFmInfos", 260);
            OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(DeviceRequestParams.signNumberPage(deviceId, "100", "0", userUid)), new JsonCallback<FMDateBean>() {
                @Override
                public void onError(Call call, IOException e) {
                    // After a network failure only the toast shows and the list stays without an
                    // adapter.
                    ToastUtil.showCenter(activity, getString(R.string.failed_to_get_data));
                }

                @Override
                public void onSuccess(FMDateBean bean) {
                    // The reply's is_success decides the outcome: 500713 opens the login page, 1
                    // shows the albums, and any other value is shown as an error code.
                    if (bean == null) {
                        ToastUtil.showCenter(activity, getString(R.string.failed_to_get_data));
                    } else if (500713 == bean.getIs_success()) {
                        Router.jumpToLogin(activity, true, true);
                    } else if (1 == bean.getIs_success()) {
                        // The field is replaced by the server's list, so the click handler and
                        // markAlbum index into the list the adapter was built with.
                        albums = bean.getData();
                        setupList();
                    } else {
                        ToastUtil.showErrorCode(activity, bean.getIs_success());
                    }
                }
            });
        }
    }

    /**
     * The adapter is built only here, after data has arrived, which is what markAlbum's null check
     * depends on.
     */
    private void setupList() {
        adapter = new FmAdapter(albums);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Each tap passes the device, the album's fmId and title, and the permission as the extras
        // the album page reads, taking the album by its position.
        adapter.setOnItemClickListener((quickAdapter, view, position) -> {
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("fmId", albums.get(position).getFmId());
            bundle.putString("name", albums.get(position).getTitle());
            bundle.putInt("permissionStatus", permissionStatus);
            ActivityNavigator.startActivity(activity, BabyPro2FMListActivity.class, bundle);
        });
        // This applies a playing state that arrived before the list, so an earlier
        // updateAlbumState call is not lost.
        markAlbum();
    }

    /** The camera plays album albumId (playState 1 playing, 0 paused). */
    public void updateAlbumState(String albumId, int playState) {
        // The album and state are kept even while the adapter is null, so that setupList can apply
        // them later.
        this.playingAlbum = albumId;
        this.playState = playState;
        markAlbum();
    }

    /**
     * The first album whose fmId equals playingAlbum is the playing row. It stays -1 when none
     * matches or nothing has been set. The state goes to the adapter as text, so playState 1
     * becomes "1".
     */
    private void markAlbum() {
        if (adapter == null) {
            return;
        }
        int row = -1;
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).getFmId().equals(playingAlbum)) {
                row = i;
                break;
            }
        }
        adapter.updatePlaying(row, String.valueOf(playState));
    }
}
