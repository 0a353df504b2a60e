/*
 * Holds three non-final integer identifiers for font resources under the 0x7f09 prefix, with a gap
 * between 0x7f090001 and 0x7f090003.
 */
package com.bridarex.device_share;

/**
 * font resource.
 */
public final class R$font {

    private R$font() {}

    public static int alibabapupuiti_medium=0x7f090000;
    public static int impact=0x7f090001;
    public static int tianxinpaopao=0x7f090003;
}
