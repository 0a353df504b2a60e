/*
 * Holds one int identifier per animator name in public static fields, all set by the static
 * initializer when the class is first used. Unlike the animation identifiers, these forty values
 * run without gaps from 2130837504 to 2130837543 in declaration order. Their range shares no value
 * with the other identifier classes shown, so within this program an ID from one class never
 * equals one from another.
 */
package com.bridarex.multiple_font;

/**
 * Final with a private constructor, so the class serves only as a holder for its static fields.
 */
public final class R$animator {
    /**
     * Mutable static fields: a write anywhere changes the value for all later readers. Because
     * they are not constant expressions, the compiler cannot inline them, so each read fetches the
     * field at run time.
     */
    public static int chevron_checked_unchecked;
    public static int chevron_unchecked_checked;
    public static int design_appbar_state_list_animator;
    public static int design_fab_hide_motion_spec;
    public static int design_fab_show_motion_spec;
    public static int fragment_close_enter;
    public static int fragment_close_exit;
    public static int fragment_fade_enter;
    public static int fragment_fade_exit;
    public static int fragment_open_enter;
    public static int fragment_open_exit;
    public static int m3_appbar_state_list_animator;
    public static int m3_btn_elevated_btn_state_list_anim;
    public static int m3_btn_state_list_anim;
    public static int m3_card_elevated_state_list_anim;
    public static int m3_card_state_list_anim;
    public static int m3_chip_state_list_anim;
    public static int m3_elevated_chip_state_list_anim;
    public static int m3_extended_fab_change_size_collapse_motion_spec;
    public static int m3_extended_fab_change_size_expand_motion_spec;
    public static int m3_extended_fab_hide_motion_spec;
    public static int m3_extended_fab_show_motion_spec;
    public static int m3_extended_fab_state_list_animator;
    public static int m3_fab_state_list_animator;
    public static int m3_split_button_chevron_overshoot_interpolator;
    public static int m3_split_button_chevron_reverse_rotation;
    public static int m3_split_button_chevron_rotation;
    public static int mtrl_btn_state_list_anim;
    public static int mtrl_btn_unelevated_state_list_anim;
    public static int mtrl_card_state_list_anim;
    public static int mtrl_chip_state_list_anim;
    public static int mtrl_extended_fab_change_size_collapse_motion_spec;
    public static int mtrl_extended_fab_change_size_expand_motion_spec;
    public static int mtrl_extended_fab_hide_motion_spec;
    public static int mtrl_extended_fab_show_motion_spec;
    public static int mtrl_extended_fab_state_list_animator;
    public static int mtrl_fab_hide_motion_spec;
    public static int mtrl_fab_show_motion_spec;
    public static int mtrl_fab_transformation_sheet_collapse_spec;
    public static int mtrl_fab_transformation_sheet_expand_spec;

    /**
     * Private so that the class is never instantiated.
     */
    private R$animator() {
    }

    static {
        // First value in the block. Each following assignment adds one, so
        // chevron_unchecked_checked gets 2130837505.
        R$animator.chevron_checked_unchecked = 2130837504;
        R$animator.chevron_unchecked_checked = 2130837505;
        R$animator.design_appbar_state_list_animator = 2130837506;
        R$animator.design_fab_hide_motion_spec = 2130837507;
        R$animator.design_fab_show_motion_spec = 2130837508;
        R$animator.fragment_close_enter = 2130837509;
        R$animator.fragment_close_exit = 2130837510;
        R$animator.fragment_fade_enter = 2130837511;
        R$animator.fragment_fade_exit = 2130837512;
        R$animator.fragment_open_enter = 2130837513;
        R$animator.fragment_open_exit = 2130837514;
        R$animator.m3_appbar_state_list_animator = 2130837515;
        R$animator.m3_btn_elevated_btn_state_list_anim = 2130837516;
        R$animator.m3_btn_state_list_anim = 2130837517;
        R$animator.m3_card_elevated_state_list_anim = 2130837518;
        R$animator.m3_card_state_list_anim = 2130837519;
        R$animator.m3_chip_state_list_anim = 2130837520;
        R$animator.m3_elevated_chip_state_list_anim = 2130837521;
        R$animator.m3_extended_fab_change_size_collapse_motion_spec = 2130837522;
        R$animator.m3_extended_fab_change_size_expand_motion_spec = 2130837523;
        R$animator.m3_extended_fab_hide_motion_spec = 2130837524;
        R$animator.m3_extended_fab_show_motion_spec = 2130837525;
        R$animator.m3_extended_fab_state_list_animator = 2130837526;
        R$animator.m3_fab_state_list_animator = 2130837527;
        R$animator.m3_split_button_chevron_overshoot_interpolator = 2130837528;
        R$animator.m3_split_button_chevron_reverse_rotation = 2130837529;
        R$animator.m3_split_button_chevron_rotation = 2130837530;
        R$animator.mtrl_btn_state_list_anim = 2130837531;
        R$animator.mtrl_btn_unelevated_state_list_anim = 2130837532;
        R$animator.mtrl_card_state_list_anim = 2130837533;
        R$animator.mtrl_chip_state_list_anim = 2130837534;
        R$animator.mtrl_extended_fab_change_size_collapse_motion_spec = 2130837535;
        R$animator.mtrl_extended_fab_change_size_expand_motion_spec = 2130837536;
        R$animator.mtrl_extended_fab_hide_motion_spec = 2130837537;
        R$animator.mtrl_extended_fab_show_motion_spec = 2130837538;
        R$animator.mtrl_extended_fab_state_list_animator = 2130837539;
        R$animator.mtrl_fab_hide_motion_spec = 2130837540;
        R$animator.mtrl_fab_show_motion_spec = 2130837541;
        R$animator.mtrl_fab_transformation_sheet_collapse_spec = 2130837542;
        // The last value, 2130837543, is 39 above the first, which matches forty fields with no
        // skipped values. Position offsets would therefore work here but not in the animation
        // class, and reading the named field does not depend on this layout at all.
        R$animator.mtrl_fab_transformation_sheet_expand_spec = 2130837543;
    }
}
