/*
 * Holds identifiers for array resources under 0x7F03, whose names cover months, weekdays, lunar
 * and solar calendar text, festivals and loading text. Code reads them with
 * Resources.getStringArray or getIntArray.
 */
package com.bridarex.login_auth;

/**
 * Values rise with field order but not always by one. For example, live_loading_array is
 * 0x7F030003 right after branch_string_array at 0x7F030001, so read each value by name rather than
 * by offset.
 */
public final class R$array {
  public static int branch_integer_array = 0x7F030000;
  public static int branch_string_array = 0x7F030001;
  public static int live_loading_array = 0x7F030003;
  public static int lunar_first_of_month = 0x7F030004;
  public static int lunar_str = 0x7F030005;
  public static int month_array = 0x7F030006;
  public static int month_string_array = 0x7F030007;
  public static int simcam_loading_array = 0x7F030008;
  public static int solar_festival = 0x7F030009;
  public static int solar_term = 0x7F03000A;
  public static int special_festivals = 0x7F03000B;
  public static int tradition_festival = 0x7F03000C;
  public static int trunk_integer_array = 0x7F03000D;
  public static int trunk_string_array = 0x7F03000E;
  public static int week_string_array = 0x7F030014;
  public static int year_view_week_string_array = 0x7F030015;

  private R$array() {}
}
