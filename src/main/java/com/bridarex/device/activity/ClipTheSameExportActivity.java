/*
 * Reads export settings from the intent extras and builds a VideoExporter that combines the source
 * video with a PAG template, its image slots, an audio track, a LUT filter and a background color,
 * then encodes the result to a temporary MP4. Progress callbacks are sent to the UI thread to
 * drive the circular progress bar. When the export finishes, the temporary file is saved through
 * ScreenUtils to the share path and then deleted, and the share screen opens with the share path.
 * Export starts from initData, so the extras must be read before startExport runs. Stopping the
 * activity before the export finishes cancels the exporter.
 */
package com.bridarex.device.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.FilePathUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.SimFileUtils;
import com.blankj.utilcode.util.FileUtils;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.device.R;
import com.bridarex.device.base.DeviceApplication;
import com.bridarex.device.bean.PagFileBean;

import api.ApiConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import muxer.OnMuxerListener;

import okhttp3.Call;

import org.libpag.PAGFile;

import videoexport.VideoExporter;

/**
 * 一键同款导出
 */
public class ClipTheSameExportActivity extends BaseActivity2 {

    /**
     * 导入视频的路径
     */
    public String videoPath;
    public int deviceType;
    public int viewWidth;
    public int viewHeight;
    public String pagPath;
    /**
     * Indexes of the PAG image slots, passed straight to setup; this stays null when the
     * pagImageIndex extra is absent, because getIntegerArrayList returns null for a missing key.
     */
    public List<Integer> pagImageIndexes;
    public String audioPath;
    public int audioStartTimeS;
    public String pagId;
    public int bgColor;
    public String lutFilterPath;
    /**
     * Filter strength; it defaults to 1f when the extra is missing, while the other numeric extras
     * default to 0.
     */
    public float lutSeekValue;

    /**
     * Created by each startExport call and kept here so onStop can cancel it.
     */
    public VideoExporter exporter;

    /**
     * Set to false in onPrepare and to true in onFinish; onStop reads it so that only an
     * unfinished export is cancelled.
     */
    public boolean exportDone;

    public CricleProgressBarTextView circleProgressBar;


    @Override
    public int getLayoutId() {
        return R.layout.activity_clip_the_same_export;
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
    }

    @Override
    public void initData() {
        super.initData();
        Bundle extras = getIntent().getExtras();
        // Without extras nothing is read and startExport is never called, so no export happens.
        if (extras == null) {
            return;
        }
        deviceType = extras.getInt("deviceType");
        videoPath = extras.getString("videoPath");
        viewWidth = extras.getInt("viewWidth");
        viewHeight = extras.getInt("viewHeight");
        pagPath = extras.getString("pagPath");
        pagId = extras.getString("selectPagId");
        pagImageIndexes = extras.getIntegerArrayList("pagImageIndex");
        audioPath = extras.getString("audioPath");
        audioStartTimeS = extras.getInt("audioStartPlayTimeS");
        bgColor = extras.getInt("bgColor");
        lutFilterPath = extras.getString("lutFilterPath");
        lutSeekValue = extras.getFloat("lutSeekValue", 1f);

        // startExport slices videoPath to name the output file, so this call needs the videoPath
        // extra.
        startExport();
    }

    @Override
    public void initView() {
        super.initView();
        circleProgressBar = findViewById(R.id.circleBarView);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the code onExportFinished uses to open the share screen; coming back
        // from that screen closes this one.
        if (requestCode == 1) {
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (exporter != null && !exportDone) {
            exporter.cancel();
        }
    }

    /////////////////以下方法是视频合成的核心部分//////////////////////////

    public final void startExport() {
        // 输出配置
        String oneSongName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
        if (oneSongName.lastIndexOf(".") >= 0) {
            oneSongName = oneSongName.substring(0, oneSongName.lastIndexOf("."));
        }
        // The file name is the source name with its directory and extension removed, plus a
        // millisecond timestamp. For example, /x/clip.mov at time 12345 gives clip_12345.mp4, so
        // repeated exports of the same clip get different names.
        String exportFiledName = oneSongName + "_" + System.currentTimeMillis() + ".mp4";

        //临时文件
        String tempVideoPath = FilePathUtil.getPagTemplateFilePath(deviceType, exportFiledName);
        //分享文件
        String shareVideoPath = FilePathUtil.getCameraFilePath(deviceType, exportFiledName);

        // 创建视频导出器
        exporter = new VideoExporter(ClipTheSameExportActivity.this);

        // 设置输入参数
        exporter.setup(videoPath, PAGFile.Load(pagPath), pagImageIndexes,
                audioPath, audioStartTimeS,
                lutFilterPath, lutSeekValue, bgColor);

        // 设置编码器输出参数
        exporter.setupEncoder(DeviceApplication.getEglContext(),
                tempVideoPath, viewWidth, viewHeight,
                audioPath, audioStartTimeS);

        // 设置进度监听
        exporter.setOnMuxerListener(new OnMuxerListener() {
            // Wall-clock time recorded in onPrepare and used for the elapsed-seconds calculation
            // in onFinish.
            private long startTime;

            @Override
            public void onPrepare() {
                startTime = System.currentTimeMillis();
                // Reset at each start so that onStop cancels this run until onFinish marks it
                // done.
                exportDone = false;
            }

            @Override
            public void onProgress(int n, int max) {
                // View updates always go through runOnUiThread, whichever thread delivers the
                // progress.
                ClipTheSameExportActivity.this.runOnUiThread(() -> updateProgress(n, max));
            }

            @Override
            public void onFinish(String outputPath) {
                // Marked done before the file handling, so a stop during onExportFinished does not
                // cancel a finished exporter.
                exportDone = true;
                // 计算总耗时
                long totalTime = (System.currentTimeMillis() - startTime) / 1000;

                // Uses the temp and share paths captured in startExport, not the outputPath that
                // the callback supplies.
                onExportFinished(tempVideoPath, shareVideoPath);
            }

            private void updateProgress(int n, int max) {
                // n is the current step and max is the total; both are handed to the bar
                // unchanged.
                circleProgressBar.setProgressNum(n);
                circleProgressBar.setMaxNum(max);
            }
        });

        // 开始导出
        exporter.start();
    }

    public final void loadTemplateInfo() {
        // Sends the chosen template id to the countTemplate endpoint; it returns at once when no
        // template id was passed.
        if (TextUtils.isEmpty(pagId)) {
            return;
        }
        String url = ApiConfig.getUrl("order/template/countTemplate", 0);
        Map<String, String> param = new HashMap<>();
        param.put("id", pagId);
        OkHttp3Utils.getInstance().postSigned(url, param, new JsonCallback<PagFileBean>() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(PagFileBean response) {

            }

        });
    }

    public final void onExportFinished(String pFilePath, String sFilePath) {

        // The template is reported before the file is saved; with an empty pagId this step does
        // nothing.
        loadTemplateInfo();

        // Receives both the temporary and the share path plus the success message; only the share
        // path is handed to the next screen.
        ScreenUtils.copyFileWithToast(ClipTheSameExportActivity.this,
                true,
                pFilePath,
                sFilePath,
                getString(R.string.file_download_success_to_album));

        // The temporary file is removed after saving, so the share screen works only with
        // sFilePath.
        FileUtils.delete(pFilePath);

        Bundle bundle = new Bundle();
        bundle.putString("videoPath", sFilePath);
        // Request code 1 matches the check in onActivityResult.
        ActivityNavigator.startActivityForResult(mContext, ClipTheSameResultShareActivity.class, bundle, 1);
        // This screen closes right away, so the share screen replaces it rather than stacking over
        // it.
        finish();
    }

}
