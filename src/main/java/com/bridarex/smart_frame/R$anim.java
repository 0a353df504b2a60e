/*
 * Maps each animation resource name to the int ID that the Android resource system uses to find
 * it, so code passes these fields wherever an animation resource ID is expected instead of raw
 * numbers. Each ID follows the standard 0xPPTTEEEE layout: the top byte is the package (0x7f), the
 * next byte is the resource type (0x01 for every field here), and the low 16 bits are the entry
 * index. The fields are plain static ints, not final, so they are not constant expressions and
 * Java rejects them as case labels in a switch.
 */
package com.bridarex.smart_frame;

public final class R$anim {
    /**
     * Entry index 0 of the type; the indexes in this class run without gaps from 0x0000 upward,
     * one per field in declaration order.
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
    /**
     * The push_ fields start at entry 0x2e, and left, right and up each come as an in/out pair
     * with consecutive IDs, so each in is one less than its matching out.
     */
    public static int push_left_in = 0x7f01002e;
    public static int push_left_out = 0x7f01002f;
    public static int push_right_in = 0x7f010030;
    public static int push_right_out = 0x7f010031;
    public static int push_up_in = 0x7f010032;
    public static int push_up_out = 0x7f010033;
    public static int snapshot_anim = 0x7f010034;
    public static int ucrop_loader_circle_path = 0x7f010035;
    /**
     * Last entry: 0x7f010036 is package 0x7f, type 0x01 and entry 0x36 = 54, which is the 55th
     * field counting from abc_fade_in at entry 0.
     */
    public static int ucrop_loader_circle_scale = 0x7f010036;

    /**
     * Private so the class is never instantiated; it only holds static IDs.
     */
    private R$anim() {
    }
}
