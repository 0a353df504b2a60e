/*
 * Holds integer identifiers for interpolator resources under the 0x7f0c prefix, rising by one per
 * field in name order from 0x7f0c0000. The fields are non-final public static ints, so they are
 * read at run time, and a field gives the id used for loading an interpolator, not the
 * interpolator itself.
 */
package com.bridarex.device_share;

/**
 * interpolator resource.
 */
public final class R$interpolator {

    /**
     * The private constructor stops instances of this static-only holder.
     */
    private R$interpolator() {}

    /**
     * The _0 and _1 suffixes are part of the names; each numbered entry has its own id, such as
     * 0x7f0c0000 and 0x7f0c0001.
     */
    public static int btn_checkbox_checked_mtrl_animation_interpolator_0=0x7f0c0000;
    public static int btn_checkbox_checked_mtrl_animation_interpolator_1=0x7f0c0001;
    public static int btn_checkbox_unchecked_mtrl_animation_interpolator_0=0x7f0c0002;
    public static int btn_checkbox_unchecked_mtrl_animation_interpolator_1=0x7f0c0003;
    public static int btn_radio_to_off_mtrl_animation_interpolator_0=0x7f0c0004;
    public static int btn_radio_to_on_mtrl_animation_interpolator_0=0x7f0c0005;
    /**
     * fast_out_slow_in (0x7f0c0006) and mtrl_fast_out_slow_in (0x7f0c000f) are separate ids, so
     * choosing one or the other loads a different resource.
     */
    public static int fast_out_slow_in=0x7f0c0006;
    public static int m3_sys_motion_easing_emphasized=0x7f0c0007;
    public static int m3_sys_motion_easing_emphasized_accelerate=0x7f0c0008;
    public static int m3_sys_motion_easing_emphasized_decelerate=0x7f0c0009;
    public static int m3_sys_motion_easing_linear=0x7f0c000a;
    public static int m3_sys_motion_easing_standard=0x7f0c000b;
    public static int m3_sys_motion_easing_standard_accelerate=0x7f0c000c;
    public static int m3_sys_motion_easing_standard_decelerate=0x7f0c000d;
    public static int mtrl_fast_out_linear_in=0x7f0c000e;
    public static int mtrl_fast_out_slow_in=0x7f0c000f;
    public static int mtrl_linear=0x7f0c0010;
    /**
     * The last id is 0x7f0c0011, which gives 18 entries in this class.
     */
    public static int mtrl_linear_out_slow_in=0x7f0c0011;
}
