/*
 * Loads the PAG asset named by babyType.type from the app assets into this view and starts playing
 * it with repeat count -1.
 */
package com.bridarex.device.util

import android.app.Activity
import org.libpag.PAGFile
import org.libpag.PAGImageView

/**
 * @Description:  加载pag动画
 */
fun PAGImageView.playBabyAnimation(activity: Activity, babyType: BabyType) {
    val path = PAGFile.Load(activity.assets, babyType.type).path()
    setPath(path)
    setRepeatCount(-1)
    play()
}
