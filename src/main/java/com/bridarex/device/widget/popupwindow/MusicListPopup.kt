/*
 * Builds, configures and shows each popup in one call, and returns the shown BasePopupView so
 * callers can keep it. The two update methods take a popup from the matching show call and pass
 * the counts to its setProgress, so that show call must come first. The object keeps no state of
 * its own; callers hold the returned popups. The four show overloads differ only by their
 * parameter lists, which decide which popup opens.
 */
package com.bridarex.device.widget.popupwindow

import android.content.Context
import android.view.View
import callback.ResultCallback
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
 * picker, the lullaby list and the parenting article catalogue; and the camera pages' clip download
 * progress, message type filter, offline help and lullaby volume.
 */
object MusicListPopup {

    @JvmStatic
    fun showDownloadProgress(
        context: Context,
        listener: DaysMomentDownloadProgressPopupView.OnDownloadListener?,
        callback: SimpleCallback?
    ): BasePopupView {
        // Tapping outside cannot close the album download popup, but the back key can.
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
        // Counts are passed on unchanged; nothing here checks that success plus failCount stays
        // within total.
        popup.setProgress(success, total, failCount, failList, localPhotoList)
    }

    @JvmStatic
    fun show(
        context: Context,
        musicList: List<MusicSelectBean?>?,
        musicId: Int,
        listener: OnItemClickListener?
    ): BasePopupView {
        // No dimmed background is drawn behind the music picker.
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

    @JvmStatic
    fun show(context: Context, onCancel: Runnable?, callback: SimpleCallback?): BasePopupView {
        // Tapping outside cannot close the clip download popup, so the cancel button (which also
        // runs onCancel) or the back key closes it.
        return XPopup.Builder(context)
            .dismissOnTouchOutside(false)
            .setPopupCallback(callback)
            .asCustom(DeviceVideoDownloadProgressPopupView(context, onCancel))
            .show()
    }

    @JvmStatic
    fun updateProgress(popup: DeviceVideoDownloadProgressPopupView, current: Int, total: Int) {
        // The view dismisses itself once current reaches a positive total. For example, 12 of 12
        // closes it, while a total of 0 leaves it open with a bar maximum of 1.
        popup.setProgress(current, total)
    }

    @JvmStatic
    fun show(context: Context, atView: View, types: Array<String>, selectedIndex: Int, listener: (Int) -> Unit): BasePopupView {
        // The type filter is placed relative to atView, so that view must already be laid out.
        return XPopup.Builder(context)
            .atView(atView)
            .asCustom(BabyMessagePopupView(context, types, selectedIndex, listener))
            .show()
    }

    @JvmStatic
    fun show(context: Context): BasePopupView {
        return XPopup.Builder(context)
            .asCustom(BabyOfflineHelpPopupView(context))
            .show()
    }

    @JvmStatic
    fun showVolume(context: Context, offsetY: Int, atView: View, volume: Int, callback: ResultCallback?, popupCallback: SimpleCallback?): BasePopupView {
        // offsetY moves the anchored volume popup vertically by that many pixels from where atView
        // would place it.
        return XPopup.Builder(context)
            .atView(atView)
            .offsetY(offsetY)
            .setPopupCallback(popupCallback)
            .asCustom(BabyMusicVolumePopupView(context, volume, callback))
            .show()
    }
}
