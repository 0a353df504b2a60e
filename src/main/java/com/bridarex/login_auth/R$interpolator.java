/*
 * Holds identifiers for interpolator resources under 0x7F0C, eighteen entries numbered 0x0000 to
 * 0x0011. Code passes them to AnimationUtils.loadInterpolator to obtain the easing curve an
 * animation follows.
 */
package com.bridarex.login_auth;

public final class R$interpolator {
  public static int btn_checkbox_checked_mtrl_animation_interpolator_0 = 0x7F0C0000;
  public static int btn_checkbox_checked_mtrl_animation_interpolator_1 = 0x7F0C0001;
  public static int btn_checkbox_unchecked_mtrl_animation_interpolator_0 = 0x7F0C0002;
  public static int btn_checkbox_unchecked_mtrl_animation_interpolator_1 = 0x7F0C0003;
  public static int btn_radio_to_off_mtrl_animation_interpolator_0 = 0x7F0C0004;
  public static int btn_radio_to_on_mtrl_animation_interpolator_0 = 0x7F0C0005;
  /**
   * fast_out_slow_in, mtrl_fast_out_slow_in and the m3_sys_motion_easing entries are distinct
   * identifiers. Changing the curve an animation uses means choosing another field here, not
   * editing a value.
   */
  public static int fast_out_slow_in = 0x7F0C0006;
  public static int m3_sys_motion_easing_emphasized = 0x7F0C0007;
  public static int m3_sys_motion_easing_emphasized_accelerate = 0x7F0C0008;
  public static int m3_sys_motion_easing_emphasized_decelerate = 0x7F0C0009;
  public static int m3_sys_motion_easing_linear = 0x7F0C000A;
  public static int m3_sys_motion_easing_standard = 0x7F0C000B;
  public static int m3_sys_motion_easing_standard_accelerate = 0x7F0C000C;
  public static int m3_sys_motion_easing_standard_decelerate = 0x7F0C000D;
  public static int mtrl_fast_out_linear_in = 0x7F0C000E;
  public static int mtrl_fast_out_slow_in = 0x7F0C000F;
  public static int mtrl_linear = 0x7F0C0010;
  public static int mtrl_linear_out_slow_in = 0x7F0C0011;

  /**
   * The private constructor prevents instantiation, leaving the static fields as the only way to
   * use the class.
   */
  private R$interpolator() {}
}
