/*
 * Shows a cover frame and a grid of share targets (WeChat and the system share sheet) for the
 * video path passed in the videoPath extra. initData posts the cover load on coverImage and sets
 * the layout on shareRecycler, so it needs the views that initView binds. A tap compares the
 * option's label with the same string resources to choose how the file is shared. The back and
 * cancel buttons both just close the screen.
 */
package com.bridarex.device.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.BaseBundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SizeUtils;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.util.ShareUtils;
import com.bridarex.baselib.util.ShareUtils2;
import com.bridarex.device.R;
import com.bridarex.device.adapter.ShareOptionAdapter;

import decoration.SpaceItemDecoration;

import j5.b_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频分享
 */
public class ClipTheSameResultShareActivity extends BaseActivity2 {
    public String videoPath;
    public RecyclerView shareRecycler;
    public ImageView coverImage;
    //////////////////////////////////////////////////分享选项////////////////////////////////////////
    //分享的类型列表
    public final List<String> shareOptions = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_clip_the_same_result_share;
    }

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        BaseBundle extras = intent.getExtras();
        if (extras == null) {
            // Without extras, no cover load is scheduled and the share grid gets no options or
            // adapter.
            return;
        }
        videoPath = extras.getString("videoPath");

        // The frame is read 500 ms later through a post on the image view, so loadCoverFrame runs
        // on the main thread.
        coverImage.postDelayed(this::loadCoverFrame, 500);

        shareOptions.add(mContext.getResources().getString(R.string.share_wechat));
        shareOptions.add(mContext.getResources().getString(R.string.share_system));

        // The column count is the number of options capped at 4; with the two options added above,
        // the grid has 2 columns.
        GridLayoutManager shareLayoutManager = new GridLayoutManager(mContext, Math.min(4, shareOptions.size()));
        shareRecycler.setLayoutManager(shareLayoutManager);
        setupShareList();
    }


    @Override
    public void initView() {
        super.initView();
        shareRecycler = findViewById(R.id.recyclerView);
        coverImage = findViewById(R.id.video_cover);

        setOnClickListener(R.id.titlebar_back, R.id.tv_share_cancel);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.titlebar_back || v.getId() == R.id.tv_share_cancel) {
            finish();
        }
    }

    private void setupShareList() {
        b_2 adapter = new ShareOptionAdapter(shareOptions);
        adapter.setOnItemClickListener(this::onShareItemClick);
        shareRecycler.addItemDecoration(new SpaceItemDecoration(SizeUtils.dp2px(70), 0));
        shareRecycler.setAdapter(adapter);
    }

    private void onShareItemClick(b_2 baseQuickAdapter, View view, int position) {
        String shareOption = (String) baseQuickAdapter.e0(position);
        // A null result ends the click without sharing anything.
        if (shareOption == null) {
            return;
        }
        if (shareOption.equals(mContext.getResources().getString(R.string.share_wechat))) {
            ShareUtils2.shareVideo(this, new File(videoPath), 1);
        } else if (shareOption.equals(mContext.getResources().getString(R.string.share_system))) {
            // A label that matches neither resource falls through and does nothing.
            ShareUtils.shareVideo(mContext, videoPath, mContext.getString(R.string.app_name));
        }
    }

    private void loadCoverFrame() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // getFrameAtTime with no argument returns a frame the retriever picks as
            // representative, and it can be null; a null bitmap simply leaves the image empty.
            Bitmap bitmap = retriever.getFrameAtTime();
            coverImage.setImageBitmap(bitmap);
        } catch (Exception e) {
            // 取封面失败时不显示封面
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
