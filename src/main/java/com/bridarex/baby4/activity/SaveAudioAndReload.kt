/*
 * Saves the activity's audio data through PlaybackHelper and, on success, reloads video after a
 * short delay; a failure only prints its stack trace.
 */
package com.bridarex.baby4.activity

import com.bridarex.device.database.PlaybackHelper
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun Baby4PlayBackActivity.saveAudioAndReload(loadTime: Long) = coroutineScope {
    val audioData = getAudioData()
    val result = PlaybackHelper.saveFile(audioData)
    
    if (result.isSuccess) {
        val time = System.currentTimeMillis() - loadTime
        val message = "数据库保存成功,耗时=${time}ms"
        
        // Because of coroutineScope, this function stays suspended until the delayed reload
        // finishes.
        launch {
            reloadVideoAfterDelay()
        }
    }
    
    result.onFailure {
        it.printStackTrace()
    }
}
