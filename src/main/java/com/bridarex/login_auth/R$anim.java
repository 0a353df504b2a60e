/*
 * Holds integer identifiers for animation resources, one public static field per animation, which
 * code can pass to Android resource APIs such as AnimationUtils.loadAnimation to load the matching
 * entry. The class is final and has a private constructor, so it acts only as a namespace of
 * values and is never instantiated. Every value shares the upper half 0x7F01, and the lower half
 * counts up by one in field order, from 0x0000 for abc_fade_in to 0x0036 for
 * ucrop_loader_circle_scale.
 */
package com.bridarex.login_auth;

/**
 * The fields are static but not final, so they are not compile-time constants. They cannot serve
 * as switch case labels, and each read fetches the field's current value rather than a number
 * inlined at the caller.
 */
public final class R$anim {
  public static int abc_fade_in = 0x7F010000;
  public static int abc_fade_out = 0x7F010001;
  public static int abc_grow_fade_in_from_bottom = 0x7F010002;
  public static int abc_popup_enter = 0x7F010003;
  public static int abc_popup_exit = 0x7F010004;
  public static int abc_shrink_fade_out_from_bottom = 0x7F010005;
  public static int abc_slide_in_bottom = 0x7F010006;
  public static int abc_slide_in_top = 0x7F010007;
  public static int abc_slide_out_bottom = 0x7F010008;
  public static int abc_slide_out_top = 0x7F010009;
  public static int abc_tooltip_enter = 0x7F01000A;
  public static int abc_tooltip_exit = 0x7F01000B;
  public static int btn_checkbox_to_checked_box_inner_merged_animation = 0x7F01000C;
  public static int btn_checkbox_to_checked_box_outer_merged_animation = 0x7F01000D;
  public static int btn_checkbox_to_checked_icon_null_animation = 0x7F01000E;
  public static int btn_checkbox_to_unchecked_box_inner_merged_animation = 0x7F01000F;
  public static int btn_checkbox_to_unchecked_check_path_merged_animation = 0x7F010010;
  public static int btn_checkbox_to_unchecked_icon_null_animation = 0x7F010011;
  public static int btn_radio_to_off_mtrl_dot_group_animation = 0x7F010012;
  public static int btn_radio_to_off_mtrl_ring_outer_animation = 0x7F010013;
  public static int btn_radio_to_off_mtrl_ring_outer_path_animation = 0x7F010014;
  public static int btn_radio_to_on_mtrl_dot_group_animation = 0x7F010015;
  public static int btn_radio_to_on_mtrl_ring_outer_animation = 0x7F010016;
  public static int btn_radio_to_on_mtrl_ring_outer_path_animation = 0x7F010017;
  public static int design_bottom_sheet_slide_in = 0x7F010018;
  public static int design_bottom_sheet_slide_out = 0x7F010019;
  public static int design_snackbar_in = 0x7F01001A;
  public static int design_snackbar_out = 0x7F01001B;
  public static int dialog_sheet_enter = 0x7F01001C;
  public static int dialog_sheet_exit = 0x7F01001D;
  public static int fragment_fast_out_extra_slow_in = 0x7F01001E;
  /**
   * The four linear_indeterminate entries and mtrl_card_lowers_interpolator are named as
   * interpolators but sit in this animation group. Look them up through this class, not through
   * R$interpolator.
   */
  public static int linear_indeterminate_line1_head_interpolator = 0x7F01001F;
  public static int linear_indeterminate_line1_tail_interpolator = 0x7F010020;
  public static int linear_indeterminate_line2_head_interpolator = 0x7F010021;
  public static int linear_indeterminate_line2_tail_interpolator = 0x7F010022;
  public static int m3_bottom_sheet_slide_in = 0x7F010023;
  public static int m3_bottom_sheet_slide_out = 0x7F010024;
  public static int m3_motion_fade_enter = 0x7F010025;
  public static int m3_motion_fade_exit = 0x7F010026;
  public static int m3_side_sheet_enter_from_left = 0x7F010027;
  public static int m3_side_sheet_enter_from_right = 0x7F010028;
  public static int m3_side_sheet_exit_to_left = 0x7F010029;
  public static int m3_side_sheet_exit_to_right = 0x7F01002A;
  public static int mtrl_bottom_sheet_slide_in = 0x7F01002B;
  public static int mtrl_bottom_sheet_slide_out = 0x7F01002C;
  public static int mtrl_card_lowers_interpolator = 0x7F01002D;
  public static int push_left_in = 0x7F01002E;
  public static int push_left_out = 0x7F01002F;
  public static int push_right_in = 0x7F010030;
  public static int push_right_out = 0x7F010031;
  public static int push_up_in = 0x7F010032;
  public static int push_up_out = 0x7F010033;
  public static int snapshot_anim = 0x7F010034;
  public static int ucrop_loader_circle_path = 0x7F010035;
  public static int ucrop_loader_circle_scale = 0x7F010036;

  /**
   * The private constructor blocks instantiation from outside. The class has no instance members,
   * so an object of it would carry nothing.
   */
  private R$anim() {}
}
