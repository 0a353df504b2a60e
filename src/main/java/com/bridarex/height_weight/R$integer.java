/*
 * Holds integer identifiers for integer resources such as durations, counts, line limits and alpha
 * values, one static field each. A field's value is an id, not the duration or count itself; the
 * actual number must be resolved from the app's resources through that id. The values run from
 * 0x7f0b0000 to 0x7f0b0047 in name order with no gaps. Like the sibling tables, the fields are not
 * final, so they are not compile-time constants and cannot be used as switch case labels.
 */
package com.bridarex.height_weight;

/**
 * Integer数值R文件
 */
public final class R$integer {

    /**
     * Activity默认打开动画时长
     */
    public static int abc_config_activityDefaultDur = 0x7f0b0000;
    /**
     * Activity短时动画打开时长
     */
    public static int abc_config_activityShortDur = 0x7f0b0001;
    /**
     * 应用栏高度动画的持续时间
     */
    public static int app_bar_elevation_anim_duration = 0x7f0b0002;
    /**
     * 底部弹出页动画时长
     */
    public static int bottom_sheet_slide_duration = 0x7f0b0003;
    /**
     * 取消用户输入控件按钮图片的透明度
     */
    public static int cancel_button_image_alpha = 0x7f0b0004;
    /**
     * Tooltip动画时长
     */
    public static int config_tooltipAnimTime = 0x7f0b0005;
    /**
     * 底部提示条显示的最大行数
     */
    public static int design_snackbar_text_max_lines = 0x7f0b0006;
    /**
     * Tabs中indicator滚动到新的tab所需要的时间（以毫秒为单位）
     */
    public static int design_tab_indicator_anim_duration_ms = 0x7f0b0007;
    /**
     * 密码切换隐藏
     */
    public static int hide_password_duration = 0x7f0b0008;
    /**
     * The fields from here through mtrl_view_visible carry no doc comment. Like every field here,
     * each holds a resource id rather than the value its name describes, so m3_badge_max_number is
     * 0x7f0b0009, not a badge limit.
     */
    public static int m3_badge_max_number = 0x7f0b0009;
    public static int m3_btn_anim_delay_ms = 0x7f0b000a;
    public static int m3_btn_anim_duration_ms = 0x7f0b000b;
    public static int m3_card_anim_delay_ms = 0x7f0b000c;
    public static int m3_card_anim_duration_ms = 0x7f0b000d;
    public static int m3_chip_anim_duration = 0x7f0b000e;
    /**
     * The m3_sys_motion_duration entries form four tiers (short, medium, long and extra_long) of
     * four steps each, sixteen ids from 0x7f0b000f to 0x7f0b001e. Because they are ordered by
     * name, extra_long sorts before long and short comes last.
     */
    public static int m3_sys_motion_duration_extra_long1 = 0x7f0b000f;
    public static int m3_sys_motion_duration_extra_long2 = 0x7f0b0010;
    public static int m3_sys_motion_duration_extra_long3 = 0x7f0b0011;
    public static int m3_sys_motion_duration_extra_long4 = 0x7f0b0012;
    public static int m3_sys_motion_duration_long1 = 0x7f0b0013;
    public static int m3_sys_motion_duration_long2 = 0x7f0b0014;
    public static int m3_sys_motion_duration_long3 = 0x7f0b0015;
    public static int m3_sys_motion_duration_long4 = 0x7f0b0016;
    public static int m3_sys_motion_duration_medium1 = 0x7f0b0017;
    public static int m3_sys_motion_duration_medium2 = 0x7f0b0018;
    public static int m3_sys_motion_duration_medium3 = 0x7f0b0019;
    public static int m3_sys_motion_duration_medium4 = 0x7f0b001a;
    public static int m3_sys_motion_duration_short1 = 0x7f0b001b;
    public static int m3_sys_motion_duration_short2 = 0x7f0b001c;
    public static int m3_sys_motion_duration_short3 = 0x7f0b001d;
    public static int m3_sys_motion_duration_short4 = 0x7f0b001e;
    public static int m3_sys_motion_path = 0x7f0b001f;
    /**
     * The corner family entries also follow name order, so extra_extra_large precedes extra_large
     * and each increased variant sits right after its base size. Their order says nothing about
     * actual corner size.
     */
    public static int m3_sys_shape_corner_extra_extra_large_corner_family = 0x7f0b0020;
    public static int m3_sys_shape_corner_extra_large_corner_family = 0x7f0b0021;
    public static int m3_sys_shape_corner_extra_large_increased_corner_family = 0x7f0b0022;
    public static int m3_sys_shape_corner_extra_small_corner_family = 0x7f0b0023;
    public static int m3_sys_shape_corner_full_corner_family = 0x7f0b0024;
    public static int m3_sys_shape_corner_large_corner_family = 0x7f0b0025;
    public static int m3_sys_shape_corner_large_increased_corner_family = 0x7f0b0026;
    public static int m3_sys_shape_corner_medium_corner_family = 0x7f0b0027;
    public static int m3_sys_shape_corner_small_corner_family = 0x7f0b0028;
    public static int material_motion_duration_long_1 = 0x7f0b0029;
    public static int material_motion_duration_long_2 = 0x7f0b002a;
    public static int material_motion_duration_medium_1 = 0x7f0b002b;
    public static int material_motion_duration_medium_2 = 0x7f0b002c;
    public static int material_motion_duration_short_1 = 0x7f0b002d;
    public static int material_motion_duration_short_2 = 0x7f0b002e;
    public static int material_motion_path = 0x7f0b002f;
    public static int mtrl_badge_max_character_count = 0x7f0b0030;
    public static int mtrl_btn_anim_delay_ms = 0x7f0b0031;
    public static int mtrl_btn_anim_duration_ms = 0x7f0b0032;
    public static int mtrl_calendar_header_orientation = 0x7f0b0033;
    public static int mtrl_calendar_selection_text_lines = 0x7f0b0034;
    public static int mtrl_calendar_year_selector_span = 0x7f0b0035;
    public static int mtrl_card_anim_delay_ms = 0x7f0b0036;
    public static int mtrl_card_anim_duration_ms = 0x7f0b0037;
    public static int mtrl_chip_anim_duration = 0x7f0b0038;
    public static int mtrl_switch_thumb_motion_duration = 0x7f0b0039;
    public static int mtrl_switch_thumb_post_morphing_duration = 0x7f0b003a;
    public static int mtrl_switch_thumb_pre_morphing_duration = 0x7f0b003b;
    public static int mtrl_switch_thumb_pressed_duration = 0x7f0b003c;
    public static int mtrl_switch_thumb_viewport_center_coordinate = 0x7f0b003d;
    public static int mtrl_switch_thumb_viewport_size = 0x7f0b003e;
    public static int mtrl_switch_track_viewport_height = 0x7f0b003f;
    public static int mtrl_switch_track_viewport_width = 0x7f0b0040;
    public static int mtrl_tab_indicator_anim_duration_ms = 0x7f0b0041;
    /**
     * The ids mtrl_view_gone, mtrl_view_invisible and mtrl_view_visible are consecutive, from
     * 0x7f0b0042 to 0x7f0b0044. They are not the View visibility constants themselves; any
     * visibility value has to come from resolving the id.
     */
    public static int mtrl_view_gone = 0x7f0b0042;
    public static int mtrl_view_invisible = 0x7f0b0043;
    public static int mtrl_view_visible = 0x7f0b0044;
    /**
     * 密码显示
     */
    public static int show_password_duration = 0x7f0b0045;
    /**
     * 状态栏消息显示的最大条数
     */
    public static int status_bar_notification_info_maxnum = 0x7f0b0046;
    /**
     * 图像裁剪加载动画时长
     */
    public static int ucrop_progress_loading_anim_time = 0x7f0b0047;

    /**
     * The private constructor prevents instances; the table is reached only through static access.
     */
    private R$integer() {
    }
}
