/*
 * Shows a list of song names passed in by the caller, headed by an automatic-selection entry, with
 * the current song marked and scrolled into view. Tapping an entry returns its text to the caller
 * under "song_name" and closes the screen.
 */
package com.bridarex.babypro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.babypro.R;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.view.TitleLayout;

import app.adapter4.TextListAdapter;
import ui.common.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassName：BabyProDefaultPlayActivity
 * NAME:背景音乐列表
 * USE:背景音乐列表
 */
public class BabyProDefaultPlayActivity extends BaseActivity {
    public RecyclerView recyclerView;
    public TextListAdapter adapter;
    public String songName;
    public final List<String> musicList = new ArrayList<>();
    public int position;


    /**
     * Rebuilds musicList from the extras and puts the automatic-selection label at index 0, which
     * shifts the passed names down by one. With no intent or no extras it returns before adding
     * that label, leaving the list empty.
     */
    private void loadIntentData() {
        musicList.clear();

        Intent intent = getIntent();
        if (null == intent) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (null == bundle) {
            return;
        }
        songName = bundle.getString("song_name");
        List<String> tempList = bundle.getStringArrayList("musicList");
        if (tempList != null) {
            musicList.addAll(tempList);
        }
        musicList.add(0,context.getResources().getString(R.string.select_song_auto));
    }

    private void initTitle() {
        TitleLayout titleLayout = findViewById(R.id.titleLayout);
        titleLayout.setOnLeftViewClickListener(v->{
            onTitleLeftClick(v);
        });
        titleLayout.setOnRightViewClickListener(v->{
            onTitleRightClick(v);
        });
    }

    private void onTitleLeftClick(View view) {
        onBackPressed();
    }

    public static void onTitleRightClick(View v){
    }

    /**
     * The adapter is built over musicList itself, so loadIntentData has to run first, as it does
     * in onCreate.
     */
    public final void initRecyclerView(){
        adapter = new TextListAdapter(context, musicList);
        adapter.setCommonOnItemClickListener((view, position, item) -> {
            onItemClick(view, position, item);
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(defaultItemAnimator);
        recyclerView.addItemDecoration(new SpacingItemDecoration(0, 0));
        recyclerView.setAdapter(adapter);
    }
    /**
     * position indexes musicList directly. Row 0 therefore returns the automatic-selection label
     * text rather than a song name. The result is set before onBackPressed so that it reaches the
     * caller.
     */
    public final void onItemClick(View view, int position, Object item){
        Intent intent = new Intent();
        intent.putExtra("song_name",musicList.get(position));
        setResult(Activity.RESULT_OK,intent);
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));

        setContentView(R.layout.babypro_activity_default_play);

        recyclerView = findViewById(R.id.defaultPlayRecyclerView);
        loadIntentData();
        initTitle();
        initRecyclerView();

        // Finds the row of the caller's current song, and the last match wins. With no match, or a
        // null songName, position stays 0, the automatic entry. Example: musicList [auto, A, B]
        // with songName B gives position 2.
        for (int i = 0;i<musicList.size();i++){
            if (musicList.get(i).equals(songName)){
                position = i;
            }
        }
        // Hands the adapter the list with the found position, then scrolls the list so that row is
        // visible.
        adapter.updateItems(musicList,position);
        recyclerView.scrollToPosition(position);
    }
}
