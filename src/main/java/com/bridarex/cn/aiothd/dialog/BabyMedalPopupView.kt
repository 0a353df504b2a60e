/*
 * A popup that pages through medal pictures, each page loading its picture from OSS into an image
 * view through Glide. setCurrentItem can run before the popup builds its views, so the position is
 * kept in pendingItem and applied in onCreate once the pager exists. Save reads the pager's
 * current page, so it acts on the medal shown.
 */
package com.bridarex.cn.aiothd.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.BabyMedalData
import com.lxj.xpopup.core.CenterPopupView

/**
 * The baby profile's medals one page each, opened on the tapped medal; "save" hands the shown
 * medal's picture key and a file name to [onSave], which stores it in the album.
 */
class BabyMedalPopupView(
    context: Context,
    private val medals: List<BabyMedalData>,
    private val onSave: (String, String) -> Unit
) : CenterPopupView(context) {
    private var pager: ViewPager2? = null
    /**
     * The page to open on. It holds the position until onCreate and keeps it after that too.
     */
    private var pendingItem = 0

    override fun getImplLayoutId(): Int = R.layout.popup_baby_medal

    override fun onCreate() {
        super.onCreate()
        pager = findViewById(R.id.medalPager)
        pager?.adapter = MedalPageAdapter()
        pager?.setCurrentItem(pendingItem, false)
        findViewById<TextView>(R.id.medalSaveTv).setOnClickListener {
            // getOrNull makes a tap do nothing on an empty list; a null pager reads as page 0.
            val medal = medals.getOrNull(pager?.currentItem ?: 0) ?: return@setOnClickListener
            val key = medal.coverImg ?: ""
            // The file name is the key after its last "/": "a/b/3.5.png" gives "3.5.png". An empty
            // key gives an empty name, so the name falls back to "medal_<month>.png", for example
            // "medal_3.5.png".
            onSave(key, key.substringAfterLast("/").ifEmpty { "medal_${medal.month}.png" })
        }
        findViewById<View>(R.id.medalCloseIv).setOnClickListener { dismiss() }
    }

    fun setCurrentItem(position: Int) {
        pendingItem = position
        pager?.setCurrentItem(position, false)
    }

    private inner class MedalPageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_baby_medal, parent, false)
            // ViewPager2 requires each page to fill the pager, so the inflated layout params are
            // replaced with match_parent in both directions.
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val imageView = holder.itemView.findViewById<AppCompatImageView>(R.id.medalImageView)
            OssUtils.downloadHeadCover(medals[position].coverImg) {
                // When no request manager is returned the lambda yields Unit and the page keeps no
                // picture.
                GlideProvider.getRequestManager(context)?.load(it)?.into(imageView) ?: Unit
            }
        }

        override fun getItemCount(): Int = medals.size
    }
}
