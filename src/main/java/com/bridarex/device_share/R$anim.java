/*
 * Holds integer identifiers for animation resources, so code can pass a symbolic name to a
 * resource-loading call instead of a raw number. Each field is a public static int that is not
 * final, so it is not a compile-time constant: the value is read at run time and cannot be used as
 * a switch case label. Every id shares the 0x7f01 prefix, and the low part rises by one per entry
 * in name order.
 */
package com.bridarex.device_share;

/**
 * anim resource.
 */
public final class R$anim {
    /**
     * The first entry takes 0x7f010000 and each following field adds one, so abc_fade_out is
     * 0x7f010001 and abc_popup_enter is 0x7f010003.
     */
    public static int abc_fade_in=0x7f010000;
    public static int abc_fade_out=0x7f010001;
    public static int abc_grow_fade_in_from_bottom=0x7f010002;
    public static int abc_popup_enter=0x7f010003;
    public static int abc_popup_exit=0x7f010004;
    public static int abc_shrink_fade_out_from_bottom=0x7f010005;
    public static int abc_slide_in_bottom=0x7f010006;
    public static int abc_slide_in_top=0x7f010007;
    public static int abc_slide_out_bottom=0x7f010008;
    public static int abc_slide_out_top=0x7f010009;
    public static int abc_tooltip_enter=0x7f01000a;
    public static int abc_tooltip_exit=0x7f01000b;
    public static int btn_checkbox_to_checked_box_inner_merged_animation=0x7f01000c;
    public static int btn_checkbox_to_checked_box_outer_merged_animation=0x7f01000d;
    public static int btn_checkbox_to_checked_icon_null_animation=0x7f01000e;
    public static int btn_checkbox_to_unchecked_box_inner_merged_animation=0x7f01000f;
    public static int btn_checkbox_to_unchecked_check_path_merged_animation=0x7f010010;
    public static int btn_checkbox_to_unchecked_icon_null_animation=0x7f010011;
    public static int btn_radio_to_off_mtrl_dot_group_animation=0x7f010012;
    public static int btn_radio_to_off_mtrl_ring_outer_animation=0x7f010013;
    public static int btn_radio_to_off_mtrl_ring_outer_path_animation=0x7f010014;
    public static int btn_radio_to_on_mtrl_dot_group_animation=0x7f010015;
    public static int btn_radio_to_on_mtrl_ring_outer_animation=0x7f010016;
    public static int btn_radio_to_on_mtrl_ring_outer_path_animation=0x7f010017;
    public static int design_bottom_sheet_slide_in=0x7f010018;
    public static int design_bottom_sheet_slide_out=0x7f010019;
    public static int design_snackbar_in=0x7f01001a;
    public static int design_snackbar_out=0x7f01001b;
    public static int dialog_sheet_enter=0x7f01001c;
    public static int dialog_sheet_exit=0x7f01001d;
    public static int fragment_fast_out_extra_slow_in=0x7f01001e;
    /**
     * These four linear_indeterminate entries are named as interpolators yet sit in the 0x7f01
     * range, so they must be looked up through this class and not through R$interpolator.
     */
    public static int linear_indeterminate_line1_head_interpolator=0x7f01001f;
    public static int linear_indeterminate_line1_tail_interpolator=0x7f010020;
    public static int linear_indeterminate_line2_head_interpolator=0x7f010021;
    public static int linear_indeterminate_line2_tail_interpolator=0x7f010022;
    public static int m3_bottom_sheet_slide_in=0x7f010023;
    public static int m3_bottom_sheet_slide_out=0x7f010024;
    public static int m3_motion_fade_enter=0x7f010025;
    public static int m3_motion_fade_exit=0x7f010026;
    public static int m3_side_sheet_enter_from_left=0x7f010027;
    public static int m3_side_sheet_enter_from_right=0x7f010028;
    public static int m3_side_sheet_exit_to_left=0x7f010029;
    public static int m3_side_sheet_exit_to_right=0x7f01002a;
    public static int mtrl_bottom_sheet_slide_in=0x7f01002b;
    public static int mtrl_bottom_sheet_slide_out=0x7f01002c;
    public static int mtrl_card_lowers_interpolator=0x7f01002d;
    /**
     * The six push_ entries form in/out pairs for left, right and up, with consecutive ids
     * 0x7f01002e through 0x7f010033.
     */
    public static int push_left_in=0x7f01002e;
    public static int push_left_out=0x7f01002f;
    public static int push_right_in=0x7f010030;
    public static int push_right_out=0x7f010031;
    public static int push_up_in=0x7f010032;
    public static int push_up_out=0x7f010033;
    public static int snapshot_anim=0x7f010034;
    /**
     * The two ucrop_ entries end the range at 0x7f010036, so this class holds 55 ids, from 0x00 to
     * 0x36 in the low part.
     */
    public static int ucrop_loader_circle_path=0x7f010035;
    public static int ucrop_loader_circle_scale=0x7f010036;

    /**
     * The class has only static fields, so nothing needs an instance; the private constructor
     * blocks outside instantiation and final blocks subclassing.
     */
    private R$anim() {}
}
