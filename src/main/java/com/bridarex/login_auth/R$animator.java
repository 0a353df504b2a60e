/*
 * Holds integer identifiers for animator resources, covering property animations, state-list
 * animators and motion specs, which code can hand to Android's AnimatorInflater to build the
 * animator. Values share the upper half 0x7F02 and step by one per field in declaration order,
 * from 0x0000 to 0x0027, forty entries in all.
 */
package com.bridarex.login_auth;

/**
 * As in the other identifier holders here, the fields are mutable statics, so any assignment to
 * one changes what every later reader sees.
 */
public final class R$animator {
  public static int chevron_checked_unchecked = 0x7F020000;
  public static int chevron_unchecked_checked = 0x7F020001;
  public static int design_appbar_state_list_animator = 0x7F020002;
  public static int design_fab_hide_motion_spec = 0x7F020003;
  public static int design_fab_show_motion_spec = 0x7F020004;
  public static int fragment_close_enter = 0x7F020005;
  public static int fragment_close_exit = 0x7F020006;
  public static int fragment_fade_enter = 0x7F020007;
  public static int fragment_fade_exit = 0x7F020008;
  public static int fragment_open_enter = 0x7F020009;
  public static int fragment_open_exit = 0x7F02000A;
  public static int m3_appbar_state_list_animator = 0x7F02000B;
  public static int m3_btn_elevated_btn_state_list_anim = 0x7F02000C;
  public static int m3_btn_state_list_anim = 0x7F02000D;
  public static int m3_card_elevated_state_list_anim = 0x7F02000E;
  public static int m3_card_state_list_anim = 0x7F02000F;
  public static int m3_chip_state_list_anim = 0x7F020010;
  public static int m3_elevated_chip_state_list_anim = 0x7F020011;
  /**
   * The m3_ and mtrl_ prefixes each define the same extended FAB entries under distinct
   * identifiers. For example, m3_extended_fab_hide_motion_spec is 0x7F020014 while
   * mtrl_extended_fab_hide_motion_spec is 0x7F020021, so the prefix alone selects which resource
   * gets loaded.
   */
  public static int m3_extended_fab_change_size_collapse_motion_spec = 0x7F020012;
  public static int m3_extended_fab_change_size_expand_motion_spec = 0x7F020013;
  public static int m3_extended_fab_hide_motion_spec = 0x7F020014;
  public static int m3_extended_fab_show_motion_spec = 0x7F020015;
  public static int m3_extended_fab_state_list_animator = 0x7F020016;
  public static int m3_fab_state_list_animator = 0x7F020017;
  public static int m3_split_button_chevron_overshoot_interpolator = 0x7F020018;
  public static int m3_split_button_chevron_reverse_rotation = 0x7F020019;
  public static int m3_split_button_chevron_rotation = 0x7F02001A;
  public static int mtrl_btn_state_list_anim = 0x7F02001B;
  public static int mtrl_btn_unelevated_state_list_anim = 0x7F02001C;
  public static int mtrl_card_state_list_anim = 0x7F02001D;
  public static int mtrl_chip_state_list_anim = 0x7F02001E;
  public static int mtrl_extended_fab_change_size_collapse_motion_spec = 0x7F02001F;
  public static int mtrl_extended_fab_change_size_expand_motion_spec = 0x7F020020;
  public static int mtrl_extended_fab_hide_motion_spec = 0x7F020021;
  public static int mtrl_extended_fab_show_motion_spec = 0x7F020022;
  public static int mtrl_extended_fab_state_list_animator = 0x7F020023;
  public static int mtrl_fab_hide_motion_spec = 0x7F020024;
  public static int mtrl_fab_show_motion_spec = 0x7F020025;
  public static int mtrl_fab_transformation_sheet_collapse_spec = 0x7F020026;
  public static int mtrl_fab_transformation_sheet_expand_spec = 0x7F020027;

  /**
   * The private constructor keeps the class from being instantiated, since it exposes only static
   * fields.
   */
  private R$animator() {}
}
