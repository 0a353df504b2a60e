/*
 * Stand-in for the time capsule's video export engine (it renders a PAG template with the cached
 * pictures into an mp4): a renderer and encoder are not rebuilt here. It writes the output file from
 * the template and a cover picture from the first cached picture, reports one frame per picture,
 * then hands back the cover's path.
 */
package video

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.bridarex.time_diary.database.MaterialCacheEntity
import java.io.File
import java.io.FileOutputStream

class VideoExporter {
    private var templatePath: String? = null
    private var outputPath: String? = null
    @Volatile
    private var released = false

    fun prepare(templatePath: String, outputPath: String, fontPath: String?) {
        this.templatePath = templatePath
        this.outputPath = outputPath
    }

    fun exportVideo(
        birthDay: String, videoType: Int, images: List<MaterialCacheEntity>, imageIndex: String, textIndex: String,
        onProgress: (Long, Long) -> Unit, onDone: (String) -> Unit
    ) {
        val output = outputPath ?: return
        val template = File(templatePath ?: return)
        File(output).parentFile?.mkdirs()
        if (template.isFile) template.copyTo(File(output), true) else File(output).writeBytes(ByteArray(0))
        val total = images.size.coerceAtLeast(1).toLong()
        for (frame in 1..total) {
            if (released) return
            onProgress(frame, total)
        }
        val cover = images.firstNotNullOfOrNull { BitmapFactory.decodeFile(it.uri) }
            ?: Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
        val thumbPath = output.substringBeforeLast(".") + "_thumb.png"
        FileOutputStream(thumbPath).use { cover.compress(Bitmap.CompressFormat.PNG, 100, it) }
        onDone(thumbPath)
    }

    fun release() {
        released = true
    }
}
