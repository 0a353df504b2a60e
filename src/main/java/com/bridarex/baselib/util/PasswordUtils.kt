package com.bridarex.baselib.util

/**
 * The account password rules: 8 to 16 characters, with at least one letter and one digit, and none
 * of the symbols the server refuses.
 */
object PasswordUtils {

    private const val FORBIDDEN = "&#=/\\*%$?"

    /** True when password holds a symbol the server refuses (& # = / \ * % $ ?). */
    @JvmStatic
    fun hasSpecialChars(password: String): Boolean = password.any { it in FORBIDDEN }

    /** True when password breaks the length or letter-and-digit rule. */
    @JvmStatic
    fun isInvalidPassword(password: String): Boolean =
        password.length !in 8..16 || password.none { it.isLetter() } || password.none { it.isDigit() }
}
