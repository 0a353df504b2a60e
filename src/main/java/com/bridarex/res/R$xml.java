/*
 * Holds four static, non-final ints in a final class with a private constructor, contiguous from
 * 2132082689 to 2132082692.
 */
package com.bridarex.res;

public final class R$xml {

  private R$xml() {}

  public static int m3_button_group_child_size_change = 2132082689;

  public static int m3_split_button_inner_corner_size_state_list = 2132082690;

  public static int m3expressive_button_shape_state_list = 2132082691;

  public static int m3expressive_connected_buttons_inner_corner_size_state_list = 2132082692;
}
