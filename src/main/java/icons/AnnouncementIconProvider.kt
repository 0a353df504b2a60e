package icons

import com.bridarex.cn.aiothd.R

/**
 * The home page's message icon: with a mark while an announcement is unread.
 */
object AnnouncementIconProvider {

    @JvmStatic
    fun getIconRes(hasNew: Boolean): Int = if (hasNew) R.drawable.home_ic_message_new else R.drawable.home_ic_message
}
