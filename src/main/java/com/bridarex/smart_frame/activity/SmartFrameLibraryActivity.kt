/*
 * Lets the user browse device images in a four-column grid, preview them full screen in a pager,
 * pick several and pass the chosen file paths to SmartFrameNewImageActivity. Images load through
 * AlbumUtils once storage permission is granted. The camera tile can add a new photo, which is
 * copied to the pictures folder, media-scanned and then reloaded. galleryItems backs the grid with
 * the camera tile at index 0, so pager page p matches grid index p + 1. selectedItems keeps each
 * choice as (grid index, file path) in pick order, and refreshSelection pushes it to both adapters
 * and the counter label.
 */
package com.bridarex.smart_frame.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.TimeUtils
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ImagePickHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.smart_frame.R
import adapter.GalleryAdapter
import adapter.PreviewPagerAdapter
import adapter.SelectAdapter
import com.bridarex.smart_frame.dialog.AlbumPickerPopup
import com.bridarex.smart_frame.utils.Album
import com.bridarex.smart_frame.utils.AlbumUtils
import com.bridarex.smart_frame.utils.BarHeightUtils
import app.config.StoragePaths
import app.permission.PermissionHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import adapter.GalleryItem
import resource.ResourceUtils
import java.io.File

class SmartFrameLibraryActivity : BaseActivity2() {
    /**
     * Grid screen; it and bigLayout are shown one at a time, switched by a grid tap and by the
     * exit button.
     */
    private lateinit var smallLayout: LinearLayout
    private var bigLayout: LinearLayout? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var selectRecyclerView: RecyclerView
    private lateinit var selectNextView: AppCompatTextView

    private lateinit var libraryAdapter: GalleryAdapter

    private var imageSelectView: AppCompatTextView? = null
    private var checkView: AppCompatTextView? = null
    private var viewPager: ViewPager? = null
    private var pagerAdapter: PreviewPagerAdapter? = null

    private lateinit var selectAdapter: SelectAdapter // 水平滚动的列表，展示已经选择的图片

    private var albumNameView: AppCompatTextView? = null

    // 合并相机 + 相册为一个数据源，相机固定在第一个位置
    private val galleryItems = mutableListOf<GalleryItem>(GalleryItem.Camera)
    /**
     * First entry is a synthetic all-images album when any image exists, followed by device albums
     * that have at least one image; the album popup indexes into this list.
     */
    private val albums: MutableList<Album> = mutableListOf()

    // 首个值为所在prviewpager和大图中索引对应。
    private val selectedItems = mutableListOf<Pair<Int, String>>() // (索引, 图片路径)

    /**
     * Grid index of the image shown in the preview, -1 until a preview has been opened; the pager
     * page is this value minus one.
     */
    private var currentPosition: Int = -1

    override fun getLayoutId() = R.layout.smart_frame_activity_library

    override fun initData() {
        super.initData()
        // Images load only when storage is granted; otherwise the grid keeps just the camera tile.
        PermissionHelper.requestStorage(this) { granted ->
            if (granted) loadLocalImages()
        }
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .statusBarColor(R.color.basis_black)
            .statusBarDarkFont(false)
            .navigationBarColor(R.color.basis_black)
            .navigationBarDarkIcon(false)
            .autoDarkModeEnable(true, 0.2f)
            .init()
    }

    override fun initViews() {
        super.initViews()
        initSmallViews()
        initSelectList()
        initMainViews()
    }

    fun isSwipeBackEnabled(): Boolean = false

    override fun finish() {
        // Detaches the page listener before finishing so the pager stops calling back into this
        // activity.
        viewPager?.removeOnPageChangeListener(pageChangeListener)
        super.finish()
    }

    private fun initMainViews() {
        findViewById<AppCompatImageView>(R.id.exitView).setOnClickListener {
            smallLayout.visibility = View.VISIBLE
            bigLayout?.visibility = View.GONE
        }
        bigLayout = findViewById(R.id.bigLayout)
        imageSelectView = findViewById(R.id.imageSelectView)
        checkView = findViewById(R.id.checkView)

        viewPager = findViewById(R.id.viewpager)
        checkView?.setOnClickListener {
            toggleCurrentItemSelection()
        }


        // The pager starts empty and is filled in showPageAt each time a grid image is opened.
        pagerAdapter = PreviewPagerAdapter(this, mutableListOf())
        viewPager?.adapter = pagerAdapter

        viewPager?.addOnPageChangeListener(pageChangeListener)

    }

    private fun initSelectList() {
        selectRecyclerView = findViewById(R.id.selectRecyclerView)
        selectNextView = findViewById<AppCompatTextView>(R.id.selectNextView)
        var text = ResourceUtils.getString(R.string.baby_next)
        text = "$text(0)"
        selectNextView.setText("" + text)
        selectNextView.setOnClickListener {
            openNewImageActivity()
        }
        // Runs when an image is removed from the selected strip: drops the pair, clears the flag
        // on the matching gallery image, refreshes both lists and resets the preview badge if the
        // removed image is the one on screen.
        selectAdapter = SelectAdapter(selectedItems) { item ->
            selectedItems.remove(item)
            // 更新选中状态
            if (item.first >= 0 && item.first < galleryItems.size) {
                (galleryItems[item.first] as GalleryItem.Image).selected = false
            }
            refreshSelection()
            // Besides refreshSelection, the grid also gets the whole item list again after the
            // image's selected flag was changed above.
            libraryAdapter.updateData(galleryItems)
            if (item.first == currentPosition)
                updateCheckView(false)
        }
        selectRecyclerView.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        selectRecyclerView.adapter = selectAdapter
    }

    private fun initSmallViews() {
        smallLayout = findViewById(R.id.smallLayout)
        findViewById<AppCompatImageView>(R.id.backView).setOnClickListener {
            finish()
        }
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        albumNameView = findViewById(R.id.albumNameView)


        // The adapter is given the activity's own galleryItems and selectedItems lists; taps on
        // the camera tile, on an image and on its checkbox are routed back to the methods below.
        libraryAdapter = GalleryAdapter(
            items = galleryItems,
            selected = selectedItems,
            onCameraClick = {
                requestCamera()
            },
            onItemClick = { position: Int ->
                showPageAt(position)
                smallLayout.visibility = View.GONE
                bigLayout?.visibility = View.VISIBLE
            },
            onSelectChanged = { position: Int, item: GalleryItem.Image, newState: Boolean ->
                onItemSelectChanged(position, item, newState)
            }
        )

        recyclerView.adapter = libraryAdapter

        // 链接相册弹框
        albumNameView?.setOnClickListener {
            albumNameView?.let { view -> showAlbumPopup(view) }
        }
    }

    /**
     * Grid checkbox path: the URI is resolved to a file path before storing, and deselecting
     * removes every pair recorded for that grid index.
     */
    private fun onItemSelectChanged(position: Int, item: GalleryItem.Image, newState: Boolean) {
        val path = ImagePickHelper.getFilePathFromUri(this, item.uri)
        if (newState) {
            selectedItems.add(position to path)
        } else {
            selectedItems.removeIf { it.first == position }
        }
        refreshSelection()
    }

    /**
     * Preview check button; currentPosition must point at an image, because the cast throws on the
     * camera tile at index 0.
     */
    private fun toggleCurrentItemSelection() {
        val item = galleryItems[currentPosition] as GalleryItem.Image
        item.selected = !item.selected
        val path = ImagePickHelper.getFilePathFromUri(this, item.uri)
        if (item.selected) {
            // The flag was flipped first, so hitting the limit reverts it and returns without
            // touching the list or badge; with 20 already chosen, tapping an unselected image
            // leaves it unselected.
            if (selectedItems.size == 20) {
                item.selected = false
                return
            } else {
                selectedItems.add(currentPosition to path)
                updateCheckView(item.selected)
            }

        } else {
            selectedItems.removeIf { it.first == currentPosition }
            updateCheckView(item.selected)
        }

        refreshSelection()
    }

    /**
     * Registered as a field so it exists before the activity starts; an OK result from the next
     * screen closes this picker as well.
     */
    private val previewLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                finish()
            }
        }
    private fun openNewImageActivity() {
        // Paths are sent in the order they were picked, under the "imagePath" extra.
        val array = mutableListOf<String>()
        selectedItems.map {
            array.add(it.second)
        }

        val bundle = Bundle().apply {
            putStringArray("imagePath", array.toTypedArray())
        }
        val intent = Intent(this, SmartFrameNewImageActivity::class.java)
        intent.putExtras(bundle)
        previewLauncher.launch(intent)
    }

    private fun showAlbumPopup(v: View) {
        // Nothing to show until loadLocalImages has filled albums.
        if (albums.isEmpty()) {
            return
        }
        albumNameView?.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            ResourceUtils.getDrawable(R.drawable.arrow_up),
            null
        )
        // The arrow points up while the popup is open and down again on dismiss; picking an album
        // replaces the grid with its images, and setGalleryItems also clears the current
        // selection.
        AlbumPickerPopup.showAlbumPopup(
            this, v, albums,
            onSelect = { item ->
                // 选择相册之后的逻辑
                val items = albums[item].images.map { GalleryItem.Image(it) }
                setGalleryItems(items)
                albumNameView?.setText(albums[item].albumName)
            }, onDismiss = {
                albumNameView?.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ResourceUtils.getDrawable(R.drawable.arrow_down),
                    null
                )

            })
    }


    private fun requestCamera() {
        PermissionHelper.requestCamera(this) { granted ->
            if (granted) {
                // The same temp file is reused, so each capture overwrites the previous one;
                // photoPath is stored for the result callback.
                val tempDirPath = "${StoragePaths.getAppDirectory(this)}/FACE"
                FileUtils.createOrExistsDir(tempDirPath)
                // 新建一个临时存放图片的文件
                val avatarFile = File(tempDirPath, "smart_frame_temp.png")
                val photoPath =  avatarFile.absolutePath
                this.photoPath = photoPath

                val authority = packageName + ".fileprovider"

                // getUriForFile throws when the file is not under a path configured for this
                // authority, which shows the failure toast instead of opening the camera.
                try {
                    cameraLauncher.launch(
                        FileProvider.getUriForFile(
                            this,
                            authority,
                            avatarFile
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showCenter(this, ResourceUtils.getString(R.string.smart_frame_new_dir_failed))
                    return@requestCamera
                }
            }
        }
    }

    // 拍照
    private var photoPath: String? = null
    /**
     * On success the temp photo is copied to a SampleFrame folder under the public pictures
     * directory, named by the current time in yyyy-MM-dd-HH-mm-ss format.
     */
    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success: Boolean ->
            if (success) {
                photoPath?.takeIf { it.isNotEmpty() }?.let { path ->
                    val smartframeDir = PathUtils.getExternalPicturesPath() + "/SampleFrame"
                    FileUtils.createOrExistsDir(smartframeDir)
                    val fileName = TimeUtils.getNowString(TimeUtils.getSafeDateFormat("yyyy-MM-dd-HH-mm-ss"))
                    FileUtils.copy(path,"$smartframeDir/$fileName.png")
                    // Once the scan reports back, storage permission is checked again and the
                    // whole library is reloaded, which also resets any selection made before.
                    ScreenUtils.scanMediaFileWithListener(this, "$smartframeDir/$fileName.png") { path, uri ->
                        PermissionHelper.requestStorage(this) { granted ->
                            if (granted) {
                                loadLocalImages()
                            }
                        }
                    }

                }
            }
        }

    /**
     * Albums are cleared right away; the load runs in lifecycleScope, so it is cancelled if the
     * activity is destroyed.
     */
    private fun loadLocalImages() {
        albums.clear()
        lifecycleScope.launch {
            val allImages = AlbumUtils.loadAllImages(mContext)
            val items = allImages.map { GalleryItem.Image(it) }
            if (allImages.isNotEmpty()) {
                // Synthetic album with id "0", using the first image as cover and the total image
                // count.
                albums.add(
                    Album("0", ResourceUtils.getString(R.string.smart_frame_all_images), allImages[0], allImages.size, allImages)
                )
            }
            // 加载相册数据
            var data = AlbumUtils.loadAlbums(mContext)
            // Empty albums are dropped so the popup only lists albums with images.
            data = data.filter {
                it.imageCount > 0
            }
            albums.addAll(data)
            // 更新UI
            withContext(Dispatchers.Main) {
                // Replaces the grid with all images; the album name label is not changed here.
                setGalleryItems(items)
            }
        }
    }

    private fun showPageAt(position: Int) {
        // position is a grid index; the pager holds only images, so grid position 5 shows pager
        // page 4.
        currentPosition = position
        // 初始化预览页图片列表（仅图片，不含相机）
        runCatching {
            val images = galleryItems.filter { it !is GalleryItem.Camera }
            pagerAdapter?.updateItems(images)
            viewPager?.setCurrentItem(currentPosition - 1) // 计算当前在大图中的位置

            // The check state comes from selectedItems, looked up by grid index.
            val isSelect = selectedItems.any { it.first == position }
            updateCheckView(isSelect)
        }
    }

    private fun setGalleryItems(items: List<GalleryItem>) {
        // Selection is cleared because its stored indexes refer to the previous list; the camera
        // tile is put back at index 0 before the new images.
        selectedItems.clear()
        galleryItems.clear()
        galleryItems.add(GalleryItem.Camera)
        galleryItems.addAll(items)
        libraryAdapter.updateData(galleryItems)
        selectAdapter.updateData(selectedItems)
        refreshSelection()

    }

    /**
     * Keeps both adapters and the counter in step with selectedItems; with three picks the label
     * reads the next text followed by "(3)".
     */
    private fun refreshSelection() {
        selectAdapter.updateData(selectedItems)
        libraryAdapter.updateSelection(selectedItems)
        var text = ResourceUtils.getString(R.string.baby_next)
        text = "$text(${selectedItems.size})"
        selectNextView.setText("" + text)

    }

    private fun updateCheckView(isCheck: Boolean) {
        // The badge number is the 1-based pick order, so the image picked second shows "2"; an
        // unselected image gives index -1 and so "0".
        val index = selectedItems.indexOfFirst { it.first == currentPosition }
        BarHeightUtils.setCheckState(checkView, isCheck, (index + 1).toString(), ResourceUtils.getDrawable(
            R.drawable.check_shape))
        imageSelectView?.text = ResourceUtils.getString(if (isCheck) R.string.smart_frame_image_selected else R.string.common_select)
    }

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        override fun onPageSelected(position: Int) {
            // Pager page p maps back to grid index p + 1 because the camera tile has no page.
            currentPosition = position + 1
            val isCheck = selectedItems.any { it.first == currentPosition }
            updateCheckView(isCheck)
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

    }
}
