/*
 * Sends the activity's sceneType and the prompt to MagicBoxHttpUtils.textToImage, then routes the
 * outcome to one handler inside withMainContext. A null response goes only to onGenerateEmpty and
 * skips prepareGenerate. Any other response runs prepareGenerate before the success check.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.http.MagicBoxHttpUtils
import coroutine.withMainContext
import response.ResponseChecker

internal suspend fun startGenerateRequest(activity: MagicBoxVoiceToImageActivity, prompt: String) {
    val response = MagicBoxHttpUtils.textToImage(activity.sceneType, prompt)
    // No response at all: the request failed before the server answered
    if (response == null) {
        withMainContext { onGenerateEmpty(activity) }
        return
    }
    withMainContext { prepareGenerate(activity) }
    if (ResponseChecker.isSuccess(response)) {
        // A null data field reaches handleResult as an empty value, and this call runs outside
        // withMainContext.
        activity.handleResult(response.data.orEmpty())
        withMainContext { onGenerateSuccess(activity, prompt) }
    } else {
        withMainContext { onGenerateFailure(activity) }
    }
}
