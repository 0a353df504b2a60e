/*
 * Holds a flat table of static int fields that map each name to a fixed number. Nothing here looks
 * a value up, checks it or links one field to another: callers read a field by name and get its
 * int. The fields are not final, so each read returns whatever the field holds at that moment, and
 * any code with access can overwrite it for every reader in the process. Fields appear in
 * ascending value order, which also matches the ASCII order of their names.
 */
package com.bridarex.res;

/**
 * The class is final and its only constructor is private, so it can't be subclassed or
 * instantiated from outside; all access goes through the static fields.
 */
public final class R$string {

  /**
   * Empty and private so the compiler adds no public default constructor; an instance would carry
   * no state anyway, since every field is static.
   */
  private R$string() {}

  /**
   * The abc_ fields run from 2131886103 to 2131886129 with no holes, 27 names for 27 consecutive
   * values. These are plain static ints, not constant expressions, so none of them can be a case
   * label in a switch; compare them with if/else or through a map instead.
   */
  public static int abc_action_bar_home_description = 2131886103;

  public static int abc_action_bar_up_description = 2131886104;

  public static int abc_action_menu_overflow_description = 2131886105;

  public static int abc_action_mode_done = 2131886106;

  public static int abc_activity_chooser_view_see_all = 2131886107;

  public static int abc_activitychooserview_choose_application = 2131886108;

  public static int abc_capital_off = 2131886109;

  public static int abc_capital_on = 2131886110;

  public static int abc_menu_alt_shortcut_label = 2131886111;

  public static int abc_menu_ctrl_shortcut_label = 2131886112;

  public static int abc_menu_delete_shortcut_label = 2131886113;

  public static int abc_menu_enter_shortcut_label = 2131886114;

  public static int abc_menu_function_shortcut_label = 2131886115;

  public static int abc_menu_meta_shortcut_label = 2131886116;

  public static int abc_menu_shift_shortcut_label = 2131886117;

  public static int abc_menu_space_shortcut_label = 2131886118;

  public static int abc_menu_sym_shortcut_label = 2131886119;

  public static int abc_prepend_shortcut_label = 2131886120;

  public static int abc_search_hint = 2131886121;

  public static int abc_searchview_description_clear = 2131886122;

  public static int abc_searchview_description_query = 2131886123;

  public static int abc_searchview_description_search = 2131886124;

  public static int abc_searchview_description_submit = 2131886125;

  public static int abc_searchview_description_voice = 2131886126;

  public static int abc_shareactionprovider_share_with = 2131886127;

  public static int abc_shareactionprovider_share_with_application = 2131886128;

  public static int abc_toolbar_collapse_description = 2131886129;

  /**
   * Values jump here: the last abc_ value is 2131886129 and this one is 2131886314. Never derive
   * one ID from a neighbour by adding an offset, since 2131886129 + 1 gives 2131886130, which no
   * field in this class holds.
   */
  public static int appbar_scrolling_view_behavior = 2131886314;

  /**
   * The baby3_ block has 39 fields, 2131886329 through 2131886367, each one more than the one
   * before. Because '3' sorts before '_', this block comes ahead of the baby_ai_ block in both
   * name and value order.
   */
  public static int baby3_body_temp_notify = 2131886329;

  public static int baby3_calibration = 2131886330;

  public static int baby3_click_calibration = 2131886331;

  public static int baby3_current_hum = 2131886332;

  public static int baby3_current_tem = 2131886333;

  public static int baby3_guide_hot_photo = 2131886334;

  public static int baby3_hot_photo = 2131886335;

  public static int baby3_hot_photo_close_tips = 2131886336;

  public static int baby3_hot_photo_closed = 2131886337;

  public static int baby3_hot_photo_room_temp_hight = 2131886338;

  public static int baby3_hot_photo_temp_monitoring = 2131886339;

  public static int baby3_hot_photo_temp_normal = 2131886340;

  public static int baby3_hot_photo_temp_prepare = 2131886341;

  public static int baby3_hot_photo_temp_x = 2131886342;

  public static int baby3_input_correct_value = 2131886343;

  public static int baby3_input_hum = 2131886344;

  public static int baby3_input_tem = 2131886345;

  public static int baby3_monitoring_sensitivity = 2131886346;

  public static int baby3_quilt_cover_monitor = 2131886347;

  public static int baby3_quilt_cover_monitor_close_tips = 2131886348;

  public static int baby3_quilt_cover_monitor_tips = 2131886349;

  public static int baby3_quilt_cover_notify = 2131886350;

  public static int baby3_setting_hight_quilt_cover = 2131886351;

  public static int baby3_setting_hight_spilt = 2131886352;

  public static int baby3_setting_low_quilt_cover = 2131886353;

  public static int baby3_setting_low_spilt = 2131886354;

  public static int baby3_setting_middle_quilt_cover = 2131886355;

  public static int baby3_setting_middle_spilt = 2131886356;

  public static int baby3_spit_monitor = 2131886357;

  public static int baby3_spit_monitor_install_tips = 2131886358;

  public static int baby3_spit_monitor_notify = 2131886359;

  public static int baby3_spit_monitor_tips = 2131886360;

  public static int baby3_temp_distance = 2131886361;

  public static int baby3_temp_distance_tips = 2131886362;

  public static int baby3_temp_distance_value = 2131886363;

  public static int baby3_temp_monitor = 2131886364;

  public static int baby3_temp_monitor_install_tips = 2131886365;

  public static int baby3_temp_monitor_tips = 2131886366;

  public static int baby3_title_beat = 2131886367;

  /**
   * The baby_ai_ block holds 36 contiguous values, 2131886433 to 2131886468. Between 2131886367
   * above and 2131886433 here lie 65 values that no field of this class holds.
   */
  public static int baby_ai_setting_adjustment = 2131886433;

  public static int baby_ai_setting_cry = 2131886434;

  public static int baby_ai_setting_face = 2131886435;

  public static int baby_ai_setting_fence = 2131886436;

  public static int baby_ai_setting_nine = 2131886437;

  public static int baby_ai_setting_nine_face = 2131886438;

  public static int baby_ai_setting_nine_fence = 2131886439;

  public static int baby_ai_setting_nine_tips = 2131886440;

  public static int baby_ai_setting_nine_title = 2131886441;

  public static int baby_ai_setting_recommend = 2131886442;

  public static int baby_ai_setting_six = 2131886443;

  public static int baby_ai_setting_six_face_sleep = 2131886444;

  public static int baby_ai_setting_six_sleep_detection = 2131886445;

  public static int baby_ai_setting_six_tips = 2131886446;

  public static int baby_ai_setting_six_title = 2131886447;

  public static int baby_ai_setting_sleep = 2131886448;

  public static int baby_ai_setting_three = 2131886449;

  public static int baby_ai_setting_three_fence_all_day = 2131886450;

  public static int baby_ai_setting_three_fence_area = 2131886451;

  public static int baby_ai_setting_three_tips = 2131886452;

  public static int baby_ai_setting_three_title = 2131886453;

  public static int baby_ai_setting_tips = 2131886454;

  public static int baby_ai_setting_title = 2131886455;

  public static int baby_ai_setting_zero = 2131886456;

  public static int baby_ai_setting_zero_cry_music = 2131886457;

  public static int baby_ai_setting_zero_cry_sensor = 2131886458;

  public static int baby_ai_setting_zero_cry_time = 2131886459;

  public static int baby_ai_setting_zero_face_all_day = 2131886460;

  public static int baby_ai_setting_zero_face_tips = 2131886461;

  public static int baby_ai_setting_zero_nine_sensor = 2131886462;

  public static int baby_ai_setting_zero_nine_time = 2131886463;

  public static int baby_ai_setting_zero_sleep_action = 2131886464;

  public static int baby_ai_setting_zero_sleep_detection = 2131886465;

  public static int baby_ai_setting_zero_sleep_tips = 2131886466;

  public static int baby_ai_setting_zero_tips = 2131886467;

  public static int baby_ai_setting_zero_title = 2131886468;

  /**
   * babypro2_ is the longest unbroken run in this class: 78 fields from 2131886740 to 2131886817,
   * since 2131886817 − 2131886740 = 77.
   */
  public static int babypro2_app_name = 2131886740;

  public static int babypro2_back_to_main = 2131886741;

  /**
   * Uppercase letters sort before lowercase in ASCII. So breath_PTZ_trace (2131886742) comes
   * before breath_detecting (2131886744), and the _tips variant of PTZ_trace takes 2131886743
   * between them.
   */
  public static int babypro2_breath_PTZ_trace = 2131886742;

  public static int babypro2_breath_PTZ_trace_tips = 2131886743;

  public static int babypro2_breath_detecting = 2131886744;

  public static int babypro2_breath_install_tips = 2131886745;

  public static int babypro2_breath_no_sleeping = 2131886746;

  public static int babypro2_breath_notice_help = 2131886747;

  public static int babypro2_breath_notice_setting = 2131886748;

  public static int babypro2_breath_notice_tips = 2131886749;

  public static int babypro2_breath_playing = 2131886750;

  public static int babypro2_breath_tips = 2131886751;

  public static int babypro2_clear_regional_privacy_protection = 2131886752;

  public static int babypro2_clear_regional_privacy_protection_tips = 2131886753;

  public static int babypro2_face_check_tips = 2131886754;

  public static int babypro2_face_monitor_install_tips = 2131886755;

  public static int babypro2_fence_check_tips = 2131886756;

  public static int babypro2_fence_invalid_tips = 2131886757;

  public static int babypro2_goto_fm = 2131886758;

  public static int babypro2_guide_breath = 2131886759;

  public static int babypro2_guide_moment = 2131886760;

  public static int babypro2_guide_review = 2131886761;

  public static int babypro2_guide_share = 2131886762;

  public static int babypro2_guide_sleep = 2131886763;

  public static int babypro2_guide_smart = 2131886764;

  public static int babypro2_main_using_tutorial = 2131886765;

  public static int babypro2_moment_setting_close = 2131886766;

  /**
   * A name sorts before any longer name it prefixes, and '_' sorts before 'v'. That gives the
   * order p (2131886767), then p_tips (2131886768), then pv (2131886769).
   */
  public static int babypro2_moment_setting_p = 2131886767;

  public static int babypro2_moment_setting_p_tips = 2131886768;

  public static int babypro2_moment_setting_pv = 2131886769;

  public static int babypro2_moment_setting_pv_tips = 2131886770;

  public static int babypro2_moment_setting_v = 2131886771;

  public static int babypro2_moment_setting_v_tips = 2131886772;

  public static int babypro2_more_event_remind_tips = 2131886773;

  public static int babypro2_no_picture = 2131886774;

  public static int babypro2_none_regional_privacy_protection = 2131886775;

  public static int babypro2_open_regional_privacy_protection_tips = 2131886776;

  public static int babypro2_parlor_caretime = 2131886777;

  public static int babypro2_parlor_caretime_info = 2131886778;

  public static int babypro2_regional_privacy_protection_content = 2131886779;

  public static int babypro2_regional_privacy_protection_title = 2131886780;

  public static int babypro2_rpp_check_tips = 2131886781;

  public static int babypro2_set_ai_face_tips = 2131886782;

  public static int babypro2_set_regional_privacy_protection = 2131886783;

  public static int babypro2_setting_ai = 2131886784;

  public static int babypro2_setting_alone_content = 2131886785;

  public static int babypro2_setting_alone_sleep = 2131886786;

  public static int babypro2_setting_alone_title = 2131886787;

  public static int babypro2_setting_base = 2131886788;

  public static int babypro2_setting_learning_content = 2131886789;

  public static int babypro2_setting_learning_error_content = 2131886790;

  public static int babypro2_setting_learning_error_title = 2131886791;

  public static int babypro2_setting_learning_purpose_content = 2131886792;

  public static int babypro2_setting_learning_purpose_title = 2131886793;

  public static int babypro2_setting_learning_start_content = 2131886794;

  public static int babypro2_setting_learning_start_title = 2131886795;

  public static int babypro2_setting_learning_title = 2131886796;

  public static int babypro2_setting_moment_album = 2131886797;

  public static int babypro2_setting_open_ptz_tips = 2131886798;

  public static int babypro2_setting_open_sleep = 2131886799;

  public static int babypro2_setting_parlor_content = 2131886800;

  public static int babypro2_setting_parlor_event_content = 2131886801;

  public static int babypro2_setting_parlor_event_title = 2131886802;

  public static int babypro2_setting_parlor_title = 2131886803;

  public static int babypro2_setting_sleep_content = 2131886804;

  public static int babypro2_setting_sleep_title = 2131886805;

  public static int babypro2_setting_sleep_use = 2131886806;

  public static int babypro2_setting_sleep_using = 2131886807;

  public static int babypro2_setting_wrong_sitting_detect_freq = 2131886808;

  public static int babypro2_setting_wrong_sitting_detect_sens = 2131886809;

  public static int babypro2_setting_wrong_sitting_push_content = 2131886810;

  public static int babypro2_setting_wrong_sitting_push_title = 2131886811;

  public static int babypro2_setting_wrong_sitting_test = 2131886812;

  public static int babypro2_setting_wrong_sitting_title = 2131886813;

  public static int babypro2_setting_wrong_sitting_voice_tips = 2131886814;

  public static int babypro2_smile_capture_tips = 2131886815;

  public static int babypro2_smile_dialog_tips = 2131886816;

  public static int babypro2_title_beat = 2131886817;

  /**
   * bottom_sheet_behavior (2131886855) sorts ahead of the bottomsheet_ fields at 2131886856 to
   * 2131886859 because '_' is lower than 's'. The two spellings are distinct fields, and reading
   * one never yields the other's value.
   */
  public static int bottom_sheet_behavior = 2131886855;

  public static int bottomsheet_action_collapse = 2131886856;

  public static int bottomsheet_action_expand = 2131886857;

  public static int bottomsheet_action_expand_halfway = 2131886858;

  public static int bottomsheet_drag_handle_content_description = 2131886859;

  /**
   * calibration and its eleven calibration_ variants fill 2131886869 to 2131886880 without gaps,
   * with the bare name first because a prefix sorts before any longer name.
   */
  public static int calibration = 2131886869;

  public static int calibration_begin_tips = 2131886870;

  public static int calibration_confirm = 2131886871;

  public static int calibration_distance = 2131886872;

  public static int calibration_failed = 2131886873;

  public static int calibration_input_error = 2131886874;

  public static int calibration_input_hint = 2131886875;

  public static int calibration_repeat_tips = 2131886876;

  public static int calibration_successful = 2131886877;

  public static int calibration_temp_data = 2131886878;

  public static int calibration_temp_now = 2131886879;

  public static int calibration_temp_real = 2131886880;

  /**
   * call_notification_ covers 2131886882 to 2131886888. The value 2131886881 sits between
   * calibration_temp_real and this block and belongs to no field here.
   */
  public static int call_notification_answer_action = 2131886882;

  public static int call_notification_answer_video_action = 2131886883;

  public static int call_notification_decline_action = 2131886884;

  public static int call_notification_hang_up_action = 2131886885;

  public static int call_notification_incoming_text = 2131886886;

  public static int call_notification_ongoing_text = 2131886887;

  public static int call_notification_screening_text = 2131886888;

  /**
   * change_route_success (2131886921) and the three character_counter_ fields (2131886922 to
   * 2131886924) form one unbroken run. clear_text_end_icon_content_description then jumps to
   * 2131886935.
   */
  public static int change_route_success = 2131886921;

  public static int character_counter_content_description = 2131886922;

  public static int character_counter_overflowed_content_description = 2131886923;

  public static int character_counter_pattern = 2131886924;

  public static int clear_text_end_icon_content_description = 2131886935;

  /**
   * The common_ block is not contiguous. common_completed is 2131887045 and the next field,
   * common_distance_unit_km, is 2131887050, so 2131887046 to 2131887049 are absent. From there
   * through common_time_unit_year the run is unbroken up to 2131887061.
   */
  public static int common_completed = 2131887045;

  public static int common_distance_unit_km = 2131887050;

  public static int common_got_it = 2131887051;

  public static int common_save_success = 2131887052;

  public static int common_time_this_month = 2131887053;

  public static int common_time_this_week = 2131887054;

  public static int common_time_this_year = 2131887055;

  public static int common_time_unit_day = 2131887056;

  public static int common_time_unit_hour = 2131887057;

  public static int common_time_unit_minute = 2131887058;

  public static int common_time_unit_month = 2131887059;

  public static int common_time_unit_second = 2131887060;

  public static int common_time_unit_year = 2131887061;

  /**
   * This field stands alone, with 2131887061 before it and 2131887197 after. A short alphabetic
   * distance between names says nothing about the distance between their values.
   */
  public static int device_connecting = 2131887123;

  public static int dialog_title_choice_hour = 2131887197;

  public static int dialog_title_choice_minutes = 2131887198;

  public static int download_successful = 2131887388;

  /**
   * The two error_ fields are adjacent at 2131887399 and 2131887400.
   * exposed_dropdown_menu_content_description follows at 2131887405, leaving 2131887401 to
   * 2131887404 unheld here.
   */
  public static int error_a11y_label = 2131887399;

  public static int error_icon_content_description = 2131887400;

  public static int exposed_dropdown_menu_content_description = 2131887405;

  /**
   * The fab_ pair takes 2131887406 and 2131887407, directly after
   * exposed_dropdown_menu_content_description.
   */
  public static int fab_transformation_scrim_behavior = 2131887406;

  public static int fab_transformation_sheet_behavior = 2131887407;

  /**
   * The file_ fields take six consecutive values, 2131887426 to 2131887431. Since '_' sorts before
   * 'e', file_download_fail and both file_download_success_ fields come before file_downloaded and
   * file_downloading.
   */
  public static int file_download_fail = 2131887426;

  public static int file_download_success_to_album = 2131887427;

  public static int file_download_success_to_library = 2131887428;

  public static int file_downloaded = 2131887429;

  public static int file_downloading = 2131887430;

  public static int file_not_found = 2131887431;

  /**
   * hide_bottom_view_on_scroll_behavior, icon_content_description and item_view_role_description
   * are isolated values: 2131887553, 2131887592 and 2131887604.
   */
  public static int hide_bottom_view_on_scroll_behavior = 2131887553;

  public static int icon_content_description = 2131887592;

  public static int item_view_role_description = 2131887604;

  /**
   * The m3_ block has 17 contiguous values, 2131887635 to 2131887651. It sorts ahead of material_
   * because the digit '3' precedes the letter 'a'.
   */
  public static int m3_exceed_max_badge_text_suffix = 2131887635;

  public static int m3_loading_indicator_content_description = 2131887636;

  public static int m3_ref_typeface_brand_medium = 2131887637;

  public static int m3_ref_typeface_brand_regular = 2131887638;

  public static int m3_ref_typeface_plain_medium = 2131887639;

  public static int m3_ref_typeface_plain_regular = 2131887640;

  public static int m3_sys_motion_easing_emphasized = 2131887641;

  public static int m3_sys_motion_easing_emphasized_accelerate = 2131887642;

  public static int m3_sys_motion_easing_emphasized_decelerate = 2131887643;

  public static int m3_sys_motion_easing_emphasized_path_data = 2131887644;

  public static int m3_sys_motion_easing_legacy = 2131887645;

  public static int m3_sys_motion_easing_legacy_accelerate = 2131887646;

  public static int m3_sys_motion_easing_legacy_decelerate = 2131887647;

  public static int m3_sys_motion_easing_linear = 2131887648;

  public static int m3_sys_motion_easing_standard = 2131887649;

  public static int m3_sys_motion_easing_standard_accelerate = 2131887650;

  public static int m3_sys_motion_easing_standard_decelerate = 2131887651;

  /**
   * The material_ block has 22 contiguous values, 2131887654 to 2131887675. It starts two values
   * past the end of m3_ (2131887651), so 2131887652 and 2131887653 belong to no field here.
   */
  public static int material_clock_display_divider = 2131887654;

  public static int material_clock_toggle_content_description = 2131887655;

  public static int material_hour_24h_suffix = 2131887656;

  public static int material_hour_selection = 2131887657;

  public static int material_hour_suffix = 2131887658;

  public static int material_minute_selection = 2131887659;

  public static int material_minute_suffix = 2131887660;

  public static int material_motion_easing_accelerated = 2131887661;

  public static int material_motion_easing_decelerated = 2131887662;

  public static int material_motion_easing_emphasized = 2131887663;

  public static int material_motion_easing_linear = 2131887664;

  public static int material_motion_easing_standard = 2131887665;

  public static int material_slider_range_end = 2131887666;

  public static int material_slider_range_start = 2131887667;

  public static int material_slider_value = 2131887668;

  public static int material_timepicker_am = 2131887669;

  public static int material_timepicker_clock_mode_description = 2131887670;

  public static int material_timepicker_hour = 2131887671;

  public static int material_timepicker_minute = 2131887672;

  public static int material_timepicker_pm = 2131887673;

  public static int material_timepicker_select_time = 2131887674;

  public static int material_timepicker_text_input_mode_description = 2131887675;

  /**
   * Like every field here, media_cache_max is just an int, 2131887679, in the same ascending
   * sequence. Nothing in this class reads it, checks it or ties it to any size.
   */
  public static int media_cache_max = 2131887679;

  public static int more = 2131887707;

  /**
   * mtrl_ is the second-longest run in the class: 66 fields, 2131887712 to 2131887777, unbroken.
   */
  public static int mtrl_badge_numberless_content_description = 2131887712;

  public static int mtrl_button_collapsed_content_description = 2131887713;

  public static int mtrl_button_expanded_content_description = 2131887714;

  /**
   * The checkbox_button_icon_path_ fields precede the checkbox_button_path_ fields because 'i'
   * sorts before 'p'.
   */
  public static int mtrl_checkbox_button_icon_path_checked = 2131887715;

  public static int mtrl_checkbox_button_icon_path_group_name = 2131887716;

  public static int mtrl_checkbox_button_icon_path_indeterminate = 2131887717;

  public static int mtrl_checkbox_button_icon_path_name = 2131887718;

  public static int mtrl_checkbox_button_path_checked = 2131887719;

  public static int mtrl_checkbox_button_path_group_name = 2131887720;

  public static int mtrl_checkbox_button_path_name = 2131887721;

  public static int mtrl_checkbox_button_path_unchecked = 2131887722;

  public static int mtrl_checkbox_state_description_checked = 2131887723;

  public static int mtrl_checkbox_state_description_indeterminate = 2131887724;

  public static int mtrl_checkbox_state_description_unchecked = 2131887725;

  public static int mtrl_chip_close_icon_content_description = 2131887726;

  public static int mtrl_exceed_max_badge_number_content_description = 2131887727;

  public static int mtrl_exceed_max_badge_number_suffix = 2131887728;

  public static int mtrl_picker_a11y_next_month = 2131887729;

  public static int mtrl_picker_a11y_prev_month = 2131887730;

  public static int mtrl_picker_announce_current_range_selection = 2131887731;

  public static int mtrl_picker_announce_current_selection = 2131887732;

  public static int mtrl_picker_announce_current_selection_none = 2131887733;

  public static int mtrl_picker_cancel = 2131887734;

  public static int mtrl_picker_confirm = 2131887735;

  public static int mtrl_picker_date_header_selected = 2131887736;

  public static int mtrl_picker_date_header_title = 2131887737;

  public static int mtrl_picker_date_header_unselected = 2131887738;

  public static int mtrl_picker_day_of_week_column_header = 2131887739;

  public static int mtrl_picker_end_date_description = 2131887740;

  public static int mtrl_picker_invalid_format = 2131887741;

  public static int mtrl_picker_invalid_format_example = 2131887742;

  public static int mtrl_picker_invalid_format_use = 2131887743;

  public static int mtrl_picker_invalid_range = 2131887744;

  public static int mtrl_picker_navigate_to_current_year_description = 2131887745;

  public static int mtrl_picker_navigate_to_year_description = 2131887746;

  public static int mtrl_picker_out_of_range = 2131887747;

  public static int mtrl_picker_range_header_only_end_selected = 2131887748;

  public static int mtrl_picker_range_header_only_start_selected = 2131887749;

  public static int mtrl_picker_range_header_selected = 2131887750;

  public static int mtrl_picker_range_header_title = 2131887751;

  public static int mtrl_picker_range_header_unselected = 2131887752;

  public static int mtrl_picker_save = 2131887753;

  public static int mtrl_picker_start_date_description = 2131887754;

  public static int mtrl_picker_text_input_date_hint = 2131887755;

  public static int mtrl_picker_text_input_date_range_end_hint = 2131887756;

  public static int mtrl_picker_text_input_date_range_start_hint = 2131887757;

  public static int mtrl_picker_text_input_day_abbr = 2131887758;

  public static int mtrl_picker_text_input_month_abbr = 2131887759;

  public static int mtrl_picker_text_input_year_abbr = 2131887760;

  public static int mtrl_picker_today_description = 2131887761;

  public static int mtrl_picker_toggle_to_calendar_input_mode = 2131887762;

  public static int mtrl_picker_toggle_to_day_selection = 2131887763;

  public static int mtrl_picker_toggle_to_text_input_mode = 2131887764;

  public static int mtrl_picker_toggle_to_year_selection = 2131887765;

  public static int mtrl_picker_toggled_to_day_selection = 2131887766;

  public static int mtrl_picker_toggled_to_year_selection = 2131887767;

  /**
   * The mtrl_switch_ fields end at 2131887775 with mtrl_switch_track_path. The two
   * mtrl_timepicker_ fields take the last values of the run, 2131887776 and 2131887777.
   */
  public static int mtrl_switch_thumb_group_name = 2131887768;

  public static int mtrl_switch_thumb_path_checked = 2131887769;

  public static int mtrl_switch_thumb_path_morphing = 2131887770;

  public static int mtrl_switch_thumb_path_name = 2131887771;

  public static int mtrl_switch_thumb_path_pressed = 2131887772;

  public static int mtrl_switch_thumb_path_unchecked = 2131887773;

  public static int mtrl_switch_track_decoration_path = 2131887774;

  public static int mtrl_switch_track_path = 2131887775;

  public static int mtrl_timepicker_cancel = 2131887776;

  public static int mtrl_timepicker_confirm = 2131887777;

  /**
   * The nav_rail_ pair is adjacent at 2131887800 and 2131887801, and no_data follows at
   * 2131887808.
   */
  public static int nav_rail_collapsed_a11y_label = 2131887800;

  public static int nav_rail_expanded_a11y_label = 2131887801;

  public static int no_data = 2131887808;

  public static int password_toggle_content_description = 2131887840;

  /**
   * The path_ fields hold 2131887842 to 2131887845. They skip 2131887841, which comes right after
   * password_toggle_content_description at 2131887840.
   */
  public static int path_password_eye = 2131887842;

  public static int path_password_eye_mask_strike_through = 2131887843;

  public static int path_password_eye_mask_visible = 2131887844;

  public static int path_password_strike_through = 2131887845;

  /**
   * search_menu_title and the searchbar_ and searchview_ fields share one unbroken run, 2131888029
   * to 2131888032. '_' sorts below both 'b' and 'v', which puts search_menu_title first.
   */
  public static int search_menu_title = 2131888029;

  public static int searchbar_scrolling_view_behavior = 2131888030;

  public static int searchview_clear_text_content_description = 2131888031;

  public static int searchview_navigation_content_description = 2131888032;

  /**
   * The side_sheet_ pair takes 2131888133 and 2131888134, and
   * status_bar_notification_info_overflow follows alone at 2131888182.
   */
  public static int side_sheet_accessibility_pane_title = 2131888133;

  public static int side_sheet_behavior = 2131888134;

  public static int status_bar_notification_info_overflow = 2131888182;

  /**
   * The toast_ fields hold 2131888216 to 2131888218, in the name order record_fail, record_ok,
   * snapshot_ok.
   */
  public static int toast_record_fail = 2131888216;

  public static int toast_record_ok = 2131888217;

  public static int toast_snapshot_ok = 2131888218;

  /**
   * video_downloading is 2131888243 and video_loading is 2131888245, so 2131888244 lies inside the
   * video_ range with no field here. video_recording_not_switch, at 2131888246, is the largest
   * value in the class.
   */
  public static int video_downloading = 2131888243;

  public static int video_loading = 2131888245;

  public static int video_recording_not_switch = 2131888246;
}
