/*
 * Binds announcement rows in a list, using a text-only layout for type 1 and a layout with an
 * image for type 2. The init block registers each type with its layout, and convert routes each
 * row by its view type to bindTextItem or bindPicItem. Both binders fill in the title, time and
 * body text the same way. The picture binder also resets the image view and then loads the
 * announcement image with Glide, either straight from an http URL or through an OSS presigned URL.
 */
package app.adapter2

import android.text.TextUtils
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.AnnouncementListBean
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class AnnouncementAdapter(data: List<AnnouncementListBean.DataBean>) :
    BaseMultiItemQuickAdapter<AnnouncementListBean.DataBean, BaseViewHolder>(data) {

    /**
     * These type ids must match the item type each bean reports, because a bean with any other
     * type has no layout registered here.
     */
    init {
            addItemType(
                1,
                R.layout.item_system_news_text
            )
            addItemType(
                2,
                R.layout.item_system_news_pic
            )
    }

    override fun convert(helper: BaseViewHolder, item: AnnouncementListBean.DataBean) {
        // A view type other than 1 or 2 leaves the row unbound.
        when (helper.itemViewType) {
            1 -> bindTextItem(helper, item)
            2 -> bindPicItem(helper, item)
        }
    }

    fun bindPicItem(
        holder: BaseViewHolder,
        bean: AnnouncementListBean.DataBean
    ) {
        val tvNewsTime: TextView = holder.getView(R.id.tv_news_time)
        val tvNewsDetail: TextView = holder.getView(R.id.tv_news_detail)
        val tvNotify = holder.getView<TextView>(R.id.notifyTv)
        val ivNotify = holder.getView<AppCompatImageView>(R.id.notifyIv)
        // An empty field clears its view, so a recycled row keeps no earlier text.
        if (!bean.title.isNullOrEmpty()) {
            tvNotify.text = bean.title
        } else {
            tvNotify.text = ""
        }
        if (!bean.createTime.isNullOrEmpty()) {
            tvNewsTime.text = bean.createTime
        } else {
            tvNewsTime.text = ""
        }
        if (!bean.announcementInfo.isNullOrEmpty()) {
            tvNewsDetail.text = bean.announcementInfo
        } else {
            tvNewsDetail.text = ""
        }
        // With no image path nothing loads, and ivNotify shows the placeholder.
        GlideProvider.getRequestManager(mContext)?.clear(ivNotify)
        ivNotify.setImageResource(R.drawable.placeholder_image)
        if (!TextUtils.isEmpty(bean.imgPath)) {
            // Any path starting with "http" (https too) is used as is. Other paths go through
            // OssUtils.getPresignedUrl.
            val url = if (bean.imgPath.startsWith("http")) {
                bean.imgPath
            } else {
                OssUtils.getPresignedUrl(bean.imgPath)
            }
            // If presigning returns an empty string, the placeholder stays in place.
            if (!TextUtils.isEmpty(url)) {
                GlideProvider.getRequestManager(mContext)?.load(url)?.into(ivNotify)
            }
        }
    }

    /**
     * This layout has its own title view, tv_title, while the picture layout puts the title in
     * notifyTv.
     */
    fun bindTextItem(
        holder: BaseViewHolder,
        bean: AnnouncementListBean.DataBean
    ) {
        val tvTitle: TextView = holder.getView(R.id.tv_title)
        val tvNewsDetail: TextView = holder.getView(R.id.tv_news_detail)
        val tvNewsTime: TextView = holder.getView(R.id.tv_news_time)
        if (!bean.title.isNullOrEmpty()) {
            tvTitle.text = bean.title
        } else {
            tvTitle.text = ""
        }
        if (!bean.createTime.isNullOrEmpty()) {
            tvNewsTime.text = bean.createTime
        } else {
            tvNewsTime.text = ""
        }
        if (!bean.announcementInfo.isNullOrEmpty()) {
            tvNewsDetail.text = bean.announcementInfo
        } else {
            tvNewsDetail.text = ""
        }
    }
}
