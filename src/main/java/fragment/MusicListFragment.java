/*
 * The lullaby names come from the application's shared music list; a tap opens the player page
 * with the tapped position, the name and a command that may be empty. setSleeping and
 * setCurrentMusic are called from outside. The current name is kept so that a call made before
 * initData is applied once the adapter exists.
 */
package fragment;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.babypro.R;
import com.bridarex.babypro2.activity.BabyPro2FMPlayDetailActivity;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ToastUtil;

import app.adapter4.FmMusicAdapter;

/**
 * babypro2's lullaby tab (the nursery-rhymes page): the camera's lullabies
 * (BabyPro2Application.getMusicList()); a lullaby opens the player page, which plays it unless the
 * baby sleeps or the camera speaks. The lullaby the camera plays is marked through setCurrentMusic.
 */
public class MusicListFragment extends BaseDialogFragment {
    private RecyclerView recyclerView;
    private FmMusicAdapter adapter;
    private int permissionStatus;
    private boolean sleeping;
    private String currentMusic;

    public static MusicListFragment newInstance(int permissionStatus) {
        MusicListFragment fragment = new MusicListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("permissionStatus", permissionStatus);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View getContentView() {
        View view = View.inflate(activity, R.layout.babypro_fragment_fm_music, null);
        recyclerView = view.findViewById(R.id.recyclerView);
        return view;
    }

    @Override
    public void initData() {
        super.initData();
        permissionStatus = getArguments().getInt("permissionStatus");
        // The adapter and the click handler both read BabyPro2Application.getMusicList(), so
        // positions refer to that list.
        adapter = new FmMusicAdapter(BabyPro2Application.getMusicList());
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((quickAdapter, view, position) -> {
            String name = BabyPro2Application.getMusicList().get(position);
            // The command stays empty while the baby sleeps, or when the camera's SPEAKER value is
            // "1", in which case a tip toast shows. Otherwise, for a tapped "Twinkle" it is
            // "SET_LULLABY_PLAY,play,Twinkle". The player page opens in every case.
            String order = "";
            if (!sleeping) {
                if (BabyPro2Application.getBasisInfo() != null && "1".equals(BabyPro2Application.getBasisInfo().getSPEAKER())) {
                    ToastUtil.showDefault(activity, getString(com.bridarex.baselib.R.string.baby_voice_music_tips));
                } else {
                    order = "SET_LULLABY_PLAY,play," + name;
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            bundle.putString("setOrder", order);
            bundle.putString("musicName", name);
            bundle.putInt("permissionStatus", permissionStatus);
            ActivityNavigator.startActivity(activity, BabyPro2FMPlayDetailActivity.class, bundle);
        });
        // This replays a name given to setCurrentMusic before the adapter was made.
        setCurrentMusic(currentMusic);
    }

    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
    }

    /** The camera plays the lullaby name. */
    public void setCurrentMusic(String name) {
        currentMusic = name;
        // indexOf gives -1 for a name that is not in the list. The state passed is always "1",
        // playing.
        if (adapter != null) {
            adapter.updatePlaying(BabyPro2Application.getMusicList().indexOf(name), "1");
        }
    }
}
