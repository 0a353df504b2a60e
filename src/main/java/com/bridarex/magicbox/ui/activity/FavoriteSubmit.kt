/*
 * Binds the device, then adds the current prompt as a favorite through the HTTP helper. On success
 * it marks the prompt as favorited, shows a centered toast and plays the added effect on the main
 * thread.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.R
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import coroutine.runOnMain
import response.isSuccess
import resource.ResourceUtils

private suspend fun MagicBoxVoiceToImageActivity.submitFavorite() {
    val deviceId = getDeviceData(this)?.deviceId.orEmpty()
    bindDevice(this, deviceId)
    val content = getCurrentPrompt(this)
    val favItem  = MagicBoxHttpUtils.addPrintRecordFavorite(null, content)
    if (favItem == null) return
    dismissLoading()
    // A response that is not successful stops here after loading is dismissed, so the favorite
    // state stays as it was.
    if (!favItem.isSuccess()) return
    setFavorited(this, true)
    ToastUtil.showCenter(getToastContext(), ResourceUtils.getString(R.string.voice_to_image_favorite_added))
    runOnMain { favoriteAddedEffect(this@submitFavorite) }
}
