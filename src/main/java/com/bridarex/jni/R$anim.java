/*
 * Maps each named animation entry to a fixed int identifier through public static fields. The
 * static initializer fills them in once, when the class is first initialized. Callers read a field
 * by name and pass the int on. Nothing here reads the values back, and the class has no methods
 * besides a private constructor. Values rise by one in declaration order, from 2130771968 for the
 * first field to 2130772011 for the last.
 */
package com.bridarex.jni;

/**
 * Final, with only a private constructor, so the class can be neither subclassed nor instantiated;
 * its static fields are its whole use.
 */
public final class R$anim {

  /**
   * None of these fields is final, so none is a constant variable in the Java sense. Each read
   * fetches the field at run time once the static initializer has run, and the fields cannot be
   * used as switch case labels.
   */
  public static int abc_fade_in;

  public static int abc_fade_out;

  public static int abc_grow_fade_in_from_bottom;

  public static int abc_popup_enter;

  public static int abc_popup_exit;

  public static int abc_shrink_fade_out_from_bottom;

  public static int abc_slide_in_bottom;

  public static int abc_slide_in_top;

  public static int abc_slide_out_bottom;

  public static int abc_slide_out_top;

  public static int abc_tooltip_enter;

  public static int abc_tooltip_exit;

  public static int btn_checkbox_to_checked_box_inner_merged_animation;

  public static int btn_checkbox_to_checked_box_outer_merged_animation;

  public static int btn_checkbox_to_checked_icon_null_animation;

  public static int btn_checkbox_to_unchecked_box_inner_merged_animation;

  public static int btn_checkbox_to_unchecked_check_path_merged_animation;

  public static int btn_checkbox_to_unchecked_icon_null_animation;

  public static int btn_radio_to_off_mtrl_dot_group_animation;

  public static int btn_radio_to_off_mtrl_ring_outer_animation;

  public static int btn_radio_to_off_mtrl_ring_outer_path_animation;

  public static int btn_radio_to_on_mtrl_dot_group_animation;

  public static int btn_radio_to_on_mtrl_ring_outer_animation;

  public static int btn_radio_to_on_mtrl_ring_outer_path_animation;

  public static int design_bottom_sheet_slide_in;

  public static int design_bottom_sheet_slide_out;

  public static int design_snackbar_in;

  public static int design_snackbar_out;

  public static int fragment_fast_out_extra_slow_in;

  public static int linear_indeterminate_line1_head_interpolator;

  public static int linear_indeterminate_line1_tail_interpolator;

  public static int linear_indeterminate_line2_head_interpolator;

  public static int linear_indeterminate_line2_tail_interpolator;

  public static int m3_bottom_sheet_slide_in;

  public static int m3_bottom_sheet_slide_out;

  public static int m3_motion_fade_enter;

  public static int m3_motion_fade_exit;

  public static int m3_side_sheet_enter_from_left;

  public static int m3_side_sheet_enter_from_right;

  public static int m3_side_sheet_exit_to_left;

  public static int m3_side_sheet_exit_to_right;

  public static int mtrl_bottom_sheet_slide_in;

  public static int mtrl_bottom_sheet_slide_out;

  public static int mtrl_card_lowers_interpolator;

  static {
    // Values go out in declaration order starting at 2130771968, one apart: abc_tooltip_exit, the
    // twelfth field, gets 2130771968 + 11 = 2130771979.
    abc_fade_in = 2130771968;
    abc_fade_out = 2130771969;
    abc_grow_fade_in_from_bottom = 2130771970;
    abc_popup_enter = 2130771971;
    abc_popup_exit = 2130771972;
    abc_shrink_fade_out_from_bottom = 2130771973;
    abc_slide_in_bottom = 2130771974;
    abc_slide_in_top = 2130771975;
    abc_slide_out_bottom = 2130771976;
    abc_slide_out_top = 2130771977;
    abc_tooltip_enter = 2130771978;
    abc_tooltip_exit = 2130771979;
    // The btn_checkbox and btn_radio fields continue the same run with no gap (2130771979 + 1 =
    // 2130771980), so one group ends exactly where the next begins.
    btn_checkbox_to_checked_box_inner_merged_animation = 2130771980;
    btn_checkbox_to_checked_box_outer_merged_animation = 2130771981;
    btn_checkbox_to_checked_icon_null_animation = 2130771982;
    btn_checkbox_to_unchecked_box_inner_merged_animation = 2130771983;
    btn_checkbox_to_unchecked_check_path_merged_animation = 2130771984;
    btn_checkbox_to_unchecked_icon_null_animation = 2130771985;
    btn_radio_to_off_mtrl_dot_group_animation = 2130771986;
    btn_radio_to_off_mtrl_ring_outer_animation = 2130771987;
    btn_radio_to_off_mtrl_ring_outer_path_animation = 2130771988;
    btn_radio_to_on_mtrl_dot_group_animation = 2130771989;
    btn_radio_to_on_mtrl_ring_outer_animation = 2130771990;
    btn_radio_to_on_mtrl_ring_outer_path_animation = 2130771991;
    design_bottom_sheet_slide_in = 2130771992;
    design_bottom_sheet_slide_out = 2130771993;
    design_snackbar_in = 2130771994;
    design_snackbar_out = 2130771995;
    fragment_fast_out_extra_slow_in = 2130771996;
    linear_indeterminate_line1_head_interpolator = 2130771997;
    linear_indeterminate_line1_tail_interpolator = 2130771998;
    linear_indeterminate_line2_head_interpolator = 2130771999;
    linear_indeterminate_line2_tail_interpolator = 2130772000;
    m3_bottom_sheet_slide_in = 2130772001;
    m3_bottom_sheet_slide_out = 2130772002;
    m3_motion_fade_enter = 2130772003;
    m3_motion_fade_exit = 2130772004;
    m3_side_sheet_enter_from_left = 2130772005;
    m3_side_sheet_enter_from_right = 2130772006;
    m3_side_sheet_exit_to_left = 2130772007;
    m3_side_sheet_exit_to_right = 2130772008;
    mtrl_bottom_sheet_slide_in = 2130772009;
    mtrl_bottom_sheet_slide_out = 2130772010;
    // The last value, 2130772011, is 2130771968 + 43, which matches the 44 fields declared above.
    // A field declared there but given no assignment here would keep the int default of 0.
    mtrl_card_lowers_interpolator = 2130772011;
  }

  /**
   * Private and empty; it exists only so that no instance can be created.
   */
  private R$anim() {}
}
