/*
 * Previews a randomly chosen video template and passes the choice on to the export screen.
 * initData reads videoType, videoPath and birthDay from the extras, and then fetchTemplates posts
 * a signed request. On success it fills templateList, gives each entry local PAG and font paths,
 * and calls playRandomTemplate. That method makes sure the PAG file and then the font are present
 * locally, downloading from OSS on the shared executor when a file fails the cached-size check.
 * loadPlayback then stores the chosen paths and hands them to PagComposer, while the visibility of
 * the play-state icon records whether playback is paused.
 */
package com.bridarex.time_diary.activity

import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.TaskExecutor
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.time_diary.R
import com.bridarex.time_diary.data.TemplateData
import com.bridarex.time_diary.data.TemplateDataInfo
import com.bridarex.time_diary.database.MaterialCacheUtils
import app.config.ServerConfig
import app.reminder.KeyValueSlot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import org.libpag.PAGView
import pag.PagComposer
import app.permission.PermissionHelper
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import kotlin.random.Random

/**
 * 视频模板
 */
class TemplateMainActivity : BaseActivity2() {
    private var progressBar: SeekBar? = null
    private var playStateIcon: AppCompatImageView? = null
    private var videoPath: String? = null
    private var pagView: PAGView? = null
    private var pagPath: String? = null
    /**
     * editableImageIndex, editableTextIndex and fontName are set only in loadPlayback and passed
     * unchanged to TemplateExportActivity on save; they stay null until a template has loaded.
     */
    private var editableImageIndex: String? = null
    private var editableTextIndex: String? = null
    /**
     * Holds the template's local font path, because playRandomTemplate passes localFontPath into
     * the fontName parameter of loadPlayback.
     */
    private var fontName: String? = null
    private var birthDay = ""
    private val templateList = ArrayList<TemplateDataInfo?>()
    /**
     * Stays -1 until initData reads videoType from the extras; it selects the templates requested
     * and is passed on to export.
     */
    private var videoType = -1
    private val pagComposer = PagComposer()

    override fun getLayoutId(): Int {
        return R.layout.time_capsule_template_main_activity
    }

    override fun initData() {
        super.initData()

        val b = intent.extras
        // Without extras there is no videoType to request templates for, so the screen closes
        // before fetchTemplates runs.
        if (b == null) {
            finish()
            return
        }
        videoType = b.getInt("videoType")
        videoPath = b.getString("videoPath")
        birthDay = b.getString("birthDay") ?: ""
        // 获取模板信息
        fetchTemplates()
    }

    /**
     * 状态栏设定
     */
    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.transparent).statusBarDarkFont(false)
            .navigationBarColor(R.color.basis_black)
            .navigationBarDarkIcon(true)
            .autoDarkModeEnable(true, 0.2f)
            .init()
    }

    override fun initView() {
        super.initView()
        pagView = findViewById(R.id.pagView)
        playStateIcon = findViewById(R.id.iv_playState)
        setClickListeners(R.id.cl_content, R.id.iv_back, R.id.tv_save, R.id.videoPlayerLayout)
        progressBar = findViewById(R.id.video_progress_bar)
        progressBar?.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Seeking happens only when the finger lifts. The fraction is progress over
                    // max, so 30 of 120 gives 0.25, which PAGView takes as a position between 0
                    // and 1.
                    seekPlayback(seekBar.progress * 1.0 / seekBar.max)
                }
            }
        )
    }

    override fun finish() {
        // Posted on every way out, including back and save, so a subscriber can reload its data
        // after this screen closes.
        EventBus.getDefault()
            .post(KeyValueSlot("NeedRefresh", null))
        super.finish()
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.iv_back -> finish()

            R.id.tv_save -> {
                // Playback pauses before leaving. The bundle forwards the fields stored by
                // loadPlayback, so saving before a template has loaded sends nulls for them.
                pausePlayback()
                val args = Bundle().apply {
                    putInt("videoType", videoType)
                    putString("birthDay", birthDay)
                    putString("pagPath", pagPath)
                    putString("editableImageIndex", editableImageIndex)
                    putString("editableTextIndex", editableTextIndex)
                    putString("fontName", fontName)
                }
                ActivityNavigator.navigate(this, TemplateExportActivity::class.java, args)
                finish()
            }

            R.id.videoPlayerLayout -> {
                // A visible play icon means playback is paused, so the tap resumes it; otherwise
                // the tap pauses it.
                if (playStateIcon?.visibility == View.VISIBLE) {
                    resumePlayback()
                } else {
                    pausePlayback()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        pagView?.stop()
        pagComposer.release()
        debouncer.shutdown()
    }

    override fun onPause() {
        super.onPause()
        // onPause and onResume keep the icon in step with PAGView playback as the app goes into
        // and out of the background.
        pausePlayback()
    }

    override fun onResume() {
        super.onResume()
        resumePlayback()
    }

    fun fetchTemplates() {
        showLoading(getString(R.string.dialog_src_loading))
        val urlPrefix = ServerConfig.getServerPath("order/template/getLists", 0)
        val headerMap = HashMap<String, String>()
        // The map sends tempType fixed at 1 and tempDetailRef as the videoType from the extras;
        // the signed POST answers through the callback below.
        headerMap["tempType"] = "1"
        headerMap["tempDetailRef"] = videoType.toString()
        OkHttp3Utils.getInstance()
            .postSigned(urlPrefix, headerMap, object : BaseCallback<TemplateData>() {
                override fun onError(call: Call, e: IOException) {
                    runOnUiThread {
                        dismissLoading()
                        ToastUtil.showCenter(this@TemplateMainActivity, getString(R.string.failed_to_get_data))
                    }
                }

                override fun onSuccess(data: TemplateData?) {
                    if (data == null) {
                        ToastUtil.showCenter(this@TemplateMainActivity, getString(R.string.failed_to_get_data))
                        return
                    }
                    // An is_success of 500713 sends the user to login instead of showing
                    // templates. Only 1 fills the list, and any other value leaves the list as it
                    // was.
                    when (500713 == data.is_success) {
                        true -> {
                            Router.jumpToLogin(mActivity, true, true)
                        }

                        else -> {
                            if (data.is_success == 1) {
                                templateList.clear()
                                templateList.addAll(data.data)
                                //设置模板本地路径
                                for (item in templateList) {
                                    if (item != null && item.pagName?.isNotEmpty() == true) {
                                        item.localPagPath =
                                            FilePathUtil.getPagTemplateFilePath(99, item.pagName)
                                    }
                                    if (item != null && item.fontName?.isNotEmpty() == true) {
                                        item.localFontPath =
                                            FilePathUtil.getPagTemplateFilePath(99, item.fontName)
                                    }
                                }
                                // Random.nextInt throws for a bound of 0, so playRandomTemplate is
                                // called only when there is at least one template.
                                if (templateList.isNotEmpty()) {
                                    playRandomTemplate()
                                }
                            }
                        }
                    }
                }
            })
    }

    /**
     * 确保本地路径有效，有效则回调，无效则从oss下载，下载成功则回调
     * 若无oss上路径，回调路径为空
     *
     * @param name oss上路径
     * @param localPath 本地路径
     * @param onDone 回调
     */
    fun prepareLocalFile(
        name: String?,
        localPath: String?,
        onDone: (String) -> Unit
    ) {
        // A missing name or local path gives an empty string at once, without asking for storage
        // permission.
        if (name.isNullOrEmpty() || localPath.isNullOrEmpty()) {
            onDone("")
            return
        }
        // When permission is denied the callback returns without calling onDone, so the chain in
        // playRandomTemplate stops there.
        PermissionHelper.requestStorage(this) { granted ->
            if (!granted) return@requestStorage
            // A local file that passes isCachedSizeValid is returned at once; otherwise the
            // download is queued on the shared executor.
            if (SimFileUtils.isCachedSizeValid(localPath)) {
                onDone(localPath)
            } else {
                debouncer.execute {
                    downloadFromOss(name, localPath, onDone)
                }
            }
        }
    }

    fun downloadFromOss(name: String, localPath: String, onDone: (String) -> Unit) {
        OssUtils.downFromOSS(name, localPath) { result ->
            if (!result.isNullOrEmpty()) {
                // The size is recorded only after a non-empty result, so a later isCachedSizeValid
                // can skip the download. An empty result closes the loading dialog with an error.
                SimFileUtils.cacheFileSize(localPath)
                // onDone receives the local path, not the string that OSS returned.
                onDone(localPath)
            } else {
                // lifecycleScope with Dispatchers.Main puts the dialog and the toast on the UI
                // thread, and the launch is dropped once the activity is destroyed.
                lifecycleScope.launch(Dispatchers.Main) {
                    dismissLoading()
                    ToastUtil.showCenter(this@TemplateMainActivity, getString(R.string.failed_to_get_data))
                }
            }
        }
    }

    fun playRandomTemplate() {
        // 随机选择一个模板
        val index = Random.nextInt(templateList.size)
        val template = templateList[index] ?: return
        // The font is prepared only inside the callback for the PAG file, so the two files are
        // handled one after the other. A null entry returns early and nothing is loaded.
        prepareLocalFile(template.pagName, template.localPagPath) { resultPag ->
            prepareLocalFile(template.fontName, template.localFontPath) { resultFont ->
                // 切到主线程加载
                lifecycleScope.launch(Dispatchers.Main) {
                    // Launching on Dispatchers.Main keeps the PAGView work on the UI thread,
                    // whatever thread the download callback arrived on.
                    loadPlayback(
                        template.localPagPath,
                        template.editableImageIndex,
                        template.editableTextIndex,
                        template.localFontPath
                    )
                }
            }
        }
    }

    fun loadPlayback(pagPath: String?, imageIndex: String?, editableTextIndex: String?, fontName: String?) {
        this.pagPath = pagPath
        this.editableImageIndex = imageIndex
        this.editableTextIndex = editableTextIndex
        this.fontName = fontName
        // The cached materials are read once here and captured by the export lambda that
        // PagComposer.load receives.
        val materials = MaterialCacheUtils.getAll(this)
        pagView?.also {
            // load receives the PAG and font paths, a lambda that exports with birthDay,
            // videoType, the materials and both indexes, and a progress callback. That callback
            // closes the loading dialog and copies the position onto the SeekBar.
            pagComposer.load(it, pagPath, fontName, {
                pagComposer.export(birthDay, videoType, materials, imageIndex, editableTextIndex)
            }) { progress, max ->
                dismissLoading()
                // Both values are truncated with toInt before they reach the SeekBar.
                progressBar?.max = max.toInt()
                progressBar?.progress = progress.toInt()
            }
        }
    }

    fun pausePlayback() {
        pagView?.pause()
        // pausePlayback, resumePlayback and seekPlayback each set the icon together with the view,
        // so the icon's visibility always matches the paused state.
        playStateIcon?.visibility = View.VISIBLE
    }

    fun resumePlayback() {
        pagView?.play()
        playStateIcon?.visibility = View.GONE
    }

    fun seekPlayback(percent: Double) {
        pagView?.setProgress(percent)
        // Seeking always resumes playback, even if playback was paused before the drag.
        pagView?.play()
        playStateIcon?.visibility = View.GONE
    }

    companion object {
        /**
         * Held in the companion, so downloads from every instance of this screen share the same
         * executor; onDestroy shuts it down.
         */
        private val debouncer = TaskExecutor(2, 2, 3000L)
    }

}
