/*
 * Shows a fixed, non-cancelable progress dialog for a batch download and lets the caller update it
 * in place. show stores the total, builds and sizes the dialog, caches its views in the fields and
 * draws a zero count before displaying it. updateProgress and showComplete only write to those
 * cached views, so they do nothing until show has run. The card's click handler is set once in
 * show and calls onStopClick and then dismisses, even after showComplete has restyled the card.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ScreenUtils
import com.bridarex.cloud.R

/**
 * 功能：下载弹窗，只负责弹窗界面和局部UI更新
 */
class DownloadDialog {
    private var totalCount: Int = 0
    private var logoView: AppCompatImageView? = null
    private var tipsView: TextView? = null
    private var progressView: TextView? = null
    private var resultView: TextView? = null
    private var cardView: CardView? = null

    fun show(
        context: Context,
        count: Int,
        onStopClick: () -> Unit,
    ) {
        totalCount = count
        val dialog = Dialog(context, R.style.BaseDialogFullStyle)
        @SuppressLint("InflateParams")
        val contentView =
            LayoutInflater.from(context).inflate(R.layout.cloud_dialog_download, FrameLayout(context), false)
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        // With no window the method returns before caching views or showing the dialog, so every
        // later update is a no-op.
        val window = dialog.window ?: return
        val params = window.attributes
        window.setGravity(Gravity.CENTER)
        // Width is 80% of the screen, e.g. 1080 px gives 864; it takes effect only when the
        // attributes are assigned back below.
        params.width = (ScreenUtils.getScreenWidth() * 0.8f).toInt()
        logoView = contentView.findViewById(R.id.downloadLogo)
        tipsView = contentView.findViewById(R.id.downloadTips)
        progressView = contentView.findViewById(R.id.downloadProgress)
        cardView = contentView.findViewById(R.id.downloadCard)
        resultView = contentView.findViewById(R.id.downloadResult)
        window.attributes = params
        cardView?.setOnClickListener {
            onStopClick()
            dialog.dismiss()
        }
        updateProgress(context, 0)
        dialog.show()
    }

    fun showComplete(context: Context) {
        logoView?.background = context.resources.getDrawableForDensity(R.drawable.cloud_icon_complete, 0, null)
        cardView?.setCardBackgroundColor(context.getColor(R.color.growth_tips_color))
        tipsView?.text = context.resources.getString(R.string.cloud_complete_download)
        progressView?.text = context.resources.getString(R.string.cloud_download_view)
        resultView?.text = context.resources.getString(R.string.cloud_ok)
    }

    /**
     * Rebuilds the whole text on each call, and each setForegroundColor tints the number appended
     * just before it. For example, 3 of 10 gives 已下载3个，共10个 with 3 and 10 coloured. totalCount
     * comes from the last show call.
     */
    fun updateProgress(context: Context, downloadedCount: Int) {
        progressView?.apply {
            SpanUtils.with(this)
                .append("已下载")
                .append(downloadedCount.toString())
                .setForegroundColor(context.resources.getColor(R.color.growth_tips_color, null))
                .append("个，共")
                .append(totalCount.toString())
                .setForegroundColor(context.resources.getColor(R.color.growth_tips_color, null))
                .append("个")
                .create()
        }
    }
}
