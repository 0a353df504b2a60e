/*
 * Shows a cover frame of the exported video and a grid of share options. initData reads the video
 * path, schedules cover decoding and fills the option list. A click is dispatched by comparing the
 * label with the share_wechat and share_system strings, so each label picks one ShareUtils2 path.
 * The back and cancel buttons close the screen.
 */
package com.bridarex.clips.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SizeUtils;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.util.ShareUtils2;
import com.bridarex.clips.R;

import adapter.ShareOptionAdapter;
import ui.common.SpacingItemDecoration;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 导出结果分享界面
 */
public class ClipTheSameResultShareActivity extends BaseActivity2 {
    /**
     * Labels that serve as both the adapter data and the keys compared in onShareOptionClick, so
     * they must be distinct.
     */
    public final List<String> shareOptions = new ArrayList<>();
    public RecyclerView shareList;
    public ImageView coverView;
    public String videoPath;

    @Override
    public int getLayoutId() {
        return R.layout.activity_clip_the_same_result_share;
    }

    @Override
    public void initData() {
        super.initData();

        Intent intent = getIntent();
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        // Without extras, neither the cover nor the share grid is set up.
        if (extras == null) return;
        videoPath = extras.getString("videoPath");
        // Decodes the cover 500 ms later on the UI thread through the view's handler.
        coverView.postDelayed(this::showVideoCover, 500);

        shareOptions.add(mContext.getResources().getString(R.string.share_wechat));
        shareOptions.add(mContext.getResources().getString(R.string.share_system));
        // Caps the grid at 4 columns; the two options here give 2.
        int spanCount = Math.min(4, shareOptions.size());
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, spanCount);
        shareList.setLayoutManager(layoutManager);
        setupShareList();
    }

    @Override
    public void initView() {
        super.initView();
        shareList = findViewById(R.id.recyclerView);
        coverView = findViewById(R.id.video_cover);

        bindClickViews(R.id.titlebar_back, R.id.tv_share_cancel);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.titlebar_back || id == R.id.tv_share_cancel) {
            finish();
        }
    }

    private void setupShareList() {
        BaseQuickAdapter adapter = new ShareOptionAdapter(shareOptions);
        adapter.setOnItemClickListener(this::onShareOptionClick);
        // SizeUtils.dp2px turns 70 dp into pixels for the item spacing.
        shareList.addItemDecoration(new SpacingItemDecoration(SizeUtils.dp2px(70), 0));
        shareList.setAdapter(adapter);
    }

    private void onShareOptionClick(BaseQuickAdapter adapter, View view, int position) {
        // Items are the String labels from shareOptions.
        String item = (String) adapter.getItem(position);
        if (item == null) return;
        if (item.equals(mContext.getResources().getString(R.string.share_wechat))) {
            // The WeChat path takes a File built from videoPath.
            ShareUtils2.shareVideo(this, new File(videoPath), 1);
        } else if (item.equals(mContext.getResources().getString(R.string.share_system))) {
            Context context = mContext;
            // The system share path takes the path string and the app name.
            ShareUtils2.shareVideo(context, videoPath, context.getString(R.string.app_name));
        }
    }

    private void showVideoCover() {
        // Any failure, such as a bad or null path, is caught and logged, and the cover stays
        // unchanged.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(videoPath);
            // Without a time argument the retriever picks a representative frame, which may be
            // null.
            Bitmap frame = retriever.getFrameAtTime();
            coverView.setImageBitmap(frame);
            retriever.close();
        } catch (Exception e) {
            Log.e("ClipTheSameResultShare", new StringBuilder().append("ClipTheSameResultShare出现异常：").append(e.getMessage()).toString(), e);
        }
    }
}
