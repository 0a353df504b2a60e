/*
 * Exports a template video and hands the result to the share screen. initData reads the export
 * settings from the launching intent and starts the export right away. startExport builds a
 * VideoExporter from the source video, the PAG template, audio, LUT filter and background colour,
 * and renders with the EGL context shared through ClipsApplication. Listener callbacks time the
 * run and push progress to the circular progress view on the UI thread. On completion it posts the
 * template id, copies the file, records its size and opens the share screen, while onStop cancels
 * any export that has not finished.
 */
package com.bridarex.clips.activity;

import com.bridarex.baselib.util.ScreenUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.clips.R;
import com.bridarex.clips.base.ClipsApplication;
import com.bridarex.clips.bean.PagFileBean;

import app.config.ServerConfig;
import exporter.VideoExporter;
import muxer.MuxerListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.libpag.PAGFile;

/**
 * 模板视频导出界面
 */
public class ClipTheSameExportActivity extends BaseActivity2 {
    /**
     * Passed to FilePathUtil to choose the directories for both the rendered file and its copy.
     */
    public int deviceType;
    public String videoPath;
    public int viewWidth;
    public int viewHeight;
    public String pagPath;
    public String selectPagId;
    /**
     * Read from the "pagImageIndex" extra; null when that extra is absent.
     */
    public List<Integer> pagImageIndexes;
    public String audioPath;
    /**
     * Audio offset in seconds, passed to both setSource and prepare.
     */
    public int audioStartTimeS;
    public int bgColor;
    public String lutFilterPath;
    public float lutSeekValue;
    public CricleProgressBarTextView progressView;
    /**
     * Set by the muxer listener; onStop reads it so that a completed export is not cancelled.
     */
    public boolean exportFinished;
    public VideoExporter exporter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_clip_the_same_export;
    }

    @Override
    public void initData() {
        super.initData();

        Bundle extras = getIntent().getExtras();
        // Without extras no export starts and all fields keep their defaults.
        if (extras == null) return;
        deviceType = extras.getInt("deviceType");
        videoPath = extras.getString("videoPath");
        viewWidth = extras.getInt("viewWidth");
        viewHeight = extras.getInt("viewHeight");
        pagPath = extras.getString("pagPath");
        selectPagId = extras.getString("selectPagId");
        pagImageIndexes = extras.getIntegerArrayList("pagImageIndex");
        audioPath = extras.getString("audioPath");
        audioStartTimeS = extras.getInt("audioStartPlayTimeS");
        bgColor = extras.getInt("bgColor");
        lutFilterPath = extras.getString("lutFilterPath");
        // Only lutSeekValue has an explicit default (1.0f); missing ints read as 0 and missing
        // strings as null.
        lutSeekValue = extras.getFloat("lutSeekValue", 1.0f);

        // Export begins as soon as the extras are read, and startExport needs a non-null videoPath
        // to build the output name.
        startExport();
    }

    public void initListener() {
    }

    @Override
    public void initView() {
        super.initView();

        progressView = findViewById(R.id.circleBarView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @androidx.annotation.Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one notifyExportSuccess uses to open the share screen, so coming
        // back from there closes this screen.
        if (requestCode == 1) {
            finish();
        }
    }

    public final void startExport() {
        // Base name of videoPath plus a millisecond stamp, e.g. "/a/b/clip.mp4" at 12345 gives
        // "clip_12345.mp4". A name without "." is kept whole.
        String baseName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
        if (baseName.lastIndexOf(".") >= 0) {
            baseName = baseName.substring(0, baseName.lastIndexOf("."));
        }
        String outputFileName = baseName + "_" + System.currentTimeMillis() + ".mp4";
        // The same file name is used in two directories: the exporter writes here, and
        // outputFilePath is the copy destination later shown on the share screen.
        String outputPath = FilePathUtil.getPagTemplateFilePath(deviceType, outputFileName);
        String outputFilePath = FilePathUtil.getCameraFilePath(deviceType, outputFileName);

        exporter = new VideoExporter(this);
        // PAGFile.Load parses the template at pagPath before it is handed to the exporter.
        exporter.setSource(videoPath, PAGFile.Load(pagPath), pagImageIndexes, audioPath, audioStartTimeS,
                lutFilterPath, lutSeekValue, bgColor);
        // Reads the EGL context stored in ClipsApplication, which is null if it was never set or
        // has been cleared.
        exporter.prepare(ClipsApplication.getEglContext(), outputPath, viewWidth, viewHeight, audioPath, audioStartTimeS);
        exporter.setOnMuxerListener(new MuxerListener() {
            @Override
            public void onPrepare() {
                // Start time used by onComplete to work out the elapsed seconds.
                startTime = System.currentTimeMillis();
                exportFinished = false;
            }

            @Override
            public void onProgress(int progress, int max) {
                // Views may only be touched on the UI thread, so the progress update is posted
                // there.
                runOnUiThread(() -> updateProgress(progress, max));
            }

            @Override
            public void onComplete(String outpath) {
                exportFinished = true;
                // Elapsed time in whole seconds by integer division, e.g. 12 900 ms gives "12s".
                new StringBuilder().append("合成用时：")
                        .append((System.currentTimeMillis() - startTime) / 1000L).append("s");
                // Passes the paths captured in startExport rather than the outpath argument.
                notifyExportSuccess(outputPath, outputFilePath);
            }

            private void updateProgress(int progress, int max) {
                progressView.setProgressNum(progress);
                progressView.setMaxNum(max);
            }

            private long startTime;
        });
        exporter.startLoadingTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen mid-export cancels it; a finished export is left alone.
        if (exporter != null && !exportFinished) {
            exporter.cancel();
        }
    }

    public final void fetchTemplate() {
        // No request is made without a template id.
        if (TextUtils.isEmpty(selectPagId)) return;
        String url = ServerConfig.getServerPath("order/template/countTemplate", 0);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("id", selectPagId);
        // Both the result and any error are ignored; the post only reports the template id to the
        // server.
        OkHttp3Utils.getInstance().postSigned(url, paramsMap, new JsonCallback<PagFileBean>() {
            @Override
            public void onSuccess(PagFileBean result) {
            }

            @Override
            public void onError(Call call, IOException e) {
            }
        });
    }

    public final void notifyExportSuccess(String outputPath, String recordPath) {
        // Starts the asynchronous template request before the copy and navigation below.
        fetchTemplate();

        ScreenUtils.copyFileWithToast(this, true, outputPath, recordPath, getString(R.string.file_download_success_to_album));
        // Records the size of the rendered file, not the copy.
        SimFileUtils.cacheFileSize(outputPath);

        // 跳到分享界面
        Bundle bundle = new Bundle();
        bundle.putString("videoPath", recordPath);
        // Request code 1 is handled in onActivityResult, and finish() follows at once.
        ActivityNavigator.startActivityForResult(mContext, ClipTheSameResultShareActivity.class, bundle, 1);
        finish();
    }
}
