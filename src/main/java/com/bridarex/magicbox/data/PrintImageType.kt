package com.bridarex.magicbox.data

/** What a print record's picture is: a photo as taken, its sketch, a voice-made picture, a memo. */
enum class PrintImageType(val value: Int) {
    ORIGINAL(1),
    SKETCH(2),
    VOICE(3),
    MEMO(4)
}

/** The source a print record was made for (the server's imageTypeQy). */
enum class PrintImageTypeQy(val value: Int) {
    WONDERSOME_MOMENT(1),
    MAGIC_VOICE(2)
}

/** The language the box prints its card text in; AUTO follows the phone. */
enum class PrintLanguage(val code: String, val displayName: String) {
    AUTO("auto", "Auto"),
    ZH("zh", "中文"),
    EN("en", "English"),
    JA("ja", "日本語"),
    DE("de", "Deutsch"),
    FR("fr", "Français"),
    ES("es", "Español"),
    IT("it", "Italiano");

    companion object {
        fun fromCode(code: String?): PrintLanguage = values().firstOrNull { it.code == code } ?: AUTO
    }
}
