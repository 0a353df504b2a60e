package com.bridarex.device.widget.popupwindow

import android.content.Context
import com.bridarex.baselib.bean.CatalogueBean
import com.bridarex.baselib.bean.DaysMomentDownloadBean
import com.bridarex.baselib.bean.LocalPhotoBean
import com.bridarex.device.bean.MusicSelectBean
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.interfaces.SimpleCallback
import listener.OnItemClickListener

/**
 * Builds and shows the device pages' popups: the album download progress, the background-music
 * picker, the lullaby list and the parenting article catalogue.
 */
object MusicListPopup {

    @JvmStatic
    fun showDownloadProgress(
        context: Context,
        listener: DaysMomentDownloadProgressPopupView.OnDownloadListener?,
        callback: SimpleCallback?
    ): BasePopupView {
        return XPopup.Builder(context)
            .dismissOnTouchOutside(false)
            .dismissOnBackPressed(true)
            .setPopupCallback(callback)
            .asCustom(DaysMomentDownloadProgressPopupView(context, listener))
            .show()
    }

    @JvmStatic
    fun updateDownloadProgress(
        popup: DaysMomentDownloadProgressPopupView,
        success: Int,
        total: Int,
        failCount: Int,
        failList: List<DaysMomentDownloadBean>?,
        localPhotoList: List<LocalPhotoBean>?
    ) {
        popup.setProgress(success, total, failCount, failList, localPhotoList)
    }

    @JvmStatic
    fun show(
        context: Context,
        musicList: List<MusicSelectBean?>?,
        musicId: Int,
        listener: OnItemClickListener?
    ): BasePopupView {
        return XPopup.Builder(context)
            .hasShadowBg(false)
            .asCustom(MusicSelectPopupView(context, musicList, musicId, listener))
            .show()
    }

    @JvmStatic
    fun showMusicList(
        context: Context,
        musicList: List<String?>?,
        currentIndex: Int,
        isPlaying: Boolean,
        listener: OnItemClickListener?,
        callback: SimpleCallback?
    ): BasePopupView {
        return XPopup.Builder(context)
            .setPopupCallback(callback)
            .asCustom(BabyMusicPlayerListPopupView(context, musicList, currentIndex, isPlaying, listener))
            .show()
    }

    @JvmStatic
    fun showCataloguePopup(
        context: Context,
        catalogues: List<CatalogueBean.CatalogueBeanTitleBean>?,
        url: String,
        onResult: (String) -> Unit
    ): BasePopupView {
        return XPopup.Builder(context)
            .asCustom(ParentingBabyCataloguePopupView(context, catalogues, url, onResult))
            .show()
    }
}
