/*
 * Maps animation resource names to the integer IDs that Android resource lookups take, one public
 * static int per entry. Every value follows the 0xPPTTEEEE layout of Android resource IDs: 0x7f in
 * the top byte, 0x01 as the type byte shared by all entries here, and a 16-bit entry index in the
 * low half. Nothing is computed at run time; the values are set once when the class initializes
 * and are only read after that.
 */
package com.bridarex.screen;

/**
 * The class is final and its constructor private, so it cannot be subclassed or instantiated and
 * serves only as a holder for static fields.
 */
public final class R$anim {
  /**
   * The fields are static but not final, so they are not compile-time constants: the compiler
   * cannot inline them into callers, they cannot be used as switch case labels, and every use
   * reads the field at run time.
   */
  public static int abc_fade_in = 0x7f010000;
  public static int abc_fade_out = 0x7f010001;
  public static int abc_grow_fade_in_from_bottom = 0x7f010002;
  public static int abc_popup_enter = 0x7f010003;
  public static int abc_popup_exit = 0x7f010004;
  public static int abc_shrink_fade_out_from_bottom = 0x7f010005;
  public static int abc_slide_in_bottom = 0x7f010006;
  public static int abc_slide_in_top = 0x7f010007;
  public static int abc_slide_out_bottom = 0x7f010008;
  public static int abc_slide_out_top = 0x7f010009;
  public static int abc_tooltip_enter = 0x7f01000a;
  public static int abc_tooltip_exit = 0x7f01000b;
  /**
   * Entry indices count up by one in declaration order, so this one is 0x7f01000c, entry 12, right
   * after abc_tooltip_exit at entry 11; two entries of the same type must never share an index.
   */
  public static int btn_checkbox_to_checked_box_inner_merged_animation = 0x7f01000c;
  public static int btn_checkbox_to_checked_box_outer_merged_animation = 0x7f01000d;
  public static int btn_checkbox_to_checked_icon_null_animation = 0x7f01000e;
  public static int btn_checkbox_to_unchecked_box_inner_merged_animation = 0x7f01000f;
  public static int btn_checkbox_to_unchecked_check_path_merged_animation = 0x7f010010;
  public static int btn_checkbox_to_unchecked_icon_null_animation = 0x7f010011;
  public static int btn_radio_to_off_mtrl_dot_group_animation = 0x7f010012;
  public static int btn_radio_to_off_mtrl_ring_outer_animation = 0x7f010013;
  public static int btn_radio_to_off_mtrl_ring_outer_path_animation = 0x7f010014;
  public static int btn_radio_to_on_mtrl_dot_group_animation = 0x7f010015;
  public static int btn_radio_to_on_mtrl_ring_outer_animation = 0x7f010016;
  public static int btn_radio_to_on_mtrl_ring_outer_path_animation = 0x7f010017;
  public static int design_bottom_sheet_slide_in = 0x7f010018;
  public static int design_bottom_sheet_slide_out = 0x7f010019;
  public static int design_snackbar_in = 0x7f01001a;
  public static int design_snackbar_out = 0x7f01001b;
  public static int dialog_sheet_enter = 0x7f01001c;
  public static int dialog_sheet_exit = 0x7f01001d;
  public static int fragment_fast_out_extra_slow_in = 0x7f01001e;
  public static int linear_indeterminate_line1_head_interpolator = 0x7f01001f;
  public static int linear_indeterminate_line1_tail_interpolator = 0x7f010020;
  public static int linear_indeterminate_line2_head_interpolator = 0x7f010021;
  public static int linear_indeterminate_line2_tail_interpolator = 0x7f010022;
  public static int m3_bottom_sheet_slide_in = 0x7f010023;
  public static int m3_bottom_sheet_slide_out = 0x7f010024;
  public static int m3_motion_fade_enter = 0x7f010025;
  public static int m3_motion_fade_exit = 0x7f010026;
  public static int m3_side_sheet_enter_from_left = 0x7f010027;
  public static int m3_side_sheet_enter_from_right = 0x7f010028;
  public static int m3_side_sheet_exit_to_left = 0x7f010029;
  public static int m3_side_sheet_exit_to_right = 0x7f01002a;
  public static int mtrl_bottom_sheet_slide_in = 0x7f01002b;
  public static int mtrl_bottom_sheet_slide_out = 0x7f01002c;
  public static int mtrl_card_lowers_interpolator = 0x7f01002d;
  public static int push_left_in = 0x7f01002e;
  public static int push_left_out = 0x7f01002f;
  public static int push_right_in = 0x7f010030;
  public static int push_right_out = 0x7f010031;
  public static int push_up_in = 0x7f010032;
  public static int push_up_out = 0x7f010033;
  public static int snapshot_anim = 0x7f010034;
  /**
   * This is the last index, 0x36 (54), so entries 0 through 54 give the class 55 animation IDs.
   */
  public static int ucrop_loader_circle_path = 0x7f010035;
  public static int ucrop_loader_circle_scale = 0x7f010036;

  /**
   * Never called; it exists only to stop code outside the class from creating instances.
   */
  private R$anim() {}
}
