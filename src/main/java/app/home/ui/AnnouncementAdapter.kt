/*
 * Fills announcement rows of two kinds, one with text only and one that adds a picture; the init
 * block pairs the numbers 1 and 2 with those layouts through G0. S sends each row to bindTextItem
 * or bindPicItem by the value helper.n() returns. Both fill the title, time and detail views from
 * the bean, and the picture row also loads an image through Glide.
 */
package app.home.ui

import android.text.TextUtils
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.AnnouncementListBean
import g5.a_2
import g5.c_2

class AnnouncementAdapter(data: List<AnnouncementListBean.DataBean>) :
    a_2<AnnouncementListBean.DataBean, c_2>(data) {

    init {
         G0(1, R.layout.item_system_news_text)
         G0(2, R.layout.item_system_news_pic)
    }

    /**
     * A row whose helper.n() value is neither 1 nor 2 gets no binding, so its views keep whatever
     * they showed before.
     */
    override fun S(helper: c_2, item: AnnouncementListBean.DataBean) {
        when (helper.n()) {
            1 -> bindTextItem(helper, item)
            2 -> bindPicItem(helper, item)
        }
    }

    fun bindPicItem(helper: c_2, bean: AnnouncementListBean.DataBean) {
        // Each cast throws if the view found for that id is missing or of another type, so the
        // picture layout must hold these four views with these types.
        val newTimTv: TextView = helper.T(R.id.tv_news_time) as TextView
        val newsDetailTv: TextView = helper.T(R.id.tv_news_detail) as TextView
        val notifyTv: TextView = helper.T(R.id.notifyTv) as TextView
        val notifyIv: AppCompatImageView = helper.T(R.id.notifyIv) as AppCompatImageView

        // Each empty field clears its view, so a recycled row keeps no earlier text.
        if (!bean.getTitle().isNullOrEmpty()) {
            notifyTv.text = bean.getTitle()
        } else {
            notifyTv.text = ""
        }
        if (!bean.getCreateTime().isNullOrEmpty()) {
            newTimTv.text = bean.getCreateTime()
        } else {
            newTimTv.text = ""
        }
        if (!bean.getAnnouncementInfo().isNullOrEmpty()) {
            newsDetailTv.text = bean.getAnnouncementInfo()
        } else {
            newsDetailTv.text = ""
        }
        // Cancelling any pending request on notifyIv and showing the placeholder first stops a
        // recycled row from showing an earlier item's picture, even one whose load finishes late.
        GlideProvider.getRequestManager(y_3)?.clear(notifyIv)
        notifyIv.setImageResource(R.drawable.placeholder_image)
        // imgPath stays empty when the bean has no path, so nothing is loaded and the placeholder
        // remains.
        var imgPath: String? = ""
        if (!TextUtils.isEmpty(bean.getImgPath())) {
            // A path starting with "http" is loaded as given; any other path is first turned into
            // a URL by OssUtils.getPresignedUrl.
            imgPath = if (bean.getImgPath().startsWith("http")) bean.getImgPath() else OssUtils.getPresignedUrl(bean.getImgPath())
            // An empty presigned result skips the load, so the image view keeps the placeholder.
            if (!TextUtils.isEmpty(imgPath)) {
                GlideProvider.getRequestManager(y_3)?.load(imgPath)?.into(notifyIv)
            }
        }
   }

    /**
     * Text rows have no image view, so only the three text fields are bound, with the title going
     * to tv_title.
     */
    fun bindTextItem(helper: c_2, bean: AnnouncementListBean.DataBean) {
        val newTitleTv: TextView = helper.T(R.id.tv_title) as TextView
        val newsDetailTv: TextView = helper.T(R.id.tv_news_detail) as TextView
        val newTimTv: TextView = helper.T(R.id.tv_news_time) as TextView

        // As in the picture item, empty fields clear their views.
        if (!bean.getTitle().isNullOrEmpty()) {
            newTitleTv.text = bean.getTitle()
        } else {
            newTitleTv.text = ""
        }
        if (!bean.getCreateTime().isNullOrEmpty()) {
            newTimTv.text = bean.getCreateTime()
        } else {
            newTimTv.text = ""
        }
        if (!bean.getAnnouncementInfo().isNullOrEmpty()) {
            newsDetailTv.text = bean.getAnnouncementInfo()
        } else {
            newsDetailTv.text = ""
        }
    }
}
