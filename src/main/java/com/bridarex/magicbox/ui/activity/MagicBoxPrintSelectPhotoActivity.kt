/*
 * Shows a four-column grid of the device's images from MediaStore, lets the user switch albums
 * from the title bar, and sends a tapped photo through cropping and then to the print preview.
 * initData asks for storage permission, and loadAlbumsAsync then builds the album list and fills
 * mediaList for currentAlbumId. mediaList is shared with the adapter, and its first entry is
 * always a null camera cell. A camera capture stores its path in pending; pickPhotoLauncher crops
 * that path, and cropLauncher passes the cropped file to the preview, as a tapped photo does.
 */
package com.bridarex.magicbox.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.permission.PermissionHelper
import com.blankj.utilcode.util.SizeUtils
import com.gyf.immersionbar.ImmersionBar
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baselib.util.ImagePickHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.ui.adapter.PrintPhotoAdapter
import com.bridarex.magicbox.ui.dialog.AlbumSelectDialog
import com.bridarex.magicbox.utils.IntentHelper
import com.bridarex.magicbox.utils.LocalMediaModel
import com.yalantis.ucrop.UCrop
import model.Album
import model.MediaItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import ui.common.SpacingItemDecoration
import com.chad.library.adapter.base.BaseQuickAdapter
import ext.ViewUtils
import ext.TitleBarStyler

/**
 * 选择图片Activity
 */
class MagicBoxPrintSelectPhotoActivity : BaseMagicBoxActivity(){
    companion object {
        /**
         * Launches the screen only after every storage permission is granted, with the device
         * stored under the "deviceData" key. On denial nothing happens and no result reaches the
         * listener.
         */
        fun start(device: DeviceData?, activity: BaseMagicBoxActivity, listener: BaseMagicBoxActivity.ActivityResultListener?) {
            PermissionHelper.requestStorage(activity) { allGranted: Boolean ->
                if (!allGranted) return@requestStorage
                val bundle = Bundle()
                bundle.putSerializable("deviceData", device)
                IntentHelper.startActivityForResult(bundle, MagicBoxPrintSelectPhotoActivity::class.java, activity, listener)
            }
        }
    }

    /**
     * Read from the intent bundle in initData and only passed on to the preview screen.
     */
    private var deviceData: DeviceData? = null

    private val titleBarLazy by lazy { findViewById<TitleBar>(R.id.titleBar) }
    private val photoRecyclerLazy by lazy { findViewById<RecyclerView>(R.id.printPhotoRV) }

    private val titleBar get() = titleBarLazy
    private val photoRecyclerView get() = photoRecyclerLazy

    private var albumTitle: String? = null
    private var albumPopup: BasePopupView? = null
    /**
     * Same list instance the adapter is built on. After each load, index 0 holds null as the
     * camera cell and photos start at index 1.
     */
    private val mediaList = mutableListOf<MediaItem?>()
    private var albums: List<Album> = emptyList()
    /**
     * "all" selects the whole image library; any other value is an album id taken from the album
     * list.
     */
    private var currentAlbumId: String = ""
    /**
     * Position highlighted in the album dialog; 0 is the "all" entry that queryAlbumsFromSystem
     * always puts first.
     */
    private var selectedAlbumIndex = 0

    override fun getLayoutResId(): Int {
        return R.layout.magic_box_print_select_photo_activity;
    }

    override fun initData() {
        // The safe cast leaves deviceData null when the key is absent or holds another type.
        deviceData = getIntentBundle()?.getSerializable("deviceData") as? DeviceData
        // Albums load only after storage permission is granted; otherwise the grid stays empty.
        PermissionHelper.requestStorage(this) { allGranted: Boolean ->
            if(allGranted){
                // The inner suspend functions switch to Main themselves before touching views or
                // the list.
                lifecycleScope.launch {
                    withContext(Dispatchers.IO){
                        loadAlbumsAsync();
                    }
                }
            }

        }
        // Crops the path that the camera callback left in pending; a null path from that callback
        // was stored as "".
        pickPhotoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) openCropper(pending);
        }
    }
    var pickPhotoLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Registered as a property initializer, so it exists before the activity starts, and both
     * photo taps and camera captures deliver their crop results here.
     */
    val cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // The cropped output Uri comes from the result intent; a null Uri ends the handler
            // without opening anything.
            val resultUri = UCrop.getOutput(result.data!!)
            if(resultUri == null){
                return@registerForActivityResult;
            }
            openPreview(ImagePickHelper.getFilePathFromUri(this,resultUri));
        } else if (result.resultCode == UCrop.RESULT_ERROR) {
            ToastUtil.showCenter(this, getString(R.string.failed_to_get_data))
        }

    }
    override fun initView() {
        getContentRootView()?.let {
            ViewUtils.applyStatusBarPadding(it)
        }
        titleBar?.apply { TitleBarStyler.applyStyle(this) }
        titleBar?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onTitleClick(titleBar: TitleBar?) {
                super.onTitleClick(titleBar)
                // A title tap toggles the album dialog. Picking an album stores its index, shows
                // its name, sets currentAlbumId and reloads the grid.
                if (albumPopup != null && albumPopup!!.isShow) {
                    albumPopup!!.dismiss()
                } else {
                    albumPopup = AlbumSelectDialog.show(this@MagicBoxPrintSelectPhotoActivity, titleBar, albums, selectedAlbumIndex) { position: Int, selectedAlbum: Album ->
                        selectedAlbumIndex = position
                        albumPopup?.dismiss()
                        titleBar?.setTitle(selectedAlbum.name)
                        currentAlbumId = selectedAlbum.id
                        lifecycleScope.launch {
                            loadMediaForCurrentAlbumAsync()
                        }
                    }
                }

            }

            override fun onLeftClick(titleBar: TitleBar?) {
                super.onLeftClick(titleBar)
                navigateBack()
            }
        })

        initRecyclerView();
    }
    /**
     * Gives every position one of the four spans, so the camera cell and the photos are the same
     * size.
     */
    class SingleSpanLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return 1 // 所有item都占1个列宽
        }
    }
    /**
     * Wires taps to onAlbumItemClick and builds a four-column grid with 1dp spacing around the
     * shared list.
     */
    fun initRecyclerView() {
        photoAdapter = PrintPhotoAdapter(mediaList);
        photoAdapter?.setOnItemClickListener {
            adapter,
            itemView, position ->
            onAlbumItemClick(adapter,itemView,position);
        }
        photoRecyclerView?.let {
            val gridLayoutManager = GridLayoutManager(getActivityContext(), 4)
            gridLayoutManager.spanSizeLookup = SingleSpanLookup()
            it.layoutManager = gridLayoutManager
        }
        photoRecyclerView?.addItemDecoration(SpacingItemDecoration(SizeUtils.dp2px(1f), SizeUtils.dp2px(1f)))
        photoRecyclerView?.adapter = photoAdapter
    }

    override fun initStatusBar() {
        ImmersionBar.with(this)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(false)
            .navigationBarColor(R.color.white)
            .navigationBarDarkIcon(true)
            .autoDarkModeEnable(true, 0.2f)
            .init()
    }

    /**
     * Called on the IO dispatcher. It publishes the albums, resets the selection to "all" with the
     * recent-items title, and then loads that album's media. Any exception is swallowed, which
     * leaves the grid empty.
     */
    private suspend fun loadAlbumsAsync() {
        try {
            // 访问系统相册，并转换为模型列表
            val models = queryAlbumsFromSystem()
            withContext(Dispatchers.Main) {
                albums = models
                currentAlbumId = "all"
                albumTitle = getString(R.string.album_recent_projects)
                titleBar?.setTitle(albumTitle)
            }
            loadMediaForCurrentAlbumAsync()
        } catch (e: Exception) {
            e.message
        }
    }
    private var photoAdapter: PrintPhotoAdapter? = null;
    /**
     * Queries the current album on IO, then rebuilds the shared list on Main, so the adapter never
     * sees a half-filled list. For example, three photos give a list of four, with photos at
     * positions 1 to 3.
     */
    private suspend fun loadMediaForCurrentAlbumAsync() {
        try {
            val mediaList = withContext(Dispatchers.IO) {
                val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                if (currentAlbumId == "all") {
                    LocalMediaModel.queryAllMedia(getActivityContext(), imageUri)
                } else {
                    LocalMediaModel.queryMediaByAlbum(getActivityContext(), currentAlbumId, imageUri)
                }
            }
            // 切回主线程更新适配器
            withContext(Dispatchers.Main) {
                this@MagicBoxPrintSelectPhotoActivity.mediaList.clear();
                this@MagicBoxPrintSelectPhotoActivity.mediaList.add(null);
                this@MagicBoxPrintSelectPhotoActivity.mediaList.addAll(mediaList);
                photoAdapter?.setNewData(this@MagicBoxPrintSelectPhotoActivity.mediaList);
            }
        } catch (e: Exception) {
            // A cancelled coroutine, such as on leaving the screen, is rethrown-free but shows no
            // toast; other failures do.
            if (e !is CancellationException) ToastUtil.showCenter(this, getString(R.string.failed_to_get_data))
        }
    }
    private fun openPreview(path: String) {
        MagicBoxPrintPreviewActivity.start(deviceData, path);
    }

    /**
     * Wraps a local file path as a file Uri, so the cropper's result arrives at cropLauncher.
     */
    fun openCropper(path:String){
        val sourceUri = Uri.fromFile(File(path))
        MagicBoxPrintPhotoCutActivity.startCrop(this,sourceUri,cropLauncher);
    }

    /**
     * 查询系统相册，按相册分组统计数量，
     * 并在最前面添加一个“全部”的特殊相册，封面为最近的一张图片。
     */
    private suspend fun queryAlbumsFromSystem(): List<Album> {
        // LocalMediaModel.queryMedia fills these maps, keyed by bucket id: images per bucket, the
        // newest item per bucket, and bucket display names.
        val imagesByAlbum = mutableMapOf<String, MutableList<MediaItem>>()
        val latestPathByBucket = mutableMapOf<String, MediaItem>()
        val bucketNameById = mutableMapOf<String, String>()

        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        LocalMediaModel.queryMedia(getActivityContext(), uri, imagesByAlbum, latestPathByBucket, bucketNameById)

        // The "all" entry counts images across every bucket and uses the newest one by date as its
        // cover; the cover is null when there are no images.
        val totalCount = imagesByAlbum.values.sumOf { it.size }
        val absoluteLatestPath = imagesByAlbum.values.flatten().maxByOrNull { it.date }

        val albumList: List<Album> = withContext(Dispatchers.Default) {
            val list = mutableListOf<Album>()
            list.add(
                Album(
                    id = "all",
                    name = getString(R.string.album_recent_projects),
                    count = totalCount,
                    coverPath = absoluteLatestPath?.path
                )
            )
            // Empty buckets are skipped. The name falls back to one derived from the first item's
            // path when the bucket has none. The cover is the newest item, so dates 10, 30 and 20
            // give the item dated 30 with a count of 3.
            imagesByAlbum.forEach { (id, mediaList) ->
                if (mediaList.isEmpty()) return@forEach
                var rawName: String? = bucketNameById[id]
                if (rawName == null) {
                    rawName = LocalMediaModel.albumNameFromPath(mediaList.first().path)
                }
                val name = LocalMediaModel.normalizeAlbumName(rawName)
                val latest = mediaList.maxByOrNull { it.date } ?: mediaList.first()
                val album = Album(
                    id = id,
                    name = name,
                    count = mediaList.size,
                    coverPath = latest.path
                )
                list.add(album)
            }
            list
        }
        return albumList
    }
    /**
     * Holds the camera capture path between the permission callback and the pickPhotoLauncher
     * result.
     */
    private var pending: String = "";
    /**
     * Position 0 is the null camera cell. Other positions index mediaList directly, because the
     * adapter shows that same list, and items without a path are ignored.
     */
    private fun onAlbumItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int){
        if(position == 0){
            ImagePickHelper.requestCameraPermission(this, pickPhotoLauncher ) { path ->
                pending = path ?: ""
            }
        }else{
            val path = mediaList[position]?.path;
            if (path != null) {
                val sourceUri = Uri.fromFile(File(path))
                MagicBoxPrintPhotoCutActivity.startCrop(this,sourceUri,cropLauncher);
            }

        }
    }
}
