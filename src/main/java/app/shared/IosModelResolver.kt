/*
 * Turns an iOS hardware identifier into a display name by testing it against a fixed table of
 * substrings in a single when expression. The first branch whose text appears anywhere in the
 * input wins. Because of that, an entry that is a substring of another must come after the longer
 * one. Unlisted identifiers fall back to a family name, then to a simulator label, then to a
 * generic label. No branch throws, and the object holds no state.
 */
package app.shared

/**
 * Maps an iOS device model identifier (e.g. "iPhone11,8") to a human-readable name
 * (e.g. "iPhone XR").  Unrecognised identifiers fall back to a generic name such as
 * "Unknown iPhone" or "Unknown iOS device".
 */
object IosModelResolver {

    /**
     * Returns the name of the first branch whose text is contained in [phoneModel]. Matching is
     * case-sensitive, so "iphone11,8" matches no family and ends as "Unknown iOS device", as does
     * an empty string.
     */
    fun getIosDeviceName(phoneModel: String): String {
        return when {
            // Identifiers have the form family, major, comma, minor. A check that includes the
            // comma, such as "iPhone1,1", cannot match "iPhone11,8", because a digit, not the
            // comma, follows "iPhone1" there.
            phoneModel.contains("iPhone1,1") -> "iPhone"
            phoneModel.contains("iPhone1,2") -> "iPhone 3G"
            phoneModel.contains("iPhone2,1") -> "iPhone 3GS"
            // "iPhone3" and "iPhone4" carry no minor number, so every identifier with that major,
            // such as "iPhone3,1" or "iPhone3,3", maps to one name. They cannot catch "iPhone13,x"
            // or "iPhone14,x", because the character after "iPhone" is "1" there.
            phoneModel.contains("iPhone3") -> "iPhone 4"
            phoneModel.contains("iPhone4") -> "iPhone 4S"
            phoneModel.contains("iPhone5,1") -> "iPhone 5"
            phoneModel.contains("iPhone5,2") -> "iPhone 5"
            phoneModel.contains("iPhone5,3") -> "iPhone 5C"
            phoneModel.contains("iPhone5,4") -> "iPhone 5C"
            // The bare major likewise covers both "iPhone6,1" and "iPhone6,2" as "iPhone 5S", and
            // it does not match "iPhone16,1".
            phoneModel.contains("iPhone6") -> "iPhone 5S"
            phoneModel.contains("iPhone7,1") -> "iPhone 6 Plus"
            phoneModel.contains("iPhone7,2") -> "iPhone 6"
            phoneModel.contains("iPhone8,1") -> "iPhone 6S"
            phoneModel.contains("iPhone8,2") -> "iPhone 6S Plus"
            phoneModel.contains("iPhone8,4") -> "iPhone SE"
            phoneModel.contains("iPhone9,1") -> "iPhone 7"
            phoneModel.contains("iPhone9,3") -> "iPhone 7"
            phoneModel.contains("iPhone9,2") -> "iPhone 7 Plus"
            phoneModel.contains("iPhone9,4") -> "iPhone 7 Plus"
            phoneModel.contains("iPhone10,1") -> "iPhone 8"
            phoneModel.contains("iPhone10,4") -> "iPhone 8"
            phoneModel.contains("iPhone10,2") -> "iPhone 8 Plus"
            phoneModel.contains("iPhone10,5") -> "iPhone 8 Plus"
            phoneModel.contains("iPhone10,3") -> "iPhone X"
            phoneModel.contains("iPhone10,6") -> "iPhone X"
            phoneModel.contains("iPhone11,2") -> "iPhone XS"
            phoneModel.contains("iPhone11,4") -> "iPhone XS Max"
            phoneModel.contains("iPhone11,6") -> "iPhone XS Max"
            phoneModel.contains("iPhone11,8") -> "iPhone XR"
            phoneModel.contains("iPhone12,1") -> "iPhone 11"
            phoneModel.contains("iPhone12,3") -> "iPhone 11 Pro"
            phoneModel.contains("iPhone12,5") -> "iPhone 11 Pro Max"
            phoneModel.contains("iPhone12,8") -> "iPhone SE (2nd gen)"
            phoneModel.contains("iPhone13,1") -> "iPhone 12 mini"
            phoneModel.contains("iPhone13,2") -> "iPhone 12"
            phoneModel.contains("iPhone13,3") -> "iPhone 12 Pro"
            phoneModel.contains("iPhone13,4") -> "iPhone 12 Pro Max"
            phoneModel.contains("iPhone14,2") -> "iPhone 13 Pro"
            phoneModel.contains("iPhone14,3") -> "iPhone 13 Pro Max"
            phoneModel.contains("iPhone14,4") -> "iPhone 13 Mini"
            phoneModel.contains("iPhone14,5") -> "iPhone 13"
            phoneModel.contains("iPhone14,6") -> "iPhone SE (3rd gen)"
            phoneModel.contains("iPhone14,7") -> "iPhone 14"
            phoneModel.contains("iPhone14,8") -> "iPhone 14 Plus"
            phoneModel.contains("iPhone15,2") -> "iPhone 14 Pro"
            phoneModel.contains("iPhone15,3") -> "iPhone 14 Pro Max"
            phoneModel.contains("iPhone15,4") -> "iPhone 15"
            phoneModel.contains("iPhone15,5") -> "iPhone 15 Plus"
            phoneModel.contains("iPhone16,1") -> "iPhone 15 Pro"
            phoneModel.contains("iPhone16,2") -> "iPhone 15 Pro Max"
            // iPod entries match on the major number only, so "iPod5,1" gives "iPod touch 5G" and
            // "iPod7,1" gives "iPod touch 6G".
            phoneModel.contains("iPod1") -> "iPod touch 1G"
            phoneModel.contains("iPod2") -> "iPod touch 2G"
            phoneModel.contains("iPod3") -> "iPod touch 3G"
            phoneModel.contains("iPod4") -> "iPod touch 4G"
            phoneModel.contains("iPod5") -> "iPod touch 5G"
            phoneModel.contains("iPod7") -> "iPod touch 6G"
            phoneModel.contains("iPod9") -> "iPod touch 7G"
            // These mini identifiers must come before the bare "iPad2" check below, which would
            // otherwise claim them. For example, "iPad2,6" gives "iPad mini", while "iPad2,1"
            // misses these three and gives "iPad 2G".
            phoneModel.contains("iPad2,5") -> "iPad mini"
            phoneModel.contains("iPad2,6") -> "iPad mini"
            phoneModel.contains("iPad2,7") -> "iPad mini"
            phoneModel.contains("iPad2") -> "iPad 2G"
            phoneModel.contains("iPad3,1") -> "iPad 3G"
            phoneModel.contains("iPad3,2") -> "iPad 3G"
            phoneModel.contains("iPad3,3") -> "iPad 3G"
            phoneModel.contains("iPad3,4") -> "iPad 4G"
            phoneModel.contains("iPad3,5") -> "iPad 4G"
            phoneModel.contains("iPad3,6") -> "iPad 4G"
            phoneModel.contains("iPad4,1") -> "iPad Air"
            phoneModel.contains("iPad4,2") -> "iPad Air"
            phoneModel.contains("iPad4,4") -> "iPad mini Retina"
            phoneModel.contains("iPad4,5") -> "iPad mini Retina"
            phoneModel.contains("iPad4,6") -> "iPad mini Retina"
            phoneModel.contains("iPad4,7") -> "iPad mini 3"
            phoneModel.contains("iPad4,8") -> "iPad mini 3"
            phoneModel.contains("iPad4,9") -> "iPad mini 3"
            phoneModel.contains("iPad5,1") -> "iPad mini 4"
            phoneModel.contains("iPad5,2") -> "iPad mini 4"
            phoneModel.contains("iPad5,3") -> "iPad Air 2"
            phoneModel.contains("iPad5,4") -> "iPad Air 2"
            phoneModel.contains("iPad6,3") -> "iPad Pro 9.7 inch"
            phoneModel.contains("iPad6,4") -> "iPad Pro 9.7 inch"
            phoneModel.contains("iPad6,7") -> "iPad Pro 12.9 inch"
            phoneModel.contains("iPad6,8") -> "iPad Pro 12.9 inch"
            phoneModel.contains("iPad6,11") -> "iPad (2017)"
            phoneModel.contains("iPad6,12") -> "iPad (2017)"
            // Two-digit identifiers are checked before the one-digit ones they contain
            phoneModel.contains("iPad7,11") -> "iPad 10.2 inch (7th gen)"
            phoneModel.contains("iPad7,12") -> "iPad 10.2 inch (7th gen)"
            phoneModel.contains("iPad7,1") -> "iPad Pro (2nd gen)"
            phoneModel.contains("iPad7,2") -> "iPad Pro (2nd gen)"
            phoneModel.contains("iPad7,3") -> "iPad Pro 10.5 inch"
            phoneModel.contains("iPad7,4") -> "iPad Pro 10.5 inch"
            phoneModel.contains("iPad7,5") -> "iPad (6th gen)"
            phoneModel.contains("iPad7,6") -> "iPad (6th gen)"
            // The same ordering rule applies to major 8: "iPad8,10" and "iPad8,11" also contain
            // "iPad8,1". Without these lines first, both would come out as "iPad Pro 11 inch".
            phoneModel.contains("iPad8,9") -> "iPad Pro 11 inch (2th gen)"
            phoneModel.contains("iPad8,10") -> "iPad Pro 11 inch (2th gen)"
            phoneModel.contains("iPad8,11") -> "iPad Pro 12.9 inch (4th gen)"
            phoneModel.contains("iPad8,12") -> "iPad Pro 12.9 inch (4th gen)"
            phoneModel.contains("iPad8,1") -> "iPad Pro 11 inch"
            phoneModel.contains("iPad8,2") -> "iPad Pro 11 inch"
            phoneModel.contains("iPad8,3") -> "iPad Pro 11 inch"
            phoneModel.contains("iPad8,4") -> "iPad Pro 11 inch"
            phoneModel.contains("iPad8,5") -> "iPad Pro 12.9 inch (3rd gen)"
            phoneModel.contains("iPad8,6") -> "iPad Pro 12.9 inch (3rd gen)"
            phoneModel.contains("iPad8,7") -> "iPad Pro 12.9 inch (3rd gen)"
            phoneModel.contains("iPad8,8") -> "iPad Pro 12.9 inch (3rd gen)"
            phoneModel.contains("iPad11,1") -> "iPad mini (5th gen)"
            phoneModel.contains("iPad11,2") -> "iPad mini (5th gen)"
            phoneModel.contains("iPad11,3") -> "iPad Air (3rd gen)"
            phoneModel.contains("iPad11,4") -> "iPad Air (3rd gen)"
            phoneModel.contains("iPad11,6") -> "iPad (8th gen)"
            phoneModel.contains("iPad11,7") -> "iPad (8th gen)"
            phoneModel.contains("iPad12,1") -> "iPad (9th gen)"
            phoneModel.contains("iPad12,2") -> "iPad (9th gen)"
            // Minors 10 to 19 of major 13 are tested before "iPad13,1", which is a substring of
            // each of them. So "iPad13,18" gives "iPad (10th gen)" rather than "iPad Air (4th
            // gen)".
            phoneModel.contains("iPad13,10") -> "iPad Pro 12.9 inch (5th gen)"
            phoneModel.contains("iPad13,11") -> "iPad Pro 12.9 inch (5th gen)"
            phoneModel.contains("iPad13,16") -> "iPad Air (5th gen)"
            phoneModel.contains("iPad13,17") -> "iPad Air (5th gen)"
            phoneModel.contains("iPad13,18") -> "iPad (10th gen)"
            phoneModel.contains("iPad13,19") -> "iPad (10th gen)"
            phoneModel.contains("iPad13,1") -> "iPad Air (4th gen)"
            phoneModel.contains("iPad13,2") -> "iPad Air (4th gen)"
            phoneModel.contains("iPad13,4") -> "iPad Pro 11 inch (3th gen)"
            phoneModel.contains("iPad13,5") -> "iPad Pro 11 inch (3th gen)"
            phoneModel.contains("iPad13,6") -> "iPad Pro 11 inch (3th gen)"
            phoneModel.contains("iPad13,7") -> "iPad Pro 11 inch (3th gen)"
            phoneModel.contains("iPad13,8") -> "iPad Pro 12.9 inch (5th gen)"
            phoneModel.contains("iPad13,9") -> "iPad Pro 12.9 inch (5th gen)"
            // "iPad14,1" is not caught by the earlier "iPad4,1" check, because the text after
            // "iPad" starts with "1". Major 14 identifiers therefore reach their own lines here.
            phoneModel.contains("iPad14,1") -> "iPad mini (6th gen)"
            phoneModel.contains("iPad14,2") -> "iPad mini (6th gen)"
            phoneModel.contains("iPad14,3") -> "iPad Pro 11 inch (4th gen)"
            phoneModel.contains("iPad14,4") -> "iPad Pro 11 inch (4th gen)"
            phoneModel.contains("iPad14,5") -> "iPad Pro 12.9 inch (6th gen)"
            phoneModel.contains("iPad14,6") -> "iPad Pro 12.9 inch (6th gen)"
            // Reached only when no listed identifier matched. For example, "iPhone17,1" contains
            // none of the entries above and gives "Unknown iPhone".
            phoneModel.contains("iPhone") -> "Unknown iPhone"
            phoneModel.contains("iPod") -> "Unknown iPod"
            phoneModel.contains("iPad") -> "Unknown iPad"
            // Only input naming no iPhone, iPod or iPad gets here. Any such text containing "86"
            // or "arm64", as "x86_64" does, is reported as the simulator, and everything else ends
            // at the generic label.
            phoneModel.contains("86") || phoneModel.contains("x86_64") || phoneModel.contains("arm64") -> "iPhone Simulator"
            else -> "Unknown iOS device"
        }
    }
}
