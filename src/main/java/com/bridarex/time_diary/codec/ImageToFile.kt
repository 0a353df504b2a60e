package com.bridarex.time_diary.codec

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.bridarex.time_diary.database.MaterialCacheUtils
import diary.LocalMediaManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream

/**
 * Makes the warm picture of a time capsule: the cached pictures of the baby's milestone laid out
 * two by two on one square image, saved beside the material folder. The path comes back on the main
 * thread; with no cached picture nothing is made and the callback does not run.
 */
object ImageToFile {
    private const val SIZE = 720

    fun createImageFile(context: Context, birthInfo: Pair<String, Int>, onCreated: (String) -> Unit) {
        MainScope().launch(Dispatchers.IO) {
            val pictures = MaterialCacheUtils.getAll(context).mapNotNull { BitmapFactory.decodeFile(it.uri) }.take(4)
            if (pictures.isEmpty()) return@launch
            val image = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(image)
            canvas.drawColor(Color.WHITE)
            val cell = SIZE / 2
            pictures.forEachIndexed { i, picture ->
                val left = (i % 2) * cell
                val top = (i / 2) * cell
                canvas.drawBitmap(picture, null, Rect(left, top, left + cell, top + cell), null)
            }
            val dir = File(LocalMediaManager.getMaterialDir(context)).parentFile ?: return@launch
            dir.mkdirs()
            val file = File(dir, LocalMediaManager.buildCapsuleName(birthInfo.second) + "_warm.png")
            FileOutputStream(file).use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            launch(Dispatchers.Main) { onCreated(file.path) }
        }
    }
}
