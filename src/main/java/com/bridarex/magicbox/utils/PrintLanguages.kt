/*
 * Supplies the print languages offered to the user, with AUTO first followed by seven fixed
 * languages; each call builds a new list.
 */
package com.bridarex.magicbox.utils

import com.bridarex.magicbox.data.PrintLanguage

object PrintLanguages {
    fun getSupportedLanguages(): List<PrintLanguage> {
        return mutableListOf(
            PrintLanguage.AUTO,
            PrintLanguage.ZH,
            PrintLanguage.EN,
            PrintLanguage.JA,
            PrintLanguage.DE,
            PrintLanguage.FR,
            PrintLanguage.ES,
            PrintLanguage.IT,
        )
    }
}
