/*
 * Loads the capsule pictures and hands the same list to the adapter, so list indexes are adapter
 * positions. It then starts one thumbnail fetch per picture. Each finished fetch sets that
 * picture's cachePath and redraws its cell on the UI thread. A tap opens the preview only once the
 * picture's cachePath is set.
 */
package com.bridarex.time_diary.activity

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.time_diary.R
import com.bridarex.time_diary.data.ObmeTixBean
import com.bridarex.time_diary.http.HttpUtils
import diary.LocalMediaManager
import ui.obmetix.ObmeTixImageAdapter

/**
 * 时光文件: the warm pictures of the time capsules, each fetched to the local cache; a tap marks the
 * picture and opens it in the preview.
 */
class ObmeTixImageActivity : BaseActivity2() {
    /**
     * This list is shared with the adapter.
     */
    private val pictures = ArrayList<ObmeTixBean.DataBean>()
    private var adapter: ObmeTixImageAdapter? = null

    override fun getLayoutId(): Int = R.layout.time_capsule_image_activity

    override fun initView() {
        super.initView()
        findViewById<TitleLayout>(R.id.titleLayout)?.setOnLeftViewClickListener { finish() }
        adapter = ObmeTixImageAdapter(pictures).also { imageAdapter ->
            imageAdapter.setOnItemClickListener { _, _, position ->
                imageAdapter.setSelectedPosition(position)
                // Before its thumbnail arrives, cachePath is null, so a tap only marks the cell.
                val path = pictures[position].cachePath ?: return@setOnItemClickListener
                ActivityNavigator.startActivity(this, ObmeTixPreviewActivity::class.java, Bundle().apply { putString("imageUri", path) })
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            layoutManager = GridLayoutManager(this@ObmeTixImageActivity, 3)
            adapter = this@ObmeTixImageActivity.adapter
        }
    }

    override fun initData() {
        super.initData()
        HttpUtils.getObmeTixList(this, false) { list ->
            pictures.clear()
            pictures.addAll(list)
            adapter?.setNewData(pictures)
            // These indexes match positions in pictures because pictures was just filled from
            // list, in the same order.
            for ((index, picture) in list.withIndex()) {
                // A picture with no pic address is fetched as "".
                LocalMediaManager.loadThumbnail(this, picture.pic.orEmpty()) { path ->
                    runOnUiThread {
                        picture.cachePath = path
                        // runOnUiThread keeps the change and the redraw on the UI thread, whatever
                        // thread the callback comes on.
                        adapter?.notifyItemChanged(index)
                    }
                }
            }
        }
    }
}
