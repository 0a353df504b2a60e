package app.core

/**
 * The name of an iPhone from the machine identifier its app reports ("iPhone14,2" is an iPhone 13
 * Pro); an identifier it doesn't know is shown as it is.
 */
object IphoneModelUtils {

    private val names = mapOf(
        "iPhone12,1" to "iPhone 11", "iPhone12,3" to "iPhone 11 Pro", "iPhone12,5" to "iPhone 11 Pro Max",
        "iPhone13,2" to "iPhone 12", "iPhone13,3" to "iPhone 12 Pro", "iPhone13,4" to "iPhone 12 Pro Max",
        "iPhone14,5" to "iPhone 13", "iPhone14,2" to "iPhone 13 Pro", "iPhone14,3" to "iPhone 13 Pro Max",
        "iPhone14,7" to "iPhone 14", "iPhone15,2" to "iPhone 14 Pro", "iPhone15,3" to "iPhone 14 Pro Max",
        "iPhone15,4" to "iPhone 15", "iPhone16,1" to "iPhone 15 Pro", "iPhone16,2" to "iPhone 15 Pro Max"
    )

    @JvmStatic
    fun getModelName(identifier: String): String = names[identifier] ?: identifier
}
