/*
 * Lets the user pick a default song from a list passed in by the caller, with an automatic option
 * inserted at the top. The current song is highlighted and scrolled into view. Tapping any row
 * returns that row's text as the "song_name" result and closes the screen.
 */
package com.landador.obvera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.view.TitleLayout;
import com.landador.obvera.R;

import java.util.ArrayList;

import app.adapter.PlayListAdapter;
import listener.OnItemClickListener;
import ui.common.SpacingItemDecoration;

/**
 * @功能描述 ：默认播放歌曲选择界面
 */
public class BabyDefaultPlayActivity extends BaseActivity {

    private TitleLayout titleLayout;
    private RecyclerView recyclerView;
    private PlayListAdapter adapter;
    private String songName;
    private ArrayList<String> musicList;
    /**
     * Stays at 0, the inserted automatic entry, when the current song is not found in the list.
     */
    private int selectedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //状态栏浅色背景、深色图标
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.baby_activity_default_play);
        recyclerView = findViewById(R.id.defaultPlayRecyclerView);
        // Extras must be read before the adapter is built, because initRecyclerView hands
        // musicList to the adapter.
        readIntentExtras();
        initTitleBar();
        initRecyclerView();
        // This is a linear scan with no break, so if a name appears twice the last match wins. For
        // example, matches at indices 2 and 5 select 5.
        for (int i = 0; i < musicList.size(); i++) {
            if (musicList.get(i).equals(songName)) {
                selectedIndex = i;
            }
        }
        adapter.updateItems(musicList, selectedIndex);
        recyclerView.scrollToPosition(selectedIndex);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // The bundle and the "musicList" extra must be present. If "song_name" is absent, nothing
        // matches and index 0 stays selected.
        Bundle bundle = intent.getExtras();
        //接收过来的音乐名
        songName = bundle.getString("song_name");
        musicList = bundle.getStringArrayList("musicList");
        // Inserting at index 0 shifts every song down by one. Adapter positions refer to this
        // extended list, so position 0 is the automatic entry.
        musicList.add(0,activity.getResources().getString(R.string.select_song_auto));
    }

    private void initTitleBar() {
        titleLayout = findViewById(R.id.titleLayout);
        titleLayout.setOnLeftViewClickListener(new TitleLayout.OnLeftViewClickListener() {
            @Override
            public void onLeftViewClick(View view) {
                onBackPressed();
            }
        });
        titleLayout.setOnRightViewClickListener(new TitleLayout.OnRightViewClickListener() {
            @Override
            public void onRightViewClick(View view) {

            }
        });
    }

    public final void initRecyclerView() {
        adapter = new PlayListAdapter(activity, musicList);
        adapter.setCommonOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Object item) {
                Intent intent = new Intent();
                // The result is the displayed string, not an index, so choosing the automatic
                // option returns its localized label.
                intent.putExtra("song_name", musicList.get(position));
                setResult(RESULT_OK, intent);
                onBackPressed();
            }
        });
        LinearLayoutManager bannerLayoutManager = new LinearLayoutManager(activity);
        bannerLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(bannerLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpacingItemDecoration(0, 0));
        recyclerView.setAdapter(adapter);
    }

}
