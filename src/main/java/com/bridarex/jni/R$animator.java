/*
 * Maps each named animator entry to an int identifier through public static fields set once by the
 * static initializer when the class is first initialized. Callers read the fields and pass the
 * ints on. The class has no methods besides a private constructor and keeps no other state. Its 40
 * values run one apart from 2130837504 to 2130837543. That range does not overlap the values in
 * R$anim, whose highest is 2130772011.
 */
package com.bridarex.jni;

/**
 * Final with a private constructor, so it can't be subclassed or instantiated.
 */
public final class R$animator {

  /**
   * The fields are non-final statics, so they are read at run time rather than treated as
   * constants, and they cannot serve as switch case labels.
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

  static {
    // Each assignment is the previous value plus one, in the same order as the declarations above:
    // fragment_close_enter, the sixth field, is 2130837504 + 5 = 2130837509.
    chevron_checked_unchecked = 2130837504;
    chevron_unchecked_checked = 2130837505;
    design_appbar_state_list_animator = 2130837506;
    design_fab_hide_motion_spec = 2130837507;
    design_fab_show_motion_spec = 2130837508;
    fragment_close_enter = 2130837509;
    fragment_close_exit = 2130837510;
    fragment_fade_enter = 2130837511;
    fragment_fade_exit = 2130837512;
    fragment_open_enter = 2130837513;
    fragment_open_exit = 2130837514;
    // The m3_ group starts at 2130837515, with no gap after fragment_open_exit at 2130837514.
    m3_appbar_state_list_animator = 2130837515;
    m3_btn_elevated_btn_state_list_anim = 2130837516;
    m3_btn_state_list_anim = 2130837517;
    m3_card_elevated_state_list_anim = 2130837518;
    m3_card_state_list_anim = 2130837519;
    m3_chip_state_list_anim = 2130837520;
    m3_elevated_chip_state_list_anim = 2130837521;
    m3_extended_fab_change_size_collapse_motion_spec = 2130837522;
    m3_extended_fab_change_size_expand_motion_spec = 2130837523;
    m3_extended_fab_hide_motion_spec = 2130837524;
    m3_extended_fab_show_motion_spec = 2130837525;
    m3_extended_fab_state_list_animator = 2130837526;
    m3_fab_state_list_animator = 2130837527;
    m3_split_button_chevron_overshoot_interpolator = 2130837528;
    m3_split_button_chevron_reverse_rotation = 2130837529;
    m3_split_button_chevron_rotation = 2130837530;
    // The mtrl_ group likewise follows straight on from m3_split_button_chevron_rotation at
    // 2130837530.
    mtrl_btn_state_list_anim = 2130837531;
    mtrl_btn_unelevated_state_list_anim = 2130837532;
    mtrl_card_state_list_anim = 2130837533;
    mtrl_chip_state_list_anim = 2130837534;
    mtrl_extended_fab_change_size_collapse_motion_spec = 2130837535;
    mtrl_extended_fab_change_size_expand_motion_spec = 2130837536;
    mtrl_extended_fab_hide_motion_spec = 2130837537;
    mtrl_extended_fab_show_motion_spec = 2130837538;
    mtrl_extended_fab_state_list_animator = 2130837539;
    mtrl_fab_hide_motion_spec = 2130837540;
    mtrl_fab_show_motion_spec = 2130837541;
    mtrl_fab_transformation_sheet_collapse_spec = 2130837542;
    // The last value is 2130837504 + 39, one per field for 40 fields; any field left without an
    // assignment here stays 0.
    mtrl_fab_transformation_sheet_expand_spec = 2130837543;
  }

  /**
   * Exists only to block instances.
   */
  private R$animator() {}
}
