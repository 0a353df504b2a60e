/*
 * Shows a cover frame taken from a finished video and offers two ways to share it, laid out in a
 * grid. initView binds the views and the back and cancel buttons. initData reads videoPath, takes
 * a frame from it after a short delay, and builds the option grid. A click on an option hands a
 * File for that path to ShareUtils2.
 */
package com.bridarex.time_diary.activity

import android.media.MediaMetadataRetriever
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ShareUtils2
import com.bridarex.time_diary.R
import ui.common.SpacingItemDecoration
import adapter.ShareOptionAdapter
import java.io.File

class TemplateShareActivity : BaseActivity2() {
    private var recyclerView: RecyclerView? = null
    private var coverImage: ImageView? = null
    private var titleView: TextView? = null
    private var videoPath: String? = null
    /**
     * Holds the option labels; a click compares its label with these same string resources to
     * choose where to share.
     */
    private val shareOptions = ArrayList<String>()

    override fun getLayoutId(): Int {
        return R.layout.activity_clip_the_same_result_share
    }

    override fun initData() {
        super.initData()
        val bundle = intent.extras
        if (bundle == null) {
            return
        }
        videoPath = bundle.getString("videoPath")
        titleView?.text = StringBuilder().append("").toString()
        // The frame is read 500 ms after posting, on the UI thread. The !! relies on the runnable
        // being posted only through a non-null coverImage. A bad path makes setDataSource throw
        // IllegalArgumentException, which is caught so the cover stays empty.
        coverImage?.postDelayed({
            try {
                MediaMetadataRetriever().use { retriever ->
                    retriever.setDataSource(videoPath)
                    val bitmap = retriever.frameAtTime
                    coverImage!!.setImageBitmap(bitmap)
                }
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }, 500)
        shareOptions.add(getString(R.string.share_wechat))
        shareOptions.add(getString(R.string.share_system))
        recyclerView?.apply {
            // The column count is the number of options capped at 4; with the two options here
            // that gives 2 columns.
            layoutManager = GridLayoutManager(this@TemplateShareActivity, Math.min(4.0, shareOptions.size.toDouble()).toInt())
            val adapter = ShareOptionAdapter(shareOptions)
            adapter.setOnItemClickListener { adapter, view, position ->
                val option = adapter.data[position] as String
                // Nothing is shared when no videoPath came in. The WeChat label passes 1 to
                // shareVideo and the system label passes 0.
                if (videoPath != null) {
                    if (option == getString(R.string.share_wechat)) {
                        ShareUtils2.shareVideo(this@TemplateShareActivity, File(videoPath!!), 1)
                    } else if (option == getString(R.string.share_system)) {
                        ShareUtils2.shareVideo(this@TemplateShareActivity, File(videoPath!!), 0)
                    }
                }
            }
            this.addItemDecoration(SpacingItemDecoration(SizeUtils.dp2px(70f), 0))
            this.adapter = adapter
        }
    }

    override fun initView() {
        super.initView()
        recyclerView = findViewById(R.id.recyclerView)
        coverImage = findViewById(R.id.video_cover)
        titleView = findViewById(R.id.titlebar_back)
        setClickListeners(R.id.titlebar_back, R.id.tv_share_cancel)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            // Back and cancel both just close the screen.
            R.id.titlebar_back, R.id.tv_share_cancel -> finish()
        }
    }
}
