/*
 * Drives a screen that plays an animated strip of diary thumbnails, shows a time-capsule card and
 * runs a chain of dialogs keyed to a baby's birth date. On resume or when unhidden,
 * queryLikeRecords fills likeInfos from the server or from local date folders, loadImageThumbnails
 * turns them into paths in thumbnailPaths, and refreshDiaryAnimationView hands those paths to the
 * animation view. selectBabyBirthInfo needs setBabyBirthList to have been called first; it picks a
 * date, checks history, then requestObmeTixMaterial and cacheObmeTixMaterial download materials
 * before showVideoDialog opens. Accepting or closing that dialog leads through queryWarmImage,
 * generateWarmImage and uploadWarmImage. The steps share state through LocalMediaManager's
 * "#"-joined apply string and comma-joined dialog state.
 */
package com.bridarex.time_diary.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.skin.view.DiaryAnimationView
import com.bridarex.time_diary.R
import com.bridarex.time_diary.activity.TemplateMainActivity
import com.bridarex.time_diary.activity.ObmeTixPlayActivity
import com.bridarex.time_diary.activity.ObmeTixPreviewActivity
import com.bridarex.time_diary.activity.TimeDiaryMainActivity
import com.bridarex.time_diary.codec.ImageToFile
import com.bridarex.time_diary.data.DetailData
import com.bridarex.time_diary.data.LikeDataInfo
import com.bridarex.time_diary.database.MaterialCacheEntity
import com.bridarex.time_diary.database.MaterialCacheUtils
import com.bridarex.time_diary.http.HttpUtils
import com.bridarex.time_diary.view.DiaryAlbumView
import app.capsule.CapsuleDialog
import diary.BabyAgeCalculator
import diary.EncryptedImageLoader
import diary.LocalMediaManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import layouts.FragmentLayouts
import java.io.File

class TimeDiaryFragment : BaseFragment<BaseActivity2>() {
    private var showCardView: CardView? = null
    private var obmeTixCard : CardView? = null
    private var obmeTixView : AppCompatImageView? = null
    /**
     * Released and set to null in onDestroyView, so each later ?. call on it does nothing once the
     * view is gone.
     */
    private var diaryAnimationView: DiaryAnimationView? = null

    /**
     * Source entries for the thumbnail strip; queryLikeRecords and loadLocalCacheFiles each clear
     * it before refilling.
     */
    private val likeInfos = ArrayList<LikeDataInfo>()
    /**
     * Cleared together with likeInfos, so the paths it holds all come from one fill.
     */
    private val thumbnailPaths = ArrayList<String>()
    private val albumDownloader = EncryptedImageLoader()
    /**
     * Material downloads use their own loader instance, separate from the album thumbnail loader.
     */
    private val materialDownloader = EncryptedImageLoader()
    /**
     * Sorted in place and shrunk by selectBabyBirthInfo as dates are handled.
     */
    private val babyBirthList = ArrayList<String>()

    companion object {}

    override fun getLayoutId(): Int = FragmentLayouts.getTimeDiaryLayoutId()

    override fun initData() {
        super.initData()
        showCardView = findViewById(R.id.showCardView)
        obmeTixView = findViewById(R.id.obmeTixView)
        obmeTixCard = findViewById(R.id.obmeTixCard)
        diaryAnimationView = findViewById(R.id.diaryAnimationView)
        diaryAnimationView?.setOnClickListener {
            ActivityNavigator.startActivity(context, TimeDiaryMainActivity::class.java, null)
        }
    }

    fun queryLikeRecords() {
        // Every outcome ends in one of two paths: server entries are downloaded, or local cache
        // files are shown when the data is empty, is_success is not 1, or the error callback
        // fires.
        HttpUtils.requestTimeDiaryRecord(requireContext(), 1, 5, "", { likeDataInfo ->
            if (likeDataInfo.is_success == 1) {
                likeInfos.clear()
                thumbnailPaths.clear()
                if (likeDataInfo.data.data.isEmpty()) {
                    //请求数据为空时，查询还否有本地相册图片
                    loadLocalCacheFiles()
                } else {
                    // Flattens the nested groups in order, so two groups holding 3 and 2 entries
                    // give 5 likeInfos.
                    for (likeDataInfoDataBean in likeDataInfo.data.data) {
                        for (infoBean in likeDataInfoDataBean.info) {
                            likeInfos.add(infoBean)
                        }
                    }
                    lifecycleScope.launch { loadImageThumbnails(false) }
                }
            } else {
                loadLocalCacheFiles()
            }
        }, {
            loadLocalCacheFiles()
        })
    }

    fun requestObmeTixMaterial(birthInfo: Pair<String, Int>) {
        HttpUtils.requestObmeTixMaterial(
            requireContext(),
            birthInfo.first,
            birthInfo.second
        ) {
            // A null response or a list of 19 or fewer items does nothing; 20 or more start
            // caching.
            if (it != null && it.data.isNotEmpty() && it.data.size >= 20) {
                lifecycleScope.launch { cacheObmeTixMaterial(it.data, birthInfo) }
            }
        }
    }

    fun loadImageThumbnails(forceLocal: Boolean) {
        val total = likeInfos.size
        var finished = 0
        // With forceLocal true each thumbnail string is used as a path directly; otherwise each
        // one is downloaded and decrypted into DiaryAlbumView.cachePath.
        for ((index, infoBean) in likeInfos.withIndex()) {
            if (forceLocal) {
                thumbnailPaths.add(infoBean.thumbnail)
                if (index == likeInfos.size - 1 ) {
                    // Refreshes once, after the last entry's path has been added.
                    Handler(Looper.getMainLooper()).post { refreshDiaryAnimationView() }
                }
            } else {
                albumDownloader.loadEncryptedImage(
                    DiaryAlbumView.cachePath,
                    infoBean.thumbnail,
                    infoBean.secretName,
                    infoBean.deviceId,
                    0
                ) {
                    // Counts every callback, including empty results, so finished reaches total
                    // even when some downloads return no path.
                    finished++
                    if (it.isNotEmpty()) {
                        thumbnailPaths.add(it)
                    }
                    // The refresh runs once every download has finished, whether or not its
                    // path is empty.
                    if (finished == total) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            refreshDiaryAnimationView()
                        }
                    }
                }
            }
        }
        // An empty list starts no downloads and no callback fires, so the view is refreshed here
        // to show the empty list.
        if (likeInfos.isEmpty()) {
            refreshDiaryAnimationView()
        }
    }

    fun refreshDiaryAnimationView() {
        // Animations are stopped before the view receives the new paths.
        stopDiaryAnimation()
        diaryAnimationView?.setData(thumbnailPaths)
    }

    //展示启动胶囊视频配置的弹框
    fun showVideoDialog(uri: String, birthInfo: Pair<String, Int>) {
        //检测是否存在弹框,如果已经show
        if (CapsuleDialog.isShowing())
            return
        // With showOtherBaby false, the next selectBabyBirthInfo reuses the apply string instead
        // of scanning babyBirthList.
        LocalMediaManager.setShowOtherBaby(false)
        // Records "date#type#0", e.g. ("D", 6) gives "D#6#0"; selectBabyBirthInfo reads field 2,
        // and only a 1 there marks the date as handled.
        LocalMediaManager.setObmeTixApply("${birthInfo.first}#${birthInfo.second}#0")
        // Stored as "date,type"; cacheObmeTixMaterial compares against it and skips downloading
        // when it matches.
        LocalMediaManager.setShouldShowObmeTixDialog("${birthInfo.first},${birthInfo.second}")
        CapsuleDialog.showVideoDialog(requireContext(), uri, {
            //立即配置
            val bundle = Bundle()
            bundle.putInt("videoType", birthInfo.second)
            bundle.putString("birthDay", birthInfo.first)
            ActivityNavigator.startActivity(context, TemplateMainActivity::class.java, bundle)
            //显示暖图弹框
            queryWarmImage(birthInfo)
        }) {
            //关闭
            //显示暖图弹框
            queryWarmImage(birthInfo)
        }
    }

    //生成暖图并显示
    fun generateWarmImage(birthInfo: Pair<String, Int>) {
        //检测是否存在弹框,如果已经show
        if (CapsuleDialog.isShowing())
            return
        // The generated image is uploaded first, and the dialog opens only if the upload reports
        // success.
        ImageToFile.createImageFile(requireContext(), birthInfo) { file ->
            uploadWarmImage(file, birthInfo.second) {
                if (it) {
                    try {
                        // Accepting opens the preview with the local file path; closing sets
                        // showOtherBaby to true, so the next selection scans babyBirthList again.
                        CapsuleDialog.showImageDialog(requireContext(), file, {
                            val bundle = Bundle()
                            bundle.putString("imageUri", file)
                            ActivityNavigator.startActivity(
                                context,
                                ObmeTixPreviewActivity::class.java,
                                bundle
                            )
                        }, {
                            //关闭
                            LocalMediaManager.setShowOtherBaby(true)
                        })
                    } catch (e: Throwable) {
                        //弹框显示失败时忽略
                    }
                }
            }
        }
    }

    //显示时光胶囊卡片
    fun showObmeTixCard(
        videoUrl: String?,
        thumbnail: String?,
        warmId: String?,
        originalUid: String?,
        createId: String?
    ) {
        // The card is made visible before its thumbnail arrives; a null thumbnail is passed as an
        // empty string.
        obmeTixCard?.visibility = View.VISIBLE
        LocalMediaManager.loadThumbnail(activity, thumbnail ?: "") { uri ->
            obmeTixView?.let { view ->
                GlideProvider.getRequestManager(activity ?: Utils.getApp())?.load(uri)?.into(view)
            }
        }
        obmeTixCard?.setOnClickListener {
            val bundle = Bundle().apply {
                putString("videoUrl", videoUrl)
                putString("warmId", warmId)
                putString("originalUid", originalUid)
                putString("createId", createId)
            }
            ActivityNavigator.startActivity(
                activity,
                ObmeTixPlayActivity::class.java, bundle
            )
        }
    }

    fun stopDiaryAnimation() {
        diaryAnimationView?.stopAnimations()
    }

    //把素材缓存到本地
    fun cacheObmeTixMaterial(
        infos: List<DetailData>,
        birthInfo: Pair<String, Int>
    ) {
        // A match means showVideoDialog already recorded this date and type, so the download is
        // skipped.
        val isCache = LocalMediaManager.obmeTixDialogState == "${birthInfo.first},${birthInfo.second}"
        if (isCache) {
            return
        }
        // Earlier material is cleared before the new set is downloaded into the material
        // directory.
        LocalMediaManager.clearCache(requireContext())
        val dir = LocalMediaManager.getMaterialDir(requireContext())
        val appContext = requireContext().applicationContext
        var count = 0
        for (info in infos) {
            materialDownloader.loadEncryptedImage(
                dir,
                info.img,
                info.secretName,
                info.deviceId,
                0
            ) {
                if (it.isNotEmpty()) {
                    MaterialCacheUtils.insert(appContext, MaterialCacheEntity().also { entity ->
                        entity.createTime = try {
                            // Takes the text between the last "/" and the first "." as seconds,
                            // e.g. ".../123.jpg" gives 123 s, i.e. 123000 ms, formatted by
                            // TimeUtils; any index or number error falls back to marvellousTime.
                            val s: String = info.img.substring(info.img.lastIndexOf("/") + 1, info.img.indexOf("."))
                            TimeUtils.millis2String(s.toLong() * 1000)
                        } catch (e: Exception) {
                            info.marvellousTime
                        }
                        entity.uri = it
                    })
                    // Only downloads that produced a path are counted.
                    count++
                }
                //所有文件下载完毕，显示视频配置弹框
                if (count == infos.size) {
                    //展示启动胶囊视频配置的弹框
                    lifecycleScope.launch(Dispatchers.Main) { showVideoDialog(it, birthInfo) }
                }
            }
        }
    }

    /**
     * Reports the outcome through l: false when the upload returns no URL or the server call
     * fails, true when the server call succeeds.
     */
    fun uploadWarmImage(file: String, type: Int, l: (Boolean) -> Unit) {
        // Object key is "ObmeTix/<user uid>/<capsule name>_warm.png", and the same key is sent
        // to the server below.
        val fileName =
            "ObmeTix/" + SpUtils.getString(context, "USERUID") + "/" +
                    LocalMediaManager.buildCapsuleName(type) + "_warm.png"
        lifecycleScope.launch {
            // The upload runs on the IO dispatcher; a null or empty URL shows a toast and stops
            // before the server call.
            val url = withContext(Dispatchers.IO) { OssUtils.uploadAndGetUrl(File(file), fileName) }
            if (url.isNullOrEmpty()) {
                ToastUtil.showCenter(context, resources.getString(R.string.time_capsule_save_error))
                l(false)
                return@launch
            }
            HttpUtils.uploadObmeTixVideo(context, fileName, type, null, fileName, {
                l(true)
            }, {
                l(false)
            })
        }
    }

    /**
     * Builds placeholder LikeDataInfo entries from every image path in every local date folder;
     * loadImageThumbnails(true) then reads their thumbnails without downloading.
     */
    private fun loadLocalCacheFiles() {
        likeInfos.clear()
        thumbnailPaths.clear()
        val dateFolders = LocalMediaManager.listDateFolders(mActivity)
        for (item in dateFolders) {
            for (s in item.images) {
                // Only paths ending in ".mp4" also get a video URL; other paths get an empty
                // string.
                val videoUrl = if (s.endsWith(".mp4")) {
                    s
                } else {
                    ""
                }
                likeInfos.add(
                    LikeDataInfo("", 0, 0, "", item.date, "", "", "", "", s, "", "1", "",
                        "", "", "", "1", s, "", "", videoUrl)
                )
            }
        }
        lifecycleScope.launch { loadImageThumbnails(true) }
    }

    //弹出之前的时光胶囊的暖图弹框
    fun queryWarmImage(birthInfo: Pair<String, Int>) {
        //查历史
        HttpUtils.getObmeTixHistory(context, birthInfo.second, false) {
            // A true history result leads to generating and showing the warm image.
            if (it) {
                //生成暖图
                generateWarmImage(birthInfo)
            }
        }
    }

    private fun queryObmeTix() {
        // The card stays hidden unless the returned list is non-empty, in which case its first
        // item fills the card.
        obmeTixCard?.visibility = View.GONE
        HttpUtils.getObmeTixList(context, true) {
            if (it.isNotEmpty()) {
                showObmeTixCard(
                    it[0].video,
                    it[0].cover,
                    it[0].warmId,
                    it[0].userId,
                    it[0].createId
                )
            }
        }
    }

    private fun compareDescending(str1: String, str2: String):Int {
        // Passes the second date first; the resulting order depends on the sign convention of
        // BabyAgeCalculator.daysBetween.
        return BabyAgeCalculator.daysBetween(str2, str1)
    }

    fun selectBabyBirthInfo() {
        // When showOtherBaby is false, the stored "date#type#flag" string decides: the warm image
        // is queried for that date and type, and babyBirthList is not consulted.
        if (LocalMediaManager.showOtherBaby.not()) {
            val items =
                LocalMediaManager.obmeTixApply.split("#")
            if (items[0].isNotEmpty() && items[0].isNotEmpty()) {
                queryWarmImage(items[0] to items[1].toInt())
            }
            return
        }
        if (babyBirthList.isEmpty()) return
        babyBirthList.sortWith { str1, str2 ->
            compareDescending(str1, str2)
        }
        // The -1 type means no date was chosen; the check after the loop returns on it.
        var birthInfo = "" to -1 //12, 6, 1, 0
        for (babyBirthDate in babyBirthList) {
            val items =
                LocalMediaManager.obmeTixApply.split("#")
            // A date already marked with flag 1 only gets its warm image queried and is skipped
            // for selection.
            if (babyBirthDate == items[0] && items[2].toInt() == 1) {
                queryWarmImage(items[0] to items[1].toInt())
                continue
            }
            // Days are tested against the 30, 100, 180 and 365 ranges in that order, and the first
            // match sets type 1, 0, 6 or 12; a date in none of them is passed over.
            val days = ScreenUtils.getDaysSince(babyBirthDate)
            if (days in BabyAgeCalculator.getRange30()) {
                birthInfo = babyBirthDate to 1
                break
            } else if (days in BabyAgeCalculator.getRange100()) {
                birthInfo = babyBirthDate to 0
                break
            } else if (days in BabyAgeCalculator.getRange180()) {
                birthInfo = babyBirthDate to 6
                break
            } else if (days in BabyAgeCalculator.getRange365()) {
                birthInfo = babyBirthDate to 12
                break
            }
        }
        if (birthInfo.second < 0) return
        //查询历史时光胶囊
        HttpUtils.getObmeTixHistory(context, birthInfo.second, true) {
            if (it) {
                //请求配置图片
                requestObmeTixMaterial(birthInfo)
            } else {
                //标记此时光胶囊已经处理
                LocalMediaManager.setObmeTixApply("${birthInfo.first}#${birthInfo.second}#1")
                //清掉此次出生时间表,重新查找
                babyBirthList.remove(birthInfo.first)
                // The recursion ends because each pass removes a date, and an empty list returns
                // at once.
                selectBabyBirthInfo()
            }
        }
    }

    /**
     * Copies the given dates, so later changes to the caller's list have no effect here.
     */
    fun setBabyBirthList(babyBirthList: List<String>) {
        this.babyBirthList.clear()
        this.babyBirthList.addAll(babyBirthList)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        diaryAnimationView?.release()
        diaryAnimationView = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Becoming visible reruns the same three queries as onResume; hiding only stops the
        // animation.
        if (!hidden) {
            queryLikeRecords()
            queryObmeTix()
            selectBabyBirthInfo()
        } else {
            stopDiaryAnimation()
        }
    }

    override fun onPause() {
        super.onPause()
        stopDiaryAnimation()
    }

    override fun onResume() {
        super.onResume()
        queryLikeRecords()
        queryObmeTix()
        selectBabyBirthInfo()
    }

}
