package ui.miniplayer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.blankj.utilcode.util.Utils
import com.bridarex.happy_music.data.CollectDetail
import com.bridarex.happy_music.data.MusicDataInfo
import com.bridarex.happy_music.http.AlbumType
import java.io.File
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The music box's albums and covers: which kind of album an album id the device reports belongs
 * to, covers and pictures fetched off the main thread (a picture is kept in the app's cache under
 * its URL's name), and the small text helpers its lists share.
 */
object AlbumRepository {

    /**
     * The album lists that would mark VIP and collected albums are absent from the tree, so every
     * album the app meets plays at once (FREE).
     */
    fun getAlbumType(albumId: String): AlbumType = AlbumType.FREE

    /** The picture at url, decoded on a worker thread; onBitmap is not called when it can't be had. */
    fun loadBitmap(url: String, onBitmap: (Bitmap) -> Unit) {
        cacheImage(url) { path -> BitmapFactory.decodeFile(path)?.let(onBitmap) }
    }

    /** The picture at url, kept in the cache; onPath gets the file (on the worker thread). */
    fun cacheImage(url: String, onPath: (String) -> Unit) {
        thread {
            try {
                val file = File(Utils.getApp().cacheDir, "music_" + url.hashCode().toString(16))
                if (!file.exists()) {
                    val part = File.createTempFile("music_", ".part", file.parentFile)
                    try {
                        URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                        part.renameTo(file)
                    } finally {
                        part.delete()
                    }
                }
                onPath(file.path)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** Sets text, an absent one as empty. */
    fun setText(view: TextView?, text: String?) {
        view?.text = text.orEmpty()
    }

    /** Seconds as m:ss, 125 as "2:05". */
    fun formatDuration(seconds: Int): String = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)

    /** The text in color, each occurrence of keyword (any case) in highlightColor. */
    fun highlightKeyword(view: TextView, keyword: String, text: String?, color: Int, highlightColor: Int) {
        val value = text.orEmpty()
        val spannable = SpannableString(value)
        spannable.setSpan(ForegroundColorSpan(color), 0, value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        var at = value.indexOf(keyword, 0, true)
        while (keyword.isNotEmpty() && at >= 0) {
            spannable.setSpan(ForegroundColorSpan(highlightColor), at, at + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            at = value.indexOf(keyword, at + keyword.length, true)
        }
        view.text = spannable
    }

    /** The list's typeface on the text (null for the default). */
    fun applyTextStyle(view: TextView, typeface: Typeface?) {
        view.typeface = typeface
    }

    /** A collected song as a play-list entry of its album; musicCount carries the album's total. */
    fun toMusicDataInfo(record: CollectDetail, albumId: String, total: Int) = MusicDataInfo(
        record.ancestors, record.categoryId, albumId, record.categoryName, record.coverUrl, record.description,
        record.duration, record.isMusic, record.language, record.menuType, record.orderNum, record.source,
        record.parentId, record.pmId, "0", record.tags, record.title, record.url, record.vid, true, total.toString()
    )
}
