/*
 * Holds the IDs of font resources, type byte 0x09; there is no field here for entry 0x0002.
 */
package com.bridarex.smart_frame;

public final class R$font {
    public static int alibabapupuiti_medium = 0x7f090000;
    public static int impact = 0x7f090001;
    public static int tianxinpaopao = 0x7f090003;

    private R$font() {
    }
}
