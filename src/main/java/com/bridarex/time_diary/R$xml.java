/*
 * Holds int identifiers for XML resources, all sharing the 0x7f15 upper half; the private
 * constructor keeps the class from being instantiated.
 */
package com.bridarex.time_diary;

public final class R$xml {
  public static int m3_button_group_child_size_change = 0x7f150001;

  public static int m3_split_button_inner_corner_size_state_list = 0x7f150002;

  public static int m3expressive_button_shape_state_list = 0x7f150003;

  public static int m3expressive_connected_buttons_inner_corner_size_state_list = 0x7f150004;

  public static int network_security_config = 0x7f150005;

  public static int util_code_provider_paths = 0x7f150006;

  private R$xml() {}
}
