/*
 * Maps three font resource names to int handles, and the lower half skips 0x0002.
 */
package com.bridarex.reminder;

public final class R$font {
    public static int alibabapupuiti_medium = 0x7f090000;
    public static int impact = 0x7f090001;
    public static int tianxinpaopao = 0x7f090003;

    private R$font() {}
}
