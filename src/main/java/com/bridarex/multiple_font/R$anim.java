/*
 * Maps each animation name to a fixed int identifier in the pattern of an Android R class. The
 * fields have no initializers of their own and get their values only in the static block, which
 * the JVM runs once, on first use of the class. Callers read the fields directly, since there are
 * no methods and no instances.
 */
package com.bridarex.multiple_font;

/**
 * Declared final with only a private constructor, so it can be neither subclassed nor instantiated
 * from outside and is used purely through its static fields.
 */
public final class R$anim {
    /**
     * Fields are public static but not final, so they are not compile-time constants: they cannot
     * serve as switch case labels or annotation values, and any code in the program could reassign
     * one, changing the ID every later reader sees.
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

    /**
     * Private so that nothing outside can create an instance of a class that holds only static
     * data.
     */
    private R$anim() {
    }

    static {
        // Assignments run in declaration order during class initialization, and Java completes
        // that before an outside read of any field proceeds, so code elsewhere gets these values
        // rather than the default 0. Each value here is one more than the previous, for example
        // 2130771968 then 2130771969.
        R$anim.abc_fade_in = 2130771968;
        R$anim.abc_fade_out = 2130771969;
        R$anim.abc_grow_fade_in_from_bottom = 2130771970;
        R$anim.abc_popup_enter = 2130771971;
        R$anim.abc_popup_exit = 2130771972;
        R$anim.abc_shrink_fade_out_from_bottom = 2130771973;
        R$anim.abc_slide_in_bottom = 2130771974;
        R$anim.abc_slide_in_top = 2130771975;
        R$anim.abc_slide_out_bottom = 2130771976;
        R$anim.abc_slide_out_top = 2130771977;
        R$anim.abc_tooltip_enter = 2130771978;
        R$anim.abc_tooltip_exit = 2130771979;
        R$anim.btn_checkbox_to_checked_box_inner_merged_animation = 2130771980;
        R$anim.btn_checkbox_to_checked_box_outer_merged_animation = 2130771981;
        R$anim.btn_checkbox_to_checked_icon_null_animation = 2130771982;
        R$anim.btn_checkbox_to_unchecked_box_inner_merged_animation = 2130771983;
        R$anim.btn_checkbox_to_unchecked_check_path_merged_animation = 2130771984;
        R$anim.btn_checkbox_to_unchecked_icon_null_animation = 2130771985;
        R$anim.btn_radio_to_off_mtrl_dot_group_animation = 2130771986;
        R$anim.btn_radio_to_off_mtrl_ring_outer_animation = 2130771987;
        R$anim.btn_radio_to_off_mtrl_ring_outer_path_animation = 2130771988;
        R$anim.btn_radio_to_on_mtrl_dot_group_animation = 2130771989;
        R$anim.btn_radio_to_on_mtrl_ring_outer_animation = 2130771990;
        R$anim.btn_radio_to_on_mtrl_ring_outer_path_animation = 2130771991;
        R$anim.design_bottom_sheet_slide_in = 2130771992;
        R$anim.design_bottom_sheet_slide_out = 2130771993;
        R$anim.design_snackbar_in = 2130771994;
        R$anim.design_snackbar_out = 2130771995;
        // The sequence skips two values here: design_snackbar_out is 2130771995 but this field is
        // 2130771998. An ID therefore cannot be found by adding a field's position to the first
        // value; read the named field instead.
        R$anim.fragment_fast_out_extra_slow_in = 2130771998;
        R$anim.linear_indeterminate_line1_head_interpolator = 2130771999;
        R$anim.linear_indeterminate_line1_tail_interpolator = 2130772000;
        R$anim.linear_indeterminate_line2_head_interpolator = 2130772001;
        R$anim.linear_indeterminate_line2_tail_interpolator = 2130772002;
        R$anim.m3_bottom_sheet_slide_in = 2130772003;
        R$anim.m3_bottom_sheet_slide_out = 2130772004;
        R$anim.m3_motion_fade_enter = 2130772005;
        R$anim.m3_motion_fade_exit = 2130772006;
        R$anim.m3_side_sheet_enter_from_left = 2130772007;
        R$anim.m3_side_sheet_enter_from_right = 2130772008;
        R$anim.m3_side_sheet_exit_to_left = 2130772009;
        R$anim.m3_side_sheet_exit_to_right = 2130772010;
        R$anim.mtrl_bottom_sheet_slide_in = 2130772011;
        R$anim.mtrl_bottom_sheet_slide_out = 2130772012;
        // The 44 fields span 2130771968 to 2130772013, which is 46 values, because of the two
        // skipped values above.
        R$anim.mtrl_card_lowers_interpolator = 2130772013;
    }
}
