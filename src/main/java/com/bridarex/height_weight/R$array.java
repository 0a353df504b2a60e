/*
 * Holds integer ids for array resources in static fields. The values are not contiguous:
 * 0x7f030002 is absent, and the jump from 0x7f03000e to 0x7f030014 skips five values. Because of
 * these gaps, no entry can be found by adding an offset to another; always use the field name.
 */
package com.bridarex.height_weight;

/**
 * 数组R文件
 */
public final class R$array {
    public static int branch_integer_array = 0x7f030000;
    public static int branch_string_array = 0x7f030001;
    public static int live_loading_array = 0x7f030003;
    public static int lunar_first_of_month = 0x7f030004;
    public static int lunar_str = 0x7f030005;
    public static int month_array = 0x7f030006;
    public static int month_string_array = 0x7f030007;
    public static int simcam_loading_array = 0x7f030008;
    public static int solar_festival = 0x7f030009;
    public static int solar_term = 0x7f03000a;
    public static int special_festivals = 0x7f03000b;
    public static int tradition_festival = 0x7f03000c;
    public static int trunk_integer_array = 0x7f03000d;
    public static int trunk_string_array = 0x7f03000e;
    public static int week_string_array = 0x7f030014;
    public static int year_view_week_string_array = 0x7f030015;

    private R$array() {
    }
}
