/*
 * Lists songs so one can be picked as the default: an auto-select entry followed by the
 * application's music list. The song passed in as song_name is highlighted and scrolled to.
 * Tapping a row returns its text as the song_name result and closes the screen. onCreate fills
 * songList before building the adapter, because the adapter is created over that same list.
 */
package com.bridarex.babypro2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.view.TitleLayout;

import app.obvera.adapter.SongAdapter;
import ui.common.SpacingItemDecoration;

import java.util.ArrayList;

public class BabyPro2DefaultPlayActivity extends BaseActivity {

    private RecyclerView recyclerView;

    private SongAdapter adapter;
    private String songName;
    /**
     * Index 0 is always the auto-select entry. Adapter positions index straight into this list.
     */
    private final ArrayList<String> songList = new ArrayList<>();
    /**
     * Stays 0, the auto entry, when song_name matches no row.
     */
    private int selectedIndex;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置状态栏
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));

        setContentView(R.layout.babypro2_activity_default_play);

        recyclerView = (RecyclerView) findViewById(R.id.defaultPlayRecyclerView);

        initSongData();
        initTitleLayout();
        initRecyclerView();

        // There is no break, so a name that appears twice selects its last occurrence.
        for (int i = 0; i < songList.size(); i++) {
            if (songList.get(i).equals(songName)) {
                selectedIndex = i;
            }
        }

        adapter.updateItems(songList, selectedIndex);
        recyclerView.scrollToPosition(selectedIndex);
    }

    private void initSongData() {
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; getExtras returns null without them, and this
        // line then throws.
        songName = extras.getString("song_name");
        songList.addAll(BabyPro2Application.getMusicList());
        // Inserted after the music list is added, so it lands at index 0 ahead of every song.
        songList.add(0, activity.getResources().getString(R.string.select_song_auto));
    }

    private void initRecyclerView() {
        adapter = new SongAdapter(activity, songList);
        adapter.setCommonOnItemClickListener(this::onSongSelected);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpacingItemDecoration(0, 0));
        recyclerView.setAdapter(adapter);
    }

    private void initTitleLayout() {
        TitleLayout titleLayout = findViewById(R.id.titleLayout);
        titleLayout.setOnLeftViewClickListener(this::onBackClicked);
        titleLayout.setOnRightViewClickListener(BabyPro2DefaultPlayActivity::onRightClicked);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private static void onRightClicked(View v) {

    }

    /**
     * Returns the row's own text, so picking row 0 returns the auto-select label string itself.
     */
    private void onSongSelected(View view, int position, Object data) {
        Intent intent = new Intent();
        intent.putExtra("song_name", songList.get(position));
        setResult(RESULT_OK, intent);
        onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        songList.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen with the application as its current activity each time it comes
        // back to the foreground.
        BabyPro2Application.setCurrentActivity(this);
    }
}
