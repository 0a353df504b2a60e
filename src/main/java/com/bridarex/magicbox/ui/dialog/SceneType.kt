package com.bridarex.magicbox.ui.dialog

/** What a voice prompt is turned into: a sticker or a drawing. */
enum class SceneType {
    STICKER,
    DRAWING
}
