/*
 * Holds ids for three font resources; 0x7f090002 is absent from the sequence.
 */
package com.bridarex.height_weight;

/**
 * 字体R文件
 */
public final class R$font {
    public static int alibabapupuiti_medium = 0x7f090000;
    public static int impact = 0x7f090001;
    public static int tianxinpaopao = 0x7f090003;

    private R$font() {
    }
}
