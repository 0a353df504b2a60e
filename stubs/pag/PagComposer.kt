/*
 * Stand-in for the time capsule's template renderer (a PAG engine that lays the cached pictures and
 * the baby's age into a template and plays it): a renderer is not rebuilt here. It loads the
 * template into the view through the libpag stand-in, hands the caller its compose step, and
 * reports playback progress as hundredths of the template.
 */
package pag

import com.bridarex.time_diary.database.MaterialCacheEntity
import org.libpag.PAGFile
import org.libpag.PAGView

class PagComposer {
    private var view: PAGView? = null
    private var listener: PAGView.PAGViewListener? = null

    /** The pictures and texts the last compose step put into the template. */
    var composedImages: List<String> = emptyList()
        private set
    var composedText: String = ""
        private set

    fun load(view: PAGView, pagPath: String?, fontPath: String?, onReady: () -> Unit, onProgress: (Long, Long) -> Unit) {
        release()
        this.view = view
        view.composition = if (pagPath.isNullOrEmpty()) null else PAGFile.Load(pagPath)
        view.repeatCount = 0
        onReady()
        val update = object : PAGView.PAGViewListener {
            override fun onAnimationStart(view: PAGView) = onProgress(0, MAX)
            override fun onAnimationEnd(view: PAGView) = onProgress(MAX, MAX)
            override fun onAnimationCancel(view: PAGView) {}
            override fun onAnimationRepeat(view: PAGView) {}
            override fun onAnimationUpdate(view: PAGView) = onProgress((view.progress * MAX).toLong(), MAX)
        }
        listener = update
        view.addListener(update)
        view.play()
    }

    /** Puts the cached pictures into the template's editable image layers and the age into its text layer. */
    fun export(birthDay: String, videoType: Int, materials: List<MaterialCacheEntity>, imageIndex: String?, textIndex: String?) {
        val slots = imageIndex?.split(",")?.count { it.isNotBlank() } ?: 0
        composedImages = materials.take(slots).map { it.uri }
        composedText = if (textIndex.isNullOrEmpty()) "" else "$birthDay#$videoType"
    }

    fun release() {
        listener?.let { view?.removeListener(it) }
        listener = null
        view = null
    }

    companion object {
        private const val MAX = 100L
    }
}
