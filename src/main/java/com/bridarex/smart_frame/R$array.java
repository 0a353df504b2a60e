/*
 * Holds the IDs of array resources, which use type byte 0x03. The entry indexes have gaps: there
 * is no field here for 0x0002 or for 0x000f through 0x0013. So the ID of a field cannot be found
 * by counting fields from 0x7f030000.
 */
package com.bridarex.smart_frame;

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
