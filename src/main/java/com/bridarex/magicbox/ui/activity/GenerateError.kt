/*
 * Shows a failed generation: clears the preview, loads the error image, keeps the prompt and turns
 * generating off.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.R
import ext.load

private fun MagicBoxVoiceToImageActivity.showGenerateError(prompt: String) {
    clearPreview(this)
    getErrorUrl(this)?.let { url ->
        getPreviewImageView(this)?.let {
            it.load(url, R.drawable.img_printer_voice_to_image_error)
        }
    }
    savePrompt(this, prompt)
    setSuccessState(this, true)
    setGenerateEnabled(this, false)
}
