/*
 * Holds a fixed table of named int identifiers for string resources. Each public static field
 * pairs one name with one int, and nothing in the class computes, checks or links those values.
 * The class is only read through its fields and is never instantiated. Fields are listed in
 * code-point order of their names, and each value is larger than the one on the line above, from
 * 2131886080 at the top to 2131888396 at the bottom. There is no shared logic and no required call
 * order; the runtime initializes the class on the first read of any field.
 */
package com.bridarex.feed_diary;

/**
 * Declared final, so no subclass can exist and every use names R$string directly. All 1521 fields
 * are static and receive their values during the class's static initialization, in declaration
 * order. The runtime completes that initialization before the first field read from outside the
 * class returns, so such a read never sees the default 0.
 */
public final class R$string {

    /**
     * The empty private constructor stops other classes from creating an instance, and nothing
     * here calls it. With no per-instance state, every field is reached by class name, as
     * R$string.Ok or R$string.loading.
     */
    private R$string() {}

    /**
     * No field here is final, so none is a compile-time constant. The compiler does not copy these
     * values into calling classes, and every use loads the field at run time. A field also cannot
     * be a case label in a switch, because a label needs a constant expression, so code that
     * branches on these identifiers must compare with if/else. This first run holds the 17 names
     * that begin with an uppercase letter, 2131886080 through 2131886100. They come before every
     * lowercase name because uppercase letters have lower code points.
     */
    public static int Active_Time = 2131886080;
    public static int Cancel = 2131886081;
    public static int Clips = 2131886082;
    /**
     * Values are not contiguous. Clips holds 2131886082, this field holds 2131886084, and no field
     * in the class holds 2131886083. In this first run, 17 names spread over the 21 values from
     * 2131886080 to 2131886100, so a name's position cannot be added to the first value to find
     * its identifier. For example, Forget_Password is at position 3 counting from 0, and
     * 2131886080 plus 3 gives 2131886083, which belongs to no field.
     */
    public static int Forget_Password = 2131886084;
    public static int Log_in_again = 2131886085;
    public static int NoCard = 2131886087;
    public static int Ok = 2131886088;
    /**
     * PrivacyPolicy and Privacy_Policy are separate fields with separate values, 2131886091 and
     * 2131886092, so swapping one name for the other refers to a different entry. The run-together
     * name sorts first: after the shared "Privacy", 'P' (0x50) is below '_' (0x5F). The two values
     * 2131886089 and 2131886090 just above are held by no field.
     */
    public static int PrivacyPolicy = 2131886091;
    public static int Privacy_Policy = 2131886092;
    public static int Recommendation = 2131886093;
    public static int Register = 2131886094;
    public static int Reset_WiFi = 2131886095;
    public static int Setting = 2131886096;
    public static int Share = 2131886097;
    /**
     * The same rule orders UserAgreement (2131886098), UserPermission (2131886099) and
     * User_Agreement (2131886100). After the shared "User", both 'A' and 'P' come before '_', so
     * the underscore form lands last, two values after UserAgreement.
     */
    public static int UserAgreement = 2131886098;
    public static int UserPermission = 2131886099;
    public static int User_Agreement = 2131886100;
    /**
     * The abc_ names form an unbroken run of 27 fields on the 27 values 2131886103 to 2131886129.
     * Only inside such a run does a value minus the run's first value give the field's offset. For
     * abc_search_hint, 2131886121 minus 2131886103 gives 18, its place counting from
     * abc_action_bar_home_description at 0. The values 2131886101 and 2131886102, between
     * User_Agreement and this run, belong to no field.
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
     * From accepted to adding_type, 12 names span 2131886130 to 2131886146, with holes. The value
     * 2131886132 sits between accompany_days and account_authorization, and the four values
     * 2131886138 to 2131886141 between add_baby_info_title and add_device_more_device belong to no
     * field. The bare add_baby_info comes before its three longer variants because a name that is
     * a prefix of another sorts first.
     */
    public static int accepted = 2131886130;
    public static int accompany_days = 2131886131;
    public static int account_authorization = 2131886133;
    public static int add_baby_info = 2131886134;
    public static int add_baby_info_btn_text = 2131886135;
    public static int add_baby_info_content = 2131886136;
    public static int add_baby_info_title = 2131886137;
    public static int add_device_more_device = 2131886142;
    public static int add_device_pack_up = 2131886143;
    public static int add_nickname = 2131886144;
    public static int addbaby_notyet = 2131886145;
    public static int adding_type = 2131886146;
    /**
     * These three fields hold 2131886249 to 2131886251, a jump of 103 from adding_type at
     * 2131886146. The 102 values 2131886147 through 2131886248 are held by no field in this class.
     * Because gaps can be this large, a range check such as value >= 2131886080 && value <=
     * 2131888396 does not prove that a value matches some field here.
     */
    public static int alipay_standard_sdk_loading = 2131886249;
    public static int alipay_standard_sdk_loading_go_auth = 2131886250;
    public static int alipay_standard_sdk_loading_go_pay = 2131886251;
    /**
     * all_storage holds 2131886252 and app_ipc holds 2131886284, leaving 31 values unheld between
     * them. app_name follows at 2131886290, and 22 further values, 2131886291 to 2131886312, lie
     * unheld before app_version_no. From app_version_no through associated_baby_info_title, six
     * fields fill 2131886313 to 2131886318 without a hole.
     */
    public static int all_storage = 2131886252;
    public static int app_ipc = 2131886284;
    public static int app_name = 2131886290;
    public static int app_version_no = 2131886313;
    public static int appbar_scrolling_view_behavior = 2131886314;
    public static int apply_firmware_alpha = 2131886315;
    public static int apply_firmware_alpha_able = 2131886316;
    public static int apply_firmware_alpha_loading = 2131886317;
    public static int associated_baby_info_title = 2131886318;
    public static int aws_download = 2131886325;
    /**
     * baby, baby2_plus and baby3 hold 2131886326 to 2131886328 and sort ahead of every baby_ name,
     * because after the shared "baby" a digit (0x30 to 0x39) comes before '_' (0x5F). So baby3 at
     * 2131886328 is smaller than baby_2k_content at 2131886406, even though baby_2k_content is
     * listed much further down. The whole baby3_ run and both baby4 fields sit between them.
     */
    public static int baby = 2131886326;
    public static int baby2_plus = 2131886327;
    public static int baby3 = 2131886328;
    /**
     * The baby3_ names form one unbroken run of 39 fields, from 2131886329 to baby3_title_beat at
     * 2131886367. The run begins right after baby3 because the bare prefix sorts first: baby3
     * takes 2131886328, and the first longer name, baby3_body_temp_notify, takes 2131886329.
     */
    public static int baby3_body_temp_notify = 2131886329;
    public static int baby3_calibration = 2131886330;
    public static int baby3_click_calibration = 2131886331;
    public static int baby3_current_hum = 2131886332;
    public static int baby3_current_tem = 2131886333;
    /**
     * baby3_guide_hot_photo (2131886334) comes before bare baby3_hot_photo (2131886335) because
     * 'g' is below 'h'. The seven longer baby3_hot_photo_ names then fill 2131886336 to
     * 2131886342. Related names stay together only when they share leading text, not when they
     * share a later word.
     */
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
    /**
     * The six baby3_setting_ fields follow the letters of their middle words: hight_ at 2131886351
     * and 2131886352, low_ at 2131886353 and 2131886354, middle_ at 2131886355 and 2131886356. The
     * step of 2 between the three quilt_cover fields holds only because exactly one _spilt name
     * sorts between each pair. Adding a name that sorts among them would move every later value.
     */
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
     * baby4 holds 2131886368 and baby4_connect_guide_reset_tips holds 2131886372. The three values
     * 2131886369 to 2131886371 between them belong to no field, and the next 33 values, up to
     * 2131886405, are also unheld before the baby_ names begin.
     */
    public static int baby4 = 2131886368;
    public static int baby4_connect_guide_reset_tips = 2131886372;
    /**
     * These 16 fields, baby_2k_content through baby_SATU, take the unbroken run 2131886406 to
     * 2131886421. Within the baby_ names, the digit-led ones (baby_2k_, baby_3k_, baby_4k_) come
     * first, then the uppercase-led ones from baby_CONT, then the lowercase ones from
     * baby_ai_check at 2131886424. This follows the code-point order: digits, then uppercase, then
     * lowercase.
     */
    public static int baby_2k_content = 2131886406;
    public static int baby_2k_not_reminder = 2131886407;
    public static int baby_2k_tips = 2131886408;
    public static int baby_3k_content = 2131886409;
    public static int baby_4k_content = 2131886410;
    public static int baby_CONT = 2131886411;
    public static int baby_FH = 2131886412;
    /**
     * baby_FM is a prefix of the three names after it, so it takes the lowest of the four values,
     * 2131886413. baby_FM_detail, baby_FM_music and baby_FM_tips follow at 2131886414 to
     * 2131886416. baby_FV, at 2131886417, comes after all of them because 'M' is below 'V'.
     */
    public static int baby_FM = 2131886413;
    public static int baby_FM_detail = 2131886414;
    public static int baby_FM_music = 2131886415;
    public static int baby_FM_tips = 2131886416;
    public static int baby_FV = 2131886417;
    public static int baby_LIGHT = 2131886418;
    public static int baby_LUMI = 2131886419;
    public static int baby_MUTE = 2131886420;
    public static int baby_SATU = 2131886421;
    /**
     * The baby_ai_ names are one unbroken run of 45 fields, 2131886424 to 2131886468, and
     * 2131886422 and 2131886423 before it belong to no field. The baby_ai_setting_ names follow
     * the letters of their next word: nine at 2131886437 to 2131886441, recommend at 2131886442,
     * six at 2131886443 to 2131886447, sleep at 2131886448, three at 2131886449 to 2131886453,
     * then tips and title, and zero last from 2131886456 to 2131886468.
     */
    public static int baby_ai_check = 2131886424;
    public static int baby_ai_close_content = 2131886425;
    public static int baby_ai_close_sure = 2131886426;
    public static int baby_ai_close_title = 2131886427;
    public static int baby_ai_open01 = 2131886428;
    public static int baby_ai_open02 = 2131886429;
    public static int baby_ai_open_content = 2131886430;
    public static int baby_ai_open_sure = 2131886431;
    public static int baby_ai_open_title = 2131886432;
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
     * From baby_birth to baby_cry_check_time, 20 fields take the unbroken run 2131886472 to
     * 2131886491. The three values 2131886469 to 2131886471, after the baby_ai_ run, belong to no
     * field.
     */
    public static int baby_birth = 2131886472;
    public static int baby_born = 2131886473;
    public static int baby_breathe_monitoring = 2131886474;
    public static int baby_breathe_monitoring_closed = 2131886475;
    public static int baby_breathe_monitoring_normal = 2131886476;
    public static int baby_breathe_monitoring_tips_null = 2131886477;
    public static int baby_camera_rtsp = 2131886478;
    public static int baby_connect_error_back_title = 2131886479;
    public static int baby_connect_guide = 2131886480;
    public static int baby_connect_guide1 = 2131886481;
    public static int baby_connect_guide2 = 2131886482;
    public static int baby_connect_guide_led_light = 2131886483;
    public static int baby_connect_guide_reset_camera = 2131886484;
    public static int baby_connect_guide_reset_complete = 2131886485;
    public static int baby_connect_guide_reset_tips = 2131886486;
    public static int baby_connect_guide_reset_tips1 = 2131886487;
    public static int baby_connect_guide_reset_tips2 = 2131886488;
    public static int baby_connect_guide_reset_title = 2131886489;
    public static int baby_connect_guide_reset_title1 = 2131886490;
    public static int baby_cry_check_time = 2131886491;
    /**
     * Holes become frequent from here down to baby_have_setting. The values 2131886492,
     * 2131886496, 2131886498, 2131886499, 2131886507, 2131886511 and 2131886512 are unheld, as are
     * the nine values 2131886519 to 2131886527. So the difference between two identifiers says
     * nothing about how many names lie between them: baby_have_setting minus baby_forced_color is
     * 10, yet the two fields are neighbours.
     */
    public static int baby_dangerous_tips = 2131886493;
    public static int baby_dangerous_tips_commit = 2131886494;
    public static int baby_day = 2131886495;
    public static int baby_default_playback = 2131886497;
    /**
     * baby_device_VO, at 2131886500, comes before baby_device_hd_night_vision, at 2131886501,
     * because uppercase 'V' (0x56) is below lowercase 'h' (0x68). Sorting uses raw code points,
     * not letters compared without regard to case.
     */
    public static int baby_device_VO = 2131886500;
    public static int baby_device_hd_night_vision = 2131886501;
    public static int baby_device_hd_night_vision_tips = 2131886502;
    public static int baby_device_offline_1 = 2131886503;
    public static int baby_device_offline_2 = 2131886504;
    public static int baby_device_picture = 2131886505;
    public static int baby_dialog_crying_tips = 2131886506;
    public static int baby_face_detection_high = 2131886508;
    public static int baby_face_detection_normal = 2131886509;
    public static int baby_face_dialog_tips = 2131886510;
    public static int baby_fence = 2131886513;
    public static int baby_fence_check_time = 2131886514;
    public static int baby_fence_settings_tips = 2131886515;
    public static int baby_fence_tips = 2131886516;
    public static int baby_fence_tips2 = 2131886517;
    public static int baby_forced_color = 2131886518;
    public static int baby_have_setting = 2131886528;
    /**
     * The six baby_info_ fields are spread over 2131886539 to 2131886549, with 2131886540,
     * 2131886543, 2131886545, 2131886546 and 2131886547 held by no field. Only two pairs are
     * adjacent: baby_info_chose_nursing_title01 and 02 at 2131886541 and 2131886542, and
     * baby_info_save and baby_info_title at 2131886548 and 2131886549.
     */
    public static int baby_info_birthday = 2131886539;
    public static int baby_info_chose_nursing_title01 = 2131886541;
    public static int baby_info_chose_nursing_title02 = 2131886542;
    public static int baby_info_nick = 2131886544;
    public static int baby_info_save = 2131886548;
    public static int baby_info_title = 2131886549;
    /**
     * The three baby_main_rg_ fields hold 2131886552 to 2131886554, and the four baby_menu_ fields
     * hold 2131886556 to 2131886559, with 2131886555 unheld between the two groups.
     * baby_message_title follows directly at 2131886560. Before this group, 2131886550 and
     * 2131886551 are unheld.
     */
    public static int baby_main_rg_alert = 2131886552;
    public static int baby_main_rg_device = 2131886553;
    public static int baby_main_rg_library = 2131886554;
    public static int baby_menu_fence = 2131886556;
    public static int baby_menu_fence_tips = 2131886557;
    public static int baby_menu_reset = 2131886558;
    public static int baby_menu_reset_tips = 2131886559;
    public static int baby_message_title = 2131886560;
    /**
     * The twelve fields from baby_monitor to baby_month form an unbroken run, 2131886564 to
     * 2131886575, after three unheld values, 2131886561 to 2131886563. The bare baby_monitor comes
     * first, and baby_monitor2 and baby_monitor3 follow before baby_monitor_baby because digits
     * sort below '_'.
     */
    public static int baby_monitor = 2131886564;
    public static int baby_monitor2 = 2131886565;
    public static int baby_monitor3 = 2131886566;
    public static int baby_monitor_baby = 2131886567;
    public static int baby_monitor_pedestrian = 2131886568;
    public static int baby_monitor_pro = 2131886569;
    /**
     * The resolution names are in text order: _1080 at 2131886570, _2k at 2131886571, _360 at
     * 2131886572, _3k at 2131886573 and _4k at 2131886574. Comparing these identifiers does not
     * rank the suffixes by size. _360 falls between _2k and _3k because, after the shared '3', the
     * '6' (0x36) is below 'k' (0x6B).
     */
    public static int baby_monitor_resolution_1080 = 2131886570;
    public static int baby_monitor_resolution_2k = 2131886571;
    public static int baby_monitor_resolution_360 = 2131886572;
    public static int baby_monitor_resolution_3k = 2131886573;
    public static int baby_monitor_resolution_4k = 2131886574;
    public static int baby_month = 2131886575;
    /**
     * baby_moving_count through baby_msg_type_fence run unbroken from 2131886577 to 2131886588,
     * after one unheld value, 2131886576. The values 2131886589 and 2131886590 are unheld.
     * baby_msg_type_light and baby_msg_type_light_off then take 2131886591 and 2131886592, the
     * shorter name first because it is a prefix of the longer.
     */
    public static int baby_moving_count = 2131886577;
    public static int baby_msg_baby_event_reminder = 2131886578;
    public static int baby_msg_snap_all = 2131886579;
    public static int baby_msg_snap_baby = 2131886580;
    public static int baby_msg_snap_character = 2131886581;
    public static int baby_msg_type_all = 2131886582;
    public static int baby_msg_type_appears = 2131886583;
    public static int baby_msg_type_awaken = 2131886584;
    public static int baby_msg_type_crying = 2131886585;
    public static int baby_msg_type_danger = 2131886586;
    public static int baby_msg_type_detection = 2131886587;
    public static int baby_msg_type_fence = 2131886588;
    public static int baby_msg_type_light = 2131886591;
    public static int baby_msg_type_light_off = 2131886592;
    /**
     * The four baby_music_ fields sit at 2131886599 to 2131886602, after six unheld values,
     * 2131886593 to 2131886598. baby_music_player_song_list takes 2131886601 and its _empty form
     * takes 2131886602, the prefix first again.
     */
    public static int baby_music_auto_tips = 2131886599;
    public static int baby_music_check_time_tips = 2131886600;
    public static int baby_music_player_song_list = 2131886601;
    public static int baby_music_player_song_list_empty = 2131886602;
    /**
     * From baby_name_limit, values resume at 2131886606 after three unheld values, 2131886603 to
     * 2131886605. One hole falls at 2131886612, just before baby_no_equipment_available, and
     * another at 2131886625, just before baby_offline. Apart from those two, the values continue
     * without a hole through baby_resolution_unavailable at 2131886671.
     */
    public static int baby_name_limit = 2131886606;
    public static int baby_next = 2131886607;
    public static int baby_nice_everyday = 2131886608;
    public static int baby_nickname_empty = 2131886609;
    public static int baby_nickname_enter_hint = 2131886610;
    public static int baby_no_association_content = 2131886611;
    public static int baby_no_equipment_available = 2131886613;
    public static int baby_no_message = 2131886614;
    public static int baby_no_more_content = 2131886615;
    /**
     * baby_no_more_wonderful (2131886616) is a prefix of the next two names, so
     * baby_no_more_wonderful_picture and baby_no_more_wonderful_video follow at 2131886617 and
     * 2131886618. Because 'p' is below 'v', the picture form precedes the video form.
     */
    public static int baby_no_more_wonderful = 2131886616;
    public static int baby_no_more_wonderful_picture = 2131886617;
    public static int baby_no_more_wonderful_video = 2131886618;
    public static int baby_no_picture = 2131886619;
    public static int baby_not_devices = 2131886620;
    public static int baby_not_devices_tips = 2131886621;
    public static int baby_not_setting = 2131886622;
    public static int baby_notify_check_time = 2131886623;
    public static int baby_notify_check_time_tips = 2131886624;
    public static int baby_offline = 2131886626;
    /**
     * baby_pedestrian_tracking begins an unbroken stretch of 45 fields, 2131886627 to 2131886671,
     * the same length as the baby_ai_ run. Inside it, the three baby_play_error_back_ fields
     * (2131886628 to 2131886630) precede bare baby_playback (2131886631), because '_' sorts below
     * 'b'.
     */
    public static int baby_pedestrian_tracking = 2131886627;
    public static int baby_play_error_back_no = 2131886628;
    public static int baby_play_error_back_title = 2131886629;
    public static int baby_play_error_back_yes = 2131886630;
    public static int baby_playback = 2131886631;
    public static int baby_playback_select_tips = 2131886632;
    public static int baby_pre_playback = 2131886633;
    public static int baby_pro = 2131886634;
    public static int baby_pro2 = 2131886635;
    public static int baby_pro2_new = 2131886636;
    public static int baby_relay_loading = 2131886637;
    public static int baby_remind = 2131886638;
    public static int baby_remind_connecting = 2131886639;
    public static int baby_remind_disconnect = 2131886640;
    public static int baby_report_actioning = 2131886641;
    public static int baby_report_crying = 2131886642;
    /**
     * baby_report_crying_data1 to data4 take 2131886643 to 2131886646, and data4_1 to data4_3
     * follow at 2131886647 to 2131886649. data4_1 equals data4 plus 1 only because no other name
     * sorts between them. The baby_report_moving_ fields repeat the same seven-name shape at
     * 2131886660 to 2131886666, exactly 17 above their crying_ counterparts. That offset holds
     * only while the ten names between the two groups stay as they are.
     */
    public static int baby_report_crying_data1 = 2131886643;
    public static int baby_report_crying_data2 = 2131886644;
    public static int baby_report_crying_data3 = 2131886645;
    public static int baby_report_crying_data4 = 2131886646;
    public static int baby_report_crying_data4_1 = 2131886647;
    public static int baby_report_crying_data4_2 = 2131886648;
    public static int baby_report_crying_data4_3 = 2131886649;
    public static int baby_report_data_analyse1 = 2131886650;
    public static int baby_report_data_analyse2 = 2131886651;
    public static int baby_report_data_analyse3 = 2131886652;
    public static int baby_report_data_analyse4 = 2131886653;
    public static int baby_report_data_show1 = 2131886654;
    public static int baby_report_data_show2 = 2131886655;
    public static int baby_report_data_show3 = 2131886656;
    public static int baby_report_data_show4 = 2131886657;
    public static int baby_report_deep = 2131886658;
    public static int baby_report_more = 2131886659;
    public static int baby_report_moving_data1 = 2131886660;
    public static int baby_report_moving_data2 = 2131886661;
    public static int baby_report_moving_data3 = 2131886662;
    public static int baby_report_moving_data4 = 2131886663;
    public static int baby_report_moving_data4_1 = 2131886664;
    public static int baby_report_moving_data4_2 = 2131886665;
    public static int baby_report_moving_data4_3 = 2131886666;
    public static int baby_report_shallow = 2131886667;
    public static int baby_report_sleeping = 2131886668;
    public static int baby_report_timeLine1 = 2131886669;
    public static int baby_report_timeLine2 = 2131886670;
    public static int baby_resolution_unavailable = 2131886671;
    /**
     * From baby_screen at 2131886672, the values run unbroken to baby_signal_value at 2131886694.
     * The value 2131886695 is unheld, and baby_sleep_abalyze resumes at 2131886696.
     * baby_select_pic_sum and baby_select_pic_sum1, at 2131886673 and 2131886674, keep the bare
     * form first.
     */
    public static int baby_screen = 2131886672;
    public static int baby_select_pic_sum = 2131886673;
    public static int baby_select_pic_sum1 = 2131886674;
    public static int baby_sensitivity = 2131886675;
    public static int baby_set_scene = 2131886676;
    public static int baby_set_successful = 2131886677;
    public static int baby_setting_cry01_meter = 2131886678;
    public static int baby_setting_cry02_meter = 2131886679;
    public static int baby_setting_cry03_meter = 2131886680;
    /**
     * The words five, ten and two sort by their letters. baby_setting_five_meter is at 2131886681,
     * the three move0N_meter fields are at 2131886682 to 2131886684, the name and sens fields run
     * up to 2131886689, then baby_setting_ten_meter is at 2131886690 and baby_setting_two_meter at
     * 2131886691. The cry01 to cry03 fields just above, at 2131886678 to 2131886680, keep their
     * digit order because the digits are the only characters that differ.
     */
    public static int baby_setting_five_meter = 2131886681;
    public static int baby_setting_move01_meter = 2131886682;
    public static int baby_setting_move02_meter = 2131886683;
    public static int baby_setting_move03_meter = 2131886684;
    public static int baby_setting_name_settings = 2131886685;
    public static int baby_setting_name_settings_enter_hint = 2131886686;
    public static int baby_setting_sens_close = 2131886687;
    public static int baby_setting_sens_close_tips = 2131886688;
    public static int baby_setting_sens_closed = 2131886689;
    public static int baby_setting_ten_meter = 2131886690;
    public static int baby_setting_two_meter = 2131886691;
    public static int baby_show_monitor = 2131886692;
    public static int baby_show_monitor_tips = 2131886693;
    public static int baby_signal_value = 2131886694;
    public static int baby_sleep_abalyze = 2131886696;
    public static int baby_sleep_check_tips = 2131886697;
    public static int baby_sleep_close_music = 2131886698;
    public static int baby_sleep_close_music_tips = 2131886699;
    public static int baby_sleep_hour = 2131886700;
    public static int baby_sleep_minute = 2131886701;
    public static int baby_sleep_quality = 2131886702;
    public static int baby_sleep_quality_tips = 2131886703;
    public static int baby_sleep_today = 2131886704;
    public static int baby_sleeping = 2131886705;
    public static int baby_sleeping2 = 2131886706;
    /**
     * baby_sleeping and baby_sleeping2 take 2131886705 and 2131886706. The two values 2131886707
     * and 2131886708 are unheld before baby_sleeping_wakeup at 2131886709. Because a digit sorts
     * before '_', baby_sleeping2 comes before baby_sleeping_wakeup.
     */
    public static int baby_sleeping_wakeup = 2131886709;
    /**
     * baby_temp_monitor_distance (2131886711) and baby_unit (2131886713) each follow one unheld
     * value, 2131886710 and 2131886712. From baby_unit, the values continue without a hole through
     * baby_voice_music_tips at 2131886721. baby_unit_C and baby_unit_F keep C before F, at
     * 2131886714 and 2131886715.
     */
    public static int baby_temp_monitor_distance = 2131886711;
    public static int baby_unit = 2131886713;
    public static int baby_unit_C = 2131886714;
    public static int baby_unit_F = 2131886715;
    public static int baby_video_back_live = 2131886716;
    public static int baby_video_empty = 2131886717;
    public static int baby_video_load_fail = 2131886718;
    public static int baby_video_processing = 2131886719;
    public static int baby_video_recording = 2131886720;
    public static int baby_voice_music_tips = 2131886721;
    /**
     * baby_wifi holds 2131886735, fourteen above baby_voice_music_tips, so the thirteen values
     * 2131886722 to 2131886734 belong to no field. The last four baby_ names follow without a
     * hole, and baby_year closes the baby_ block at 2131886739.
     */
    public static int baby_wifi = 2131886735;
    public static int baby_wonderful_date_today = 2131886736;
    public static int baby_work_time_end_time = 2131886737;
    public static int baby_work_time_start_time = 2131886738;
    public static int baby_year = 2131886739;
    /**
     * The babypro2_ names form an unbroken run of 78 fields, 2131886740 to 2131886817, starting
     * right after baby_year. They come after every baby_ name because, after "baby", 'p' (0x70) is
     * above '_' (0x5F). Inside the run, babypro2_app_name and babypro2_back_to_main come before
     * the babypro2_breath_ names, by their second letters.
     */
    public static int babypro2_app_name = 2131886740;
    public static int babypro2_back_to_main = 2131886741;
    /**
     * babypro2_breath_PTZ_trace (2131886742) and its _tips form (2131886743) come before
     * babypro2_breath_detecting (2131886744). Uppercase 'P' sorts below every lowercase letter, so
     * these two do not fall in the places their letters would take if case were ignored.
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
    /**
     * babypro2_clear_regional_privacy_protection and its _tips form take 2131886752 and
     * 2131886753. The _none_, _open_ and _set_ variants of the same phrase sit at 2131886775,
     * 2131886776 and 2131886783. Each is placed by its own leading word, so names that share a
     * tail are not grouped together.
     */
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
    /**
     * The seven babypro2_moment_setting_ fields run from _close at 2131886766 to _v_tips at
     * 2131886772. Because '_' (0x5F) is below 'v' (0x76), babypro2_moment_setting_p_tips at
     * 2131886768 comes before babypro2_moment_setting_pv at 2131886769, so each short form sits
     * directly before its _tips form.
     */
    public static int babypro2_moment_setting_close = 2131886766;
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
     * After babypro2_title_beat at 2131886817, three values are unheld before battery_name at
     * 2131886821. battery_setting_name_settings_enter_hint follows at 2131886822, and
     * birthday_informal at 2131886825 follows two more unheld values. A further five, 2131886826
     * to 2131886830, are unheld before blue_scan_limit.
     */
    public static int battery_name = 2131886821;
    public static int battery_setting_name_settings_enter_hint = 2131886822;
    public static int birthday_informal = 2131886825;
    public static int blue_scan_limit = 2131886831;
    public static int blue_scan_to = 2131886832;
    /**
     * blue_wifi and its 19 longer forms take the unbroken run 2131886834 to 2131886853, and
     * 2131886833 above it is unheld. blue_wifi_search (2131886843) comes before
     * blue_wifi_search_again (2131886844) and the blue_wifi_search_set_ names. Those in turn come
     * before blue_wifi_search_tips (2131886850), because 's' is below 't'.
     */
    public static int blue_wifi = 2131886834;
    public static int blue_wifi_add = 2131886835;
    public static int blue_wifi_command = 2131886836;
    public static int blue_wifi_connect = 2131886837;
    public static int blue_wifi_connected = 2131886838;
    public static int blue_wifi_connecting = 2131886839;
    public static int blue_wifi_enable = 2131886840;
    public static int blue_wifi_nearby = 2131886841;
    public static int blue_wifi_operation = 2131886842;
    public static int blue_wifi_search = 2131886843;
    public static int blue_wifi_search_again = 2131886844;
    public static int blue_wifi_search_set_blue_go = 2131886845;
    public static int blue_wifi_search_set_blue_tips = 2131886846;
    public static int blue_wifi_search_set_go = 2131886847;
    public static int blue_wifi_search_set_gps_tips = 2131886848;
    public static int blue_wifi_search_set_tips = 2131886849;
    public static int blue_wifi_search_tips = 2131886850;
    public static int blue_wifi_tips = 2131886851;
    public static int blue_wifi_title = 2131886852;
    public static int blue_wifi_title_command = 2131886853;
    /**
     * bottom_sheet_behavior (2131886855) comes before the four bottomsheet_ names (2131886856 to
     * 2131886859) because '_' sorts below 's', and 2131886854 is unheld. From here, values
     * continue without a hole through the call, calendar, calibration and camera names.
     */
    public static int bottom_sheet_behavior = 2131886855;
    public static int bottomsheet_action_collapse = 2131886856;
    public static int bottomsheet_action_expand = 2131886857;
    public static int bottomsheet_action_expand_halfway = 2131886858;
    public static int bottomsheet_drag_handle_content_description = 2131886859;
    public static int breathing_led = 2131886860;
    public static int breathing_led_tips = 2131886861;
    /**
     * The seven calendar_ day names are in alphabetical order, not calendar order: friday at
     * 2131886862, then monday, saturday, sunday, thursday, tuesday, and wednesday at 2131886868. A
     * day index cannot be added to one of these values. For example, calendar_monday plus 1 is
     * 2131886864, which is calendar_saturday.
     */
    public static int calendar_friday = 2131886862;
    public static int calendar_monday = 2131886863;
    public static int calendar_saturday = 2131886864;
    public static int calendar_sunday = 2131886865;
    public static int calendar_thursday = 2131886866;
    public static int calendar_tuesday = 2131886867;
    public static int calendar_wednesday = 2131886868;
    /**
     * The twelve calibration names form an unbroken run, 2131886869 to 2131886880, continuing
     * straight on from calendar_wednesday. Bare calibration takes the lowest value because it is a
     * prefix of all the others.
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
     * call and the seven call_notification_ names run straight on at 2131886881 to 2131886888, and
     * the seven camera_ names continue without a hole to 2131886895. From calendar_friday at
     * 2131886862 to camera_turn_on, 34 names fill 34 values.
     */
    public static int call = 2131886881;
    public static int call_notification_answer_action = 2131886882;
    public static int call_notification_answer_video_action = 2131886883;
    public static int call_notification_decline_action = 2131886884;
    public static int call_notification_hang_up_action = 2131886885;
    public static int call_notification_incoming_text = 2131886886;
    public static int call_notification_ongoing_text = 2131886887;
    public static int call_notification_screening_text = 2131886888;
    public static int camera_connet = 2131886889;
    public static int camera_info_copy = 2131886890;
    public static int camera_information = 2131886891;
    public static int camera_model = 2131886892;
    public static int camera_restart = 2131886893;
    public static int camera_turn_off = 2131886894;
    public static int camera_turn_on = 2131886895;
    /**
     * From cancel_record to close_auto_download_tips, 21 fields spread over 2131886897 to
     * 2131886946 with many holes. The widest hole is eleven values, 2131886907 to 2131886917,
     * between chair_no_association_content and change_baby. Another seven, 2131886936 to
     * 2131886942, lie between clear_text_end_icon_content_description and clip_vip_temp.
     */
    public static int cancel_record = 2131886897;
    public static int chair = 2131886898;
    public static int chair_connect_guide_reset_tips = 2131886900;
    public static int chair_no_association_content = 2131886906;
    public static int change_baby = 2131886918;
    public static int change_route_success = 2131886921;
    public static int character_counter_content_description = 2131886922;
    public static int character_counter_overflowed_content_description = 2131886923;
    public static int character_counter_pattern = 2131886924;
    public static int check_again = 2131886925;
    public static int check_all = 2131886926;
    public static int chose_baby_device = 2131886930;
    public static int chose_chair_device = 2131886931;
    public static int chose_height_device = 2131886932;
    public static int chose_part_device = 2131886933;
    public static int chose_weight_device = 2131886934;
    public static int clear_text_end_icon_content_description = 2131886935;
    public static int clip_vip_temp = 2131886943;
    public static int clips_tips = 2131886944;
    public static int close_auto_download = 2131886945;
    public static int close_auto_download_tips = 2131886946;
    /**
     * common_completed jumps to 2131887045, 99 above close_auto_download_tips at 2131886946, so
     * the 98 values between them are held by no field. The 17 common_ names then run unbroken to
     * 2131887061, and confirm through cry_tips continue without a hole to 2131887078, for 34 names
     * on 34 values.
     */
    public static int common_completed = 2131887045;
    public static int common_dialog_cancel = 2131887046;
    public static int common_dialog_confirm = 2131887047;
    public static int common_dialog_ok = 2131887048;
    public static int common_dialog_save = 2131887049;
    public static int common_distance_unit_km = 2131887050;
    public static int common_got_it = 2131887051;
    public static int common_save_success = 2131887052;
    public static int common_time_this_month = 2131887053;
    public static int common_time_this_week = 2131887054;
    public static int common_time_this_year = 2131887055;
    /**
     * The six common_time_unit_ fields are in letter order (day, hour, minute, month, second,
     * year), at 2131887056 to 2131887061. minute sorts before month because 'i' is below 'o'.
     * These are separate fields from the time_unit_ names further down.
     */
    public static int common_time_unit_day = 2131887056;
    public static int common_time_unit_hour = 2131887057;
    public static int common_time_unit_minute = 2131887058;
    public static int common_time_unit_month = 2131887059;
    public static int common_time_unit_second = 2131887060;
    public static int common_time_unit_year = 2131887061;
    public static int confirm = 2131887062;
    public static int confirm_add_baby_info_btn_text = 2131887063;
    public static int confirm_add_baby_info_btn_text1 = 2131887064;
    public static int connect_wifi_tips1 = 2131887065;
    public static int connect_wifi_tips2 = 2131887066;
    public static int connect_wifi_tips3 = 2131887067;
    public static int connstus_connecting = 2131887068;
    public static int contact_customer_service = 2131887069;
    public static int copy_success = 2131887070;
    public static int cry = 2131887071;
    public static int cry_appeasing = 2131887072;
    public static int cry_close_tips = 2131887073;
    public static int cry_detail = 2131887074;
    public static int cry_detail_tips = 2131887075;
    public static int cry_music_appeasing = 2131887076;
    public static int cry_music_appeasing_tips = 2131887077;
    public static int cry_tips = 2131887078;
    /**
     * cv_app_name holds 2131887080, after one unheld value, 2131887079. delete (2131887088)
     * follows another unheld value, 2131887087. The ten delete_account_ names then fill 2131887089
     * to 2131887098, with _content before _content01 to _content03, and delete_device (2131887099)
     * and delete_sure (2131887100) close the group.
     */
    public static int cv_app_name = 2131887080;
    public static int dangerous_local = 2131887081;
    public static int dangerous_local_tips = 2131887082;
    public static int decoder_init_failed = 2131887083;
    public static int deep_sleep = 2131887084;
    public static int deep_sleep_tips = 2131887085;
    public static int default_music_list_sum = 2131887086;
    public static int delete = 2131887088;
    public static int delete_account_agreement = 2131887089;
    public static int delete_account_content = 2131887090;
    public static int delete_account_content01 = 2131887091;
    public static int delete_account_content02 = 2131887092;
    public static int delete_account_content03 = 2131887093;
    public static int delete_account_reason = 2131887094;
    public static int delete_account_sure = 2131887095;
    public static int delete_account_tips = 2131887096;
    public static int delete_account_title = 2131887097;
    public static int delete_account_title01 = 2131887098;
    public static int delete_device = 2131887099;
    public static int delete_sure = 2131887100;
    /**
     * The device_ names start sparsely. device_add_share_tips at 2131887110 follows nine unheld
     * values, and twelve more, 2131887111 to 2131887122, are unheld before device_connecting.
     * Eight more holes fall at 2131887126 to 2131887133, and three at 2131887140 to 2131887142.
     * From device_share at 2131887146, the 23 device_share_ names form an unbroken run to
     * 2131887168.
     */
    public static int device_add_share_tips = 2131887110;
    public static int device_connecting = 2131887123;
    public static int device_delete_successful = 2131887124;
    public static int device_divided = 2131887125;
    public static int device_mode = 2131887134;
    public static int device_name = 2131887135;
    public static int device_name_empty = 2131887136;
    public static int device_name_limit = 2131887137;
    public static int device_not_online = 2131887138;
    public static int device_not_online_tips = 2131887139;
    public static int device_save = 2131887143;
    public static int device_scene = 2131887144;
    public static int device_set_watermark = 2131887145;
    public static int device_share = 2131887146;
    public static int device_share_allow_control = 2131887147;
    public static int device_share_control_title = 2131887148;
    public static int device_share_edit_nickname = 2131887149;
    public static int device_share_history = 2131887150;
    public static int device_share_only_see = 2131887151;
    public static int device_share_pre_collect = 2131887152;
    public static int device_share_pre_live = 2131887153;
    public static int device_share_pre_menu = 2131887154;
    public static int device_share_pre_micro = 2131887155;
    public static int device_share_pre_music = 2131887156;
    public static int device_share_pre_news = 2131887157;
    public static int device_share_pre_playback = 2131887158;
    public static int device_share_pre_private = 2131887159;
    public static int device_share_pre_vedio = 2131887160;
    public static int device_share_pre_video = 2131887161;
    public static int device_share_pre_voice = 2131887162;
    public static int device_share_private_time = 2131887163;
    public static int device_share_save = 2131887164;
    public static int device_share_title = 2131887165;
    public static int device_share_title01 = 2131887166;
    public static int device_share_unshare = 2131887167;
    public static int device_share_unshare_sure = 2131887168;
    /**
     * The dialog_ names form an unbroken run of 29 fields, 2131887170 to 2131887198, after one
     * unheld value, 2131887169. dialog_baby_offline_help_content_1 precedes content_2_1 to
     * content_2_3 by digit order. The bare _3, _4 and _5 forms each precede any longer form that
     * shares their digit.
     */
    public static int dialog_baby_offline_help_confirm = 2131887170;
    public static int dialog_baby_offline_help_content_1 = 2131887171;
    public static int dialog_baby_offline_help_content_2_1 = 2131887172;
    public static int dialog_baby_offline_help_content_2_2 = 2131887173;
    public static int dialog_baby_offline_help_content_2_3 = 2131887174;
    public static int dialog_baby_offline_help_content_3 = 2131887175;
    public static int dialog_baby_offline_help_content_4 = 2131887176;
    public static int dialog_baby_offline_help_content_5 = 2131887177;
    public static int dialog_baby_offline_help_content_6_1 = 2131887178;
    public static int dialog_baby_offline_help_content_6_2 = 2131887179;
    public static int dialog_baby_offline_help_content_6_3 = 2131887180;
    public static int dialog_baby_offline_help_title = 2131887181;
    public static int dialog_contact_save_pic = 2131887182;
    public static int dialog_delete = 2131887183;
    public static int dialog_delete_file = 2131887184;
    public static int dialog_delete_my_collect = 2131887185;
    public static int dialog_delete_time_album = 2131887186;
    public static int dialog_loading = 2131887187;
    public static int dialog_login_loading = 2131887188;
    public static int dialog_negative_button_cancel = 2131887189;
    public static int dialog_open_wifi = 2131887190;
    public static int dialog_permission_cancel = 2131887191;
    public static int dialog_permission_confirm = 2131887192;
    public static int dialog_permission_content_notify = 2131887193;
    public static int dialog_permission_title_notify = 2131887194;
    public static int dialog_positive_button_ok = 2131887195;
    public static int dialog_src_loading = 2131887196;
    public static int dialog_title_choice_hour = 2131887197;
    public static int dialog_title_choice_minutes = 2131887198;
    /**
     * The 156 diary_ names fill 2131887199 to 2131887354 with no hole. This run continues straight
     * on from the dialog_ run and into the first five doorbell_ names, so 2131887170 through
     * 2131887359 is one stretch of 190 values with 190 fields. diary_Eggs comes first among the
     * diary_ names because uppercase 'E' is below every lowercase letter.
     */
    public static int diary_Eggs = 2131887199;
    public static int diary_action = 2131887200;
    public static int diary_action_statistics = 2131887201;
    public static int diary_action_times = 2131887202;
    public static int diary_add = 2131887203;
    public static int diary_add_baby_select_tips = 2131887204;
    public static int diary_add_baby_tips = 2131887205;
    public static int diary_add_remark = 2131887206;
    public static int diary_apple = 2131887207;
    public static int diary_baby = 2131887208;
    public static int diary_baby_from_share = 2131887209;
    public static int diary_baby_info = 2131887210;
    public static int diary_baby_info_birthday = 2131887211;
    public static int diary_baby_info_birthday_hint = 2131887212;
    public static int diary_baby_info_device_hint = 2131887213;
    public static int diary_baby_info_gender = 2131887214;
    public static int diary_baby_info_nickname = 2131887215;
    public static int diary_baby_info_nickname_hint = 2131887216;
    public static int diary_baby_info_nursing_machine = 2131887217;
    public static int diary_baby_my_baby = 2131887218;
    public static int diary_baby_my_boy = 2131887219;
    public static int diary_baby_my_girl = 2131887220;
    public static int diary_baby_share = 2131887221;
    public static int diary_baby_share_empty = 2131887222;
    public static int diary_banana = 2131887223;
    public static int diary_beef = 2131887224;
    public static int diary_bottle_milk = 2131887225;
    public static int diary_carrot = 2131887226;
    public static int diary_character = 2131887227;
    public static int diary_chart = 2131887228;
    public static int diary_chart_tips = 2131887229;
    public static int diary_chicken = 2131887230;
    public static int diary_color = 2131887231;
    public static int diary_custom = 2131887232;
    public static int diary_custom_title = 2131887233;
    public static int diary_custom_title_hint = 2131887234;
    public static int diary_daily_rule = 2131887235;
    public static int diary_delete_baby = 2131887236;
    public static int diary_delete_baby_tips = 2131887237;
    public static int diary_delete_share = 2131887238;
    public static int diary_diaper = 2131887239;
    public static int diary_diaper_dry = 2131887240;
    public static int diary_diaper_status = 2131887241;
    public static int diary_diary = 2131887242;
    public static int diary_diary_hint = 2131887243;
    public static int diary_dragon_fruit = 2131887244;
    public static int diary_duration_select = 2131887245;
    public static int diary_edit = 2131887246;
    public static int diary_empty_baby = 2131887247;
    public static int diary_empty_baby_title = 2131887248;
    public static int diary_empty_content = 2131887249;
    public static int diary_end_time = 2131887250;
    public static int diary_excretion_statistics = 2131887251;
    public static int diary_feed_record = 2131887252;
    public static int diary_fish = 2131887253;
    public static int diary_food = 2131887254;
    public static int diary_food_name = 2131887255;
    public static int diary_food_statistics = 2131887256;
    public static int diary_food_time = 2131887257;
    /**
     * The diary_ day names are far apart because other diary_ names sort between them:
     * diary_friday is at 2131887258, diary_monday at 2131887275, diary_saturday at 2131887321,
     * diary_sunday at 2131887331, diary_thursday at 2131887336, diary_tuesday at 2131887346 and
     * diary_wednesday at 2131887349. No fixed step links them, unlike the calendar_ set.
     */
    public static int diary_friday = 2131887258;
    public static int diary_hei_wei = 2131887259;
    public static int diary_height = 2131887260;
    public static int diary_height_data = 2131887261;
    public static int diary_height_hint = 2131887262;
    public static int diary_height_unit = 2131887263;
    public static int diary_import = 2131887264;
    public static int diary_import_baby = 2131887265;
    public static int diary_import_baby_tips = 2131887266;
    public static int diary_kiwifruit = 2131887267;
    public static int diary_left_mom = 2131887268;
    public static int diary_life_rule = 2131887269;
    public static int diary_life_rule_tips = 2131887270;
    public static int diary_measure_time = 2131887271;
    public static int diary_milk_statistics = 2131887272;
    public static int diary_milk_times = 2131887273;
    public static int diary_milk_volume = 2131887274;
    public static int diary_monday = 2131887275;
    public static int diary_more_select = 2131887276;
    public static int diary_mother_milk = 2131887277;
    public static int diary_mother_overflow_tips = 2131887278;
    public static int diary_noodle = 2131887279;
    public static int diary_overflow_tips = 2131887280;
    public static int diary_pee = 2131887281;
    public static int diary_pee_color = 2131887282;
    public static int diary_pee_detail = 2131887283;
    public static int diary_pee_normal = 2131887284;
    public static int diary_pee_pink = 2131887285;
    public static int diary_pee_red = 2131887286;
    public static int diary_pee_status = 2131887287;
    public static int diary_pee_tea = 2131887288;
    public static int diary_pee_white = 2131887289;
    public static int diary_pee_yellow = 2131887290;
    public static int diary_pig_liver = 2131887291;
    public static int diary_poop = 2131887292;
    public static int diary_poop_black = 2131887293;
    public static int diary_poop_bloody_stool = 2131887294;
    public static int diary_poop_brown = 2131887295;
    public static int diary_poop_color = 2131887296;
    public static int diary_poop_creamy = 2131887297;
    public static int diary_poop_dark_green = 2131887298;
    public static int diary_poop_egg_shape = 2131887299;
    public static int diary_poop_foam = 2131887300;
    public static int diary_poop_food_residue = 2131887301;
    public static int diary_poop_gray = 2131887302;
    public static int diary_poop_green = 2131887303;
    public static int diary_poop_milk_flap = 2131887304;
    public static int diary_poop_sheep_feces = 2131887305;
    public static int diary_poop_status = 2131887306;
    public static int diary_poop_volume = 2131887307;
    /**
     * diary_poop_volume_less, _many and _normal sit at 2131887308 to 2131887310 in letter order.
     * Comparing these identifiers does not rank the suffixes by amount. The bare diary_poop_volume
     * at 2131887307 precedes them as their shared prefix.
     */
    public static int diary_poop_volume_less = 2131887308;
    public static int diary_poop_volume_many = 2131887309;
    public static int diary_poop_volume_normal = 2131887310;
    public static int diary_poop_watery_stool = 2131887311;
    public static int diary_pork = 2131887312;
    public static int diary_potato = 2131887313;
    public static int diary_power_bottle = 2131887314;
    public static int diary_power_milk = 2131887315;
    public static int diary_pumpkin = 2131887316;
    public static int diary_quick_input = 2131887317;
    public static int diary_record = 2131887318;
    public static int diary_rice_noodles = 2131887319;
    public static int diary_right_mom = 2131887320;
    public static int diary_saturday = 2131887321;
    public static int diary_save_success = 2131887322;
    public static int diary_select = 2131887323;
    public static int diary_share_title = 2131887324;
    public static int diary_shrimp = 2131887325;
    public static int diary_sleep = 2131887326;
    public static int diary_spinach = 2131887327;
    public static int diary_start_sleep = 2131887328;
    public static int diary_start_time = 2131887329;
    public static int diary_statistics_chart = 2131887330;
    public static int diary_sunday = 2131887331;
    public static int diary_sweet_potato = 2131887332;
    public static int diary_temp = 2131887333;
    public static int diary_temp_hint = 2131887334;
    public static int diary_temp_unit = 2131887335;
    public static int diary_thursday = 2131887336;
    public static int diary_time = 2131887337;
    public static int diary_time_future_tips = 2131887338;
    public static int diary_time_overflow_tips = 2131887339;
    public static int diary_time_select = 2131887340;
    public static int diary_times = 2131887341;
    public static int diary_title = 2131887342;
    public static int diary_today = 2131887343;
    public static int diary_tomato = 2131887344;
    public static int diary_total_time = 2131887345;
    public static int diary_tuesday = 2131887346;
    public static int diary_volume = 2131887347;
    public static int diary_wake_up = 2131887348;
    public static int diary_wednesday = 2131887349;
    public static int diary_weight = 2131887350;
    public static int diary_weight_data = 2131887351;
    public static int diary_weight_hint = 2131887352;
    public static int diary_weight_unit = 2131887353;
    public static int diary_yam = 2131887354;
    /**
     * The doorbell_ names begin with doorbell_WiFiAccountEmpty at 2131887355, placed ahead of
     * doorbell_button_update_immediately because 'W' is below 'b'. doorbell_passWordEmpty is
     * placed by its leading lowercase 'p'. 28 names spread over 29 values here.
     */
    public static int doorbell_WiFiAccountEmpty = 2131887355;
    public static int doorbell_button_update_immediately = 2131887356;
    public static int doorbell_config_24Gwifi = 2131887357;
    public static int doorbell_config_wifi_tips_text = 2131887358;
    public static int doorbell_connect_failed = 2131887359;
    /**
     * doorbell_passWordEmpty holds 2131887361. The value 2131887360, between
     * doorbell_connect_failed and this field, is the only value from 2131887355 to 2131887383 that
     * no doorbell_ field holds.
     */
    public static int doorbell_passWordEmpty = 2131887361;
    public static int doorbell_popup_connect_wifi = 2131887362;
    public static int doorbell_popup_network_config = 2131887363;
    public static int doorbell_prompt = 2131887364;
    public static int doorbell_reconnect = 2131887365;
    public static int doorbell_renewal_reminder = 2131887366;
    public static int doorbell_setting_dialog_confirm = 2131887367;
    public static int doorbell_setting_firmware_download_processing = 2131887368;
    public static int doorbell_setting_high_sensitivity = 2131887369;
    public static int doorbell_setting_high_sensitivity01 = 2131887370;
    public static int doorbell_setting_low_sensitivity = 2131887371;
    public static int doorbell_setting_low_sensitivity01 = 2131887372;
    public static int doorbell_setting_medium_sensitivity = 2131887373;
    public static int doorbell_setting_medium_sensitivity01 = 2131887374;
    public static int doorbell_setting_name_settings = 2131887375;
    public static int doorbell_setting_normal_sensitivity = 2131887376;
    public static int doorbell_unbind_fail = 2131887377;
    public static int doorbell_unbind_successful = 2131887378;
    public static int doorbell_wifi_account = 2131887379;
    public static int doorbell_wifi_activity_can_not_open_gps_description = 2131887380;
    public static int doorbell_wifi_activity_open_gps_description = 2131887381;
    public static int doorbell_wifi_interface_prompt = 2131887382;
    public static int doorbell_wifi_pwd = 2131887383;
    /**
     * The five download_ fields (2131887384 to 2131887388) come before downloading (2131887389)
     * because '_' sorts below 'i'. From here to file_not_found at 2131887431, values are unheld at
     * 2131887394 to 2131887396, 2131887398, 2131887401, 2131887410 to 2131887417 and 2131887420.
     */
    public static int download_again = 2131887384;
    public static int download_cannel = 2131887385;
    public static int download_fail = 2131887386;
    public static int download_ing = 2131887387;
    public static int download_successful = 2131887388;
    public static int downloading = 2131887389;
    public static int elderly_mode = 2131887390;
    public static int electronic_fence_set = 2131887391;
    public static int electronic_fence_set_tips = 2131887392;
    public static int end_of_release = 2131887393;
    public static int enter_no_empty = 2131887397;
    public static int error_a11y_label = 2131887399;
    public static int error_icon_content_description = 2131887400;
    public static int every_day_fun = 2131887402;
    public static int exit_elderly_mode = 2131887403;
    public static int exit_mode = 2131887404;
    public static int exposed_dropdown_menu_content_description = 2131887405;
    public static int fab_transformation_scrim_behavior = 2131887406;
    public static int fab_transformation_sheet_behavior = 2131887407;
    public static int face_baby = 2131887408;
    public static int face_baby_tips = 2131887409;
    public static int face_occlusion = 2131887418;
    public static int face_occlusion_tips = 2131887419;
    public static int failed_to_get_data = 2131887421;
    public static int fence_clean_dialog_tips = 2131887422;
    public static int fence_dialog_tips = 2131887423;
    public static int fence_dialog_tips01 = 2131887424;
    public static int fence_dialog_tips_set = 2131887425;
    public static int file_download_fail = 2131887426;
    public static int file_download_success_to_album = 2131887427;
    public static int file_download_success_to_library = 2131887428;
    public static int file_downloaded = 2131887429;
    public static int file_downloading = 2131887430;
    public static int file_not_found = 2131887431;
    /**
     * The firmware_ names run from 2131887432 to 2131887453 with holes at 2131887437, 2131887438,
     * 2131887446 and 2131887448. So firmware_version (2131887447) and
     * firmware_version_getting_failed (2131887449) are neighbours two values apart. Bare
     * firmware_version still sorts before every longer firmware_version_ name.
     */
    public static int firmware_alpha = 2131887432;
    public static int firmware_alpha_content = 2131887433;
    public static int firmware_download_failed = 2131887434;
    public static int firmware_download_final = 2131887435;
    public static int firmware_download_successful = 2131887436;
    public static int firmware_try_again = 2131887439;
    public static int firmware_update_alpha = 2131887440;
    public static int firmware_update_discover_new_version = 2131887441;
    public static int firmware_update_no_hint = 2131887442;
    public static int firmware_update_sure = 2131887443;
    public static int firmware_update_tips = 2131887444;
    public static int firmware_update_title = 2131887445;
    public static int firmware_version = 2131887447;
    public static int firmware_version_getting_failed = 2131887449;
    public static int firmware_version_getting_retry = 2131887450;
    public static int firmware_version_info_current = 2131887451;
    public static int firmware_version_info_new = 2131887452;
    public static int firmware_version_no = 2131887453;
    /**
     * float_window_permission through get_firmware_alpha02 fill 2131887454 to 2131887488 without a
     * hole: 35 names on 35 values, including the 21 fm_ names and the six footer_ names.
     */
    public static int float_window_permission = 2131887454;
    public static int float_window_permission_tips = 2131887455;
    public static int fm_music_list = 2131887456;
    public static int fm_play_circle = 2131887457;
    public static int fm_play_circle_mode = 2131887458;
    public static int fm_play_random = 2131887459;
    public static int fm_play_random_mode = 2131887460;
    public static int fm_play_single = 2131887461;
    public static int fm_play_single_mode = 2131887462;
    public static int fm_soothing_music_have_set = 2131887463;
    public static int fm_soothing_music_set = 2131887464;
    /**
     * fm_timer_close_not_open (2131887466) is a prefix of the next two names.
     * fm_timer_close_not_open_tips (2131887467) comes before fm_timer_close_not_opened
     * (2131887468) because '_' is below 'e', so the _tips form does not come last.
     */
    public static int fm_timer_close = 2131887465;
    public static int fm_timer_close_not_open = 2131887466;
    public static int fm_timer_close_not_open_tips = 2131887467;
    public static int fm_timer_close_not_opened = 2131887468;
    public static int fm_timer_close_play_complete_music = 2131887469;
    public static int fm_timer_close_play_complete_music_tips = 2131887470;
    public static int fm_timer_close_time_minute_custom = 2131887471;
    public static int fm_timer_close_time_minute_unit = 2131887472;
    public static int fm_timer_stop_off = 2131887473;
    public static int fm_timer_stop_on = 2131887474;
    public static int fm_volume_off = 2131887475;
    public static int fm_volume_on = 2131887476;
    public static int footer_failed = 2131887477;
    public static int footer_finish = 2131887478;
    public static int footer_nothing = 2131887479;
    public static int footer_pulling = 2131887480;
    public static int footer_refreshing = 2131887481;
    public static int footer_release = 2131887482;
    public static int format_sd_card_prompt = 2131887483;
    /**
     * The value 2131887489 is unheld between get_firmware_alpha02 and get_online_state_failed. The
     * names then run unbroken to guidebaby_days at 2131887504. grow_month and grow_month_first
     * (2131887493, 2131887494) precede growing_time (2131887495) because '_' is below 'i', and
     * growing_ precedes growth_tips because 'i' is below 't'.
     */
    public static int fri = 2131887484;
    public static int get_baby_medal = 2131887485;
    public static int get_firmware_alpha = 2131887486;
    public static int get_firmware_alpha01 = 2131887487;
    public static int get_firmware_alpha02 = 2131887488;
    public static int get_online_state_failed = 2131887490;
    public static int go_buy_height = 2131887491;
    public static int go_unbind = 2131887492;
    public static int grow_month = 2131887493;
    public static int grow_month_first = 2131887494;
    public static int growing_time = 2131887495;
    public static int growing_time_tips = 2131887496;
    public static int growth_tips = 2131887497;
    public static int gt4_device_not_supported = 2131887498;
    public static int gt4_parameter_config_error = 2131887499;
    public static int gt4_user_cancel = 2131887500;
    public static int gt4_web_callback_error = 2131887501;
    public static int gt4_web_view_load_error = 2131887502;
    public static int gt4_web_view_ssl_error = 2131887503;
    public static int guidebaby_days = 2131887504;
    /**
     * header_failed jumps to 2131887537, 33 above guidebaby_days, so the 32 values 2131887505 to
     * 2131887536 belong to no field. The header_, height and help names then fill 2131887537 to
     * 2131887553 without a hole: 17 names on 17 values.
     */
    public static int header_failed = 2131887537;
    public static int header_finish = 2131887538;
    public static int header_loading = 2131887539;
    public static int header_pulling = 2131887540;
    public static int header_refreshing = 2131887541;
    public static int header_release = 2131887542;
    public static int header_update = 2131887543;
    public static int height = 2131887544;
    public static int height_device_name = 2131887545;
    public static int height_end = 2131887546;
    public static int height_end1 = 2131887547;
    public static int height_no_association_content = 2131887548;
    public static int height_record = 2131887549;
    public static int height_record_delete = 2131887550;
    public static int height_wifi = 2131887551;
    public static int help = 2131887552;
    public static int hide_bottom_view_on_scroll_behavior = 2131887553;
    /**
     * The home_ names start at 2131887561, after seven unheld values, 2131887554 to 2131887560.
     * The first 15 run unbroken to 2131887575. Single holes then fall at 2131887576, 2131887588
     * and 2131887591, and a pair at 2131887582 and 2131887583.
     */
    public static int home_accompany_days = 2131887561;
    public static int home_add_device = 2131887562;
    public static int home_baby_face_content = 2131887563;
    public static int home_baby_face_title = 2131887564;
    public static int home_baby_guide_go = 2131887565;
    public static int home_baby_guide_title = 2131887566;
    public static int home_baby_guide_title01 = 2131887567;
    public static int home_baby_guide_title02 = 2131887568;
    public static int home_baby_guide_title03 = 2131887569;
    public static int home_baby_privaet_time_tips = 2131887570;
    public static int home_baby_privaet_tips2 = 2131887571;
    public static int home_baby_private_custom_time = 2131887572;
    public static int home_baby_private_set_go = 2131887573;
    public static int home_baby_private_tips = 2131887574;
    public static int home_baby_upper_limit = 2131887575;
    public static int home_device_chairing_offline = 2131887577;
    public static int home_device_enter = 2131887578;
    public static int home_device_offline = 2131887579;
    public static int home_device_online = 2131887580;
    public static int home_device_sub_enter = 2131887581;
    public static int home_login_email = 2131887584;
    public static int home_login_forget_psd = 2131887585;
    public static int home_login_psd = 2131887586;
    public static int home_login_register = 2131887587;
    public static int home_not_addbaby = 2131887589;
    public static int home_not_adddevice = 2131887590;
    /**
     * From icon_content_description at 2131887592 to look_back_part at 2131887634, holes recur:
     * 2131887596 to 2131887599, 2131887601, 2131887602, 2131887605 to 2131887609, 2131887611,
     * 2131887614 and 2131887630 to 2131887633. led_off (2131887612) precedes led_on (2131887613)
     * because 'f' is below 'n'. load_end (2131887627) precedes loading (2131887629) because '_' is
     * below 'i'.
     */
    public static int icon_content_description = 2131887592;
    public static int ijkplayer_dummy = 2131887593;
    public static int image_hare_to = 2131887594;
    public static int init_gesture_tips = 2131887595;
    public static int install_wechat = 2131887600;
    public static int ip_address = 2131887603;
    public static int item_view_role_description = 2131887604;
    public static int last_check = 2131887610;
    public static int led_off = 2131887612;
    public static int led_on = 2131887613;
    public static int light_sleep = 2131887615;
    public static int light_sleep_tips = 2131887616;
    public static int like_setting = 2131887617;
    public static int live_view_activity_commit_motion_detection_area_prompt = 2131887618;
    public static int live_view_dialog_draw_shape_instruction_no_longer_remind = 2131887619;
    public static int live_view_record_resolution_block = 2131887620;
    public static int live_view_stream_quality_high = 2131887621;
    public static int live_view_stream_quality_standard = 2131887622;
    public static int live_view_stream_quality_super = 2131887623;
    public static int live_view_switching_to_fhd_please_wait = 2131887624;
    public static int live_view_switching_to_hd_please_wait = 2131887625;
    public static int live_view_switching_to_sd_please_wait = 2131887626;
    public static int load_end = 2131887627;
    public static int load_failed = 2131887628;
    public static int loading = 2131887629;
    public static int look_back_part = 2131887634;
    /**
     * The 17 m3_ names take the unbroken run 2131887635 to 2131887651 and continue straight into
     * mac_address and manual_addition. m3_ sorts before mac_ because the digit '3' is below the
     * letter 'a'.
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
    public static int mac_address = 2131887652;
    public static int manual_addition = 2131887653;
    /**
     * The 22 material_ names fill 2131887654 to 2131887675 without a hole. After
     * maximum_length_tips at 2131887676, two values are unheld before media_cache_max at
     * 2131887679, and one more, 2131887687, is unheld before the mine_ names.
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
    public static int maximum_length_tips = 2131887676;
    public static int media_cache_max = 2131887679;
    public static int media_library_empty = 2131887680;
    public static int media_library_picture = 2131887681;
    public static int media_library_select_all = 2131887682;
    public static int media_library_selected = 2131887683;
    public static int media_library_video = 2131887684;
    public static int message_calendar_year_month = 2131887685;
    public static int message_notify = 2131887686;
    public static int mine_device = 2131887688;
    public static int mine_liked = 2131887689;
    public static int mine_liked_all = 2131887690;
    public static int mine_sort = 2131887691;
    public static int modify_camera_dialog_input_camera_name_hint = 2131887692;
    public static int modify_camera_dialog_modify_camera_name = 2131887693;
    public static int mon = 2131887694;
    /**
     * The month_ names are in text order, not number order. month_1 is at 2131887695, month_10 to
     * month_12 follow at 2131887696 to 2131887698, and month_2 comes only at 2131887699. So
     * month_1 plus 1 is month_10, and computing month n as month_1 + (n − 1) is correct only for n
     * = 1. Bare mon (2131887694) sorts just before month_1 as its prefix.
     */
    public static int month_1 = 2131887695;
    public static int month_10 = 2131887696;
    public static int month_11 = 2131887697;
    public static int month_12 = 2131887698;
    public static int month_2 = 2131887699;
    public static int month_3 = 2131887700;
    public static int month_4 = 2131887701;
    public static int month_5 = 2131887702;
    public static int month_6 = 2131887703;
    public static int month_7 = 2131887704;
    public static int month_8 = 2131887705;
    public static int month_9 = 2131887706;
    public static int more = 2131887707;
    /**
     * The 66 mtrl_ names take the unbroken run 2131887712 to 2131887777, after four unheld values,
     * 2131887708 to 2131887711, following more. mtrl_ sorts after more because 't' is above 'o'.
     */
    public static int mtrl_badge_numberless_content_description = 2131887712;
    public static int mtrl_button_collapsed_content_description = 2131887713;
    public static int mtrl_button_expanded_content_description = 2131887714;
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
     * music_close and music_list hold 2131887778 and 2131887779. Twelve values, 2131887780 to
     * 2131887791, are unheld before music_open at 2131887792, so neighbouring music_ names are 13
     * apart there. music_ sorts before must_above_one because 'i' is below 't'.
     */
    public static int music_close = 2131887778;
    public static int music_list = 2131887779;
    public static int music_open = 2131887792;
    public static int must_above_one = 2131887793;
    public static int my_fragment_add_emergency_contact = 2131887794;
    public static int my_fragment_common_problems = 2131887795;
    public static int my_fragment_common_recommendation = 2131887796;
    public static int nav_rail_collapsed_a11y_label = 2131887800;
    public static int nav_rail_expanded_a11y_label = 2131887801;
    /**
     * nice_mode holds 2131887806, after four unheld values, 2131887802 to 2131887805. no_data
     * follows one more unheld value. The no_ names precede node_address (2131887812) because '_'
     * is below 'd', and not_support closes the run at 2131887813. Seven values, 2131887814 to
     * 2131887820, are unheld before the eight notify_ names.
     */
    public static int nice_mode = 2131887806;
    public static int no_data = 2131887808;
    public static int no_net = 2131887809;
    public static int no_shareable = 2131887810;
    public static int no_unbind = 2131887811;
    public static int node_address = 2131887812;
    public static int not_support = 2131887813;
    public static int notify_all_open_tips = 2131887821;
    public static int notify_cry = 2131887822;
    public static int notify_fence = 2131887823;
    public static int notify_fence_close_tips = 2131887824;
    public static int notify_share_account = 2131887825;
    public static int notify_share_account_open_tips = 2131887826;
    public static int notify_sleep = 2131887827;
    public static int notify_sleep_close_tips = 2131887828;
    public static int obtain = 2131887829;
    public static int open_auto_download = 2131887831;
    public static int open_auto_download_tips = 2131887832;
    public static int part_no_association_content = 2131887837;
    /**
     * password_toggle_content_description holds 2131887840. The four path_ names fill 2131887842
     * to 2131887845, each side set off by an unheld value (2131887841 and 2131887846). The 21
     * permission_ names then run unbroken from 2131887847 to 2131887867, and seven more names
     * continue straight on to 2131887874.
     */
    public static int password_toggle_content_description = 2131887840;
    public static int path_password_eye = 2131887842;
    public static int path_password_eye_mask_strike_through = 2131887843;
    public static int path_password_eye_mask_visible = 2131887844;
    public static int path_password_strike_through = 2131887845;
    public static int permission_bluetooth_scan = 2131887847;
    public static int permission_bluetooth_scan_explain = 2131887848;
    public static int permission_camera = 2131887849;
    public static int permission_camera_explain = 2131887850;
    public static int permission_common_desc = 2131887851;
    public static int permission_desc = 2131887852;
    public static int permission_explain = 2131887853;
    public static int permission_go_open = 2131887854;
    public static int permission_location = 2131887855;
    public static int permission_location_explain = 2131887856;
    public static int permission_micro = 2131887857;
    public static int permission_micro_explain = 2131887858;
    public static int permission_opened = 2131887859;
    public static int permission_record_audio = 2131887860;
    public static int permission_record_audio_desc = 2131887861;
    public static int permission_request = 2131887862;
    public static int permission_setting_news = 2131887863;
    public static int permission_storage = 2131887864;
    public static int permission_storage_desc = 2131887865;
    public static int permission_storage_explain = 2131887866;
    public static int permission_to_set = 2131887867;
    public static int permissionx_access_background_location = 2131887868;
    public static int permissionx_body_sensor_background = 2131887869;
    public static int permissionx_manage_external_storage = 2131887870;
    public static int permissionx_post_notification = 2131887871;
    public static int permissionx_request_install_packages = 2131887872;
    public static int permissionx_system_alert_window = 2131887873;
    public static int permissionx_write_settings = 2131887874;
    /**
     * personal_album, personal_camera and phone_number_error take 2131887875 to 2131887877. The
     * values 2131887878 and 2131887879 are unheld before picture_no_content (2131887880) and
     * picture_no_content01 (2131887881), and three more are unheld before the playback_ names.
     */
    public static int personal_album = 2131887875;
    public static int personal_camera = 2131887876;
    public static int phone_number_error = 2131887877;
    public static int picture_no_content = 2131887880;
    public static int picture_no_content01 = 2131887881;
    /**
     * The 14 playback_ names take the unbroken run 2131887885 to 2131887898. Bare playback_filter
     * (2131887888) precedes playback_filter01 to playback_filter05 (2131887889 to 2131887893) as
     * their prefix. The six privacy_agreement_ names continue straight on to 2131887904.
     */
    public static int playback_device_disconnect = 2131887885;
    public static int playback_device_offline = 2131887886;
    public static int playback_device_reconnect = 2131887887;
    public static int playback_filter = 2131887888;
    public static int playback_filter01 = 2131887889;
    public static int playback_filter02 = 2131887890;
    public static int playback_filter03 = 2131887891;
    public static int playback_filter04 = 2131887892;
    public static int playback_filter05 = 2131887893;
    public static int playback_no_content = 2131887894;
    public static int playback_no_records = 2131887895;
    public static int playback_no_sdcard = 2131887896;
    public static int playback_video_file_not_found = 2131887897;
    public static int playback_video_read_error = 2131887898;
    public static int privacy_agreement_and = 2131887899;
    public static int privacy_agreement_btn_agree = 2131887900;
    public static int privacy_agreement_btn_disagree = 2131887901;
    public static int privacy_agreement_content01 = 2131887902;
    public static int privacy_agreement_content02 = 2131887903;
    public static int privacy_agreement_title = 2131887904;
    /**
     * qr_scan_limit holds 2131887914, after nine unheld values, 2131887905 to 2131887913. rang
     * (2131887917) precedes the four rebind_wifi names (2131887918 to 2131887921) because 'a' is
     * below 'e'. Single holes follow at 2131887923 and a pair at 2131887927 and 2131887928.
     */
    public static int qr_scan_limit = 2131887914;
    public static int qr_wifi_tips = 2131887915;
    public static int quick_reply_time_tips = 2131887916;
    public static int rang = 2131887917;
    public static int rebind_wifi = 2131887918;
    public static int rebind_wifi_account = 2131887919;
    public static int rebind_wifi_all_know = 2131887920;
    public static int rebind_wifi_clear = 2131887921;
    public static int reboot_device = 2131887922;
    public static int recoed_too_short = 2131887924;
    public static int recommend_mode = 2131887925;
    public static int refresh_gesture_tips = 2131887926;
    /**
     * The 22 remind_ names take the unbroken run 2131887929 to 2131887950. remind_light_ and
     * remind_ring_ keep their sub-prefixes together because of their shared leading text, and
     * remind_lowBattery sorts after the remind_light_ names because 'o' is above 'i'.
     */
    public static int remind_call = 2131887929;
    public static int remind_device_name = 2131887930;
    public static int remind_device_offline = 2131887931;
    public static int remind_device_online = 2131887932;
    public static int remind_device_status = 2131887933;
    public static int remind_electricity = 2131887934;
    public static int remind_fullBattery = 2131887935;
    public static int remind_light_color = 2131887936;
    public static int remind_light_normal = 2131887937;
    public static int remind_light_save = 2131887938;
    public static int remind_light_tips = 2131887939;
    public static int remind_light_tips01 = 2131887940;
    public static int remind_light_twinkle = 2131887941;
    public static int remind_lowBattery = 2131887942;
    public static int remind_offline = 2131887943;
    public static int remind_ring_set = 2131887944;
    public static int remind_ring_setting = 2131887945;
    public static int remind_ring_tips = 2131887946;
    public static int remind_single = 2131887947;
    public static int remind_time = 2131887948;
    public static int remind_voice = 2131887949;
    public static int remind_wifi_name = 2131887950;
    /**
     * remove_share jumps to 2131888005, 55 above remind_wifi_name at 2131887950, so the 54 values
     * 2131887951 to 2131888004 belong to no field. Its _successful form follows at 2131888006, and
     * 2131888007 is unheld before reset_fence.
     */
    public static int remove_share = 2131888005;
    public static int remove_share_successful = 2131888006;
    public static int reset_fence = 2131888008;
    public static int reset_five_light = 2131888009;
    public static int root_tips = 2131888010;
    public static int rtsp_streaming_address = 2131888011;
    public static int sat = 2131888012;
    public static int save_and_share = 2131888013;
    public static int scan_wifi = 2131888014;
    public static int scan_wifi_tips = 2131888015;
    /**
     * The value scene_default holds, 2131888016, is followed by three unheld values before
     * screen_device_name_hint (2131888020). Four more, 2131888022 to 2131888025, are unheld before
     * screen_setting_name_settings_enter_hint (2131888026). From there on, every value up to
     * 2131888131 is held by a field.
     */
    public static int scene_default = 2131888016;
    public static int screen_device_name_hint = 2131888020;
    public static int screen_device_title_name_title = 2131888021;
    public static int screen_setting_name_settings_enter_hint = 2131888026;
    /**
     * sd_error_tips (2131888027) precedes sdcard_err (2131888028) because '_' is below 'c'.
     * search_menu_title (2131888029) precedes searchbar_scrolling_view_behavior (2131888030) for
     * the same reason, and searchbar_ precedes the two searchview_ names because 'b' is below 'v'.
     */
    public static int sd_error_tips = 2131888027;
    public static int sdcard_err = 2131888028;
    public static int search_menu_title = 2131888029;
    public static int searchbar_scrolling_view_behavior = 2131888030;
    public static int searchview_clear_text_content_description = 2131888031;
    public static int searchview_navigation_content_description = 2131888032;
    /**
     * The six select_ names fill 2131888033 to 2131888038, and selectall_cancel follows at
     * 2131888039 because '_' is below 'a'. The service_ run then begins directly at 2131888040.
     */
    public static int select_all = 2131888033;
    public static int select_file_please = 2131888034;
    public static int select_pic_please = 2131888035;
    public static int select_song_auto = 2131888036;
    public static int select_song_none = 2131888037;
    public static int select_video_please = 2131888038;
    public static int selectall_cancel = 2131888039;
    /**
     * The 48 service_ names take the unbroken run 2131888040 to 2131888087. service_Fail and its
     * six longer forms (2131888041 to 2131888046) sort before service_account_error_tips
     * (2131888047), because uppercase 'F' is below every lowercase letter.
     */
    public static int service_Fail = 2131888040;
    public static int service_Fail_bind_with_facial = 2131888041;
    public static int service_Fail_delete_face = 2131888042;
    public static int service_Fail_delete_voice = 2131888043;
    public static int service_Fail_modify_facial = 2131888044;
    public static int service_Fail_synchronize_voice = 2131888045;
    public static int service_Fail_unbind_face = 2131888046;
    public static int service_account_error_tips = 2131888047;
    public static int service_account_not_activated = 2131888048;
    public static int service_account_not_registered = 2131888049;
    public static int service_account_registered = 2131888050;
    public static int service_bind_tips_no_bind = 2131888051;
    public static int service_block_login = 2131888052;
    public static int service_cannot_share_yourselves = 2131888053;
    public static int service_cannot_shared_repeatedly = 2131888054;
    public static int service_cccount_password_error = 2131888055;
    public static int service_cccount_password_error_retry = 2131888056;
    public static int service_cccount_password_error_tips = 2131888057;
    public static int service_currency_type_exception = 2131888058;
    public static int service_device_has_shared = 2131888059;
    public static int service_device_is_bound = 2131888060;
    public static int service_exception = 2131888061;
    public static int service_fail_send_emails = 2131888062;
    public static int service_llegal_request = 2131888063;
    public static int service_logout = 2131888064;
    public static int service_membership_period_has_expired = 2131888065;
    public static int service_no_TUTKId_available = 2131888066;
    public static int service_no_parameter_error = 2131888067;
    public static int service_no_related_information_found = 2131888068;
    public static int service_nonactivated = 2131888069;
    public static int service_order_amount_is_abnormal = 2131888070;
    public static int service_order_not_completed = 2131888071;
    public static int service_parameter_check_exception = 2131888072;
    public static int service_pay_repeat_tips = 2131888073;
    public static int service_paypal_server_exception = 2131888074;
    public static int service_response_add_repeat = 2131888075;
    public static int service_response_db_save_fail = 2131888076;
    public static int service_response_name_already_used = 2131888077;
    public static int service_response_not_found_data = 2131888078;
    public static int service_response_redis_bind_key_null = 2131888079;
    public static int service_response_request_error = 2131888080;
    public static int service_response_send_sms_ping = 2131888081;
    public static int service_response_special_char = 2131888082;
    public static int service_response_time_out = 2131888083;
    public static int service_response_verify_error = 2131888084;
    public static int service_sms_code_error = 2131888085;
    public static int service_user_not_exist = 2131888086;
    public static int service_wrong_password = 2131888087;
    /**
     * set_ai_face_tips at 2131888088 continues straight on from the service_ run. From
     * screen_setting_name_settings_enter_hint at 2131888026 to show_monitor_tips_red at
     * 2131888131, 106 names fill 106 values without a hole. The set_fence names (2131888094 to
     * 2131888096) follow set_deep_sleep_tips by letter.
     */
    public static int set_ai_face_tips = 2131888088;
    public static int set_ai_tips = 2131888089;
    public static int set_baby_event_reminder_tips = 2131888090;
    public static int set_dangerous = 2131888091;
    public static int set_dangerous_tips = 2131888092;
    public static int set_deep_sleep_tips = 2131888093;
    public static int set_fence = 2131888094;
    public static int set_fence_clean = 2131888095;
    public static int set_fence_tips = 2131888096;
    public static int setting_baby_info = 2131888097;
    public static int setting_basic_settings = 2131888098;
    public static int setting_camera_set = 2131888099;
    public static int setting_camera_unbind = 2131888100;
    public static int setting_firmware_update = 2131888101;
    public static int setting_intelligent = 2131888102;
    public static int setting_network_timing = 2131888103;
    public static int setting_no_sd_card = 2131888104;
    public static int setting_notify = 2131888105;
    public static int setting_notify_tips = 2131888106;
    public static int setting_reset_wifi_prompt = 2131888107;
    public static int setting_sd_card = 2131888108;
    public static int setting_system_settings = 2131888109;
    public static int setting_videoformat = 2131888110;
    public static int setting_videoformat_tips = 2131888111;
    public static int share_account_tips = 2131888112;
    public static int share_accout_no_permission = 2131888113;
    public static int share_download = 2131888114;
    public static int share_fail = 2131888115;
    public static int share_have_receipt = 2131888116;
    public static int share_manage_remove = 2131888117;
    public static int share_manage_remove1 = 2131888118;
    public static int share_moment = 2131888119;
    public static int share_qq = 2131888120;
    public static int share_qzone = 2131888121;
    public static int share_sina = 2131888122;
    public static int share_success = 2131888123;
    public static int share_successful = 2131888124;
    public static int share_system = 2131888125;
    public static int share_to = 2131888126;
    public static int share_users_num = 2131888127;
    public static int share_wechat = 2131888128;
    public static int shareable = 2131888129;
    public static int show_monitor_dangerous = 2131888130;
    public static int show_monitor_tips_red = 2131888131;
    /**
     * side_sheet_accessibility_pane_title holds 2131888133. The value 2131888132, just after
     * show_monitor_tips_red, is unheld. From this field, the values run unbroken for 20 names to
     * 2131888152.
     */
    public static int side_sheet_accessibility_pane_title = 2131888133;
    public static int side_sheet_behavior = 2131888134;
    public static int simcam_account_share_btn_tips = 2131888135;
    public static int simcam_account_share_permission_control = 2131888136;
    public static int simcam_account_share_permission_view = 2131888137;
    public static int simcam_account_share_tips_first_content = 2131888138;
    public static int simcam_account_share_tips_first_title = 2131888139;
    public static int simcam_account_share_tips_second_content = 2131888140;
    public static int simcam_account_share_tips_second_title = 2131888141;
    public static int simcam_account_share_tips_title = 2131888142;
    public static int simcam_add_face_success = 2131888143;
    public static int simcam_connect_wifi_title = 2131888144;
    public static int simcam_device_connection_guide_tips1 = 2131888145;
    public static int simcam_device_connection_guide_title = 2131888146;
    public static int simcam_device_connection_next = 2131888147;
    public static int simcam_encode_format_h264_content = 2131888148;
    public static int simcam_encode_format_h265_content = 2131888149;
    public static int simcam_remove_share = 2131888150;
    public static int simcam_sd_normal = 2131888151;
    public static int simhome_account = 2131888152;
    /**
     * sleep_tracking holds 2131888156, after three unheld values, 2131888153 to 2131888155.
     * Further single holes fall at 2131888161 and 2131888186. The 17 srl_ names fill 2131888164 to
     * 2131888180 without a hole, with srl_footer_ before srl_header_ by letter.
     */
    public static int sleep_tracking = 2131888156;
    public static int smart_auto = 2131888157;
    public static int smile_capture = 2131888158;
    public static int smile_capture_tips = 2131888159;
    public static int smile_dialog_tips = 2131888160;
    public static int splash_screen_update_vertion_dialog_negative_button_later = 2131888162;
    public static int splash_screen_update_vertion_dialog_positive_button_update_immediately = 2131888163;
    public static int srl_component_falsify = 2131888164;
    public static int srl_content_empty = 2131888165;
    public static int srl_footer_failed = 2131888166;
    public static int srl_footer_finish = 2131888167;
    public static int srl_footer_loading = 2131888168;
    public static int srl_footer_nothing = 2131888169;
    public static int srl_footer_pulling = 2131888170;
    public static int srl_footer_refreshing = 2131888171;
    public static int srl_footer_release = 2131888172;
    public static int srl_header_failed = 2131888173;
    public static int srl_header_finish = 2131888174;
    public static int srl_header_loading = 2131888175;
    public static int srl_header_pulling = 2131888176;
    public static int srl_header_refreshing = 2131888177;
    public static int srl_header_release = 2131888178;
    public static int srl_header_secondary = 2131888179;
    /**
     * srl_header_secondary (2131888179) and srl_header_update (2131888180) close the srl_ run. Its
     * names repeat suffixes of the plain footer_ and header_ fields, but they are separate entries
     * with their own values.
     */
    public static int srl_header_update = 2131888180;
    public static int ssdk_oks_sharing = 2131888181;
    public static int status_bar_notification_info_overflow = 2131888182;
    public static int successfully_modified = 2131888183;
    public static int sun = 2131888184;
    public static int sure_record = 2131888185;
    public static int temp_dangerous = 2131888187;
    public static int temp_dangerous_tips = 2131888188;
    public static int tencent_device_p2p_info_failed = 2131888189;
    public static int thu = 2131888190;
    public static int time_capsule = 2131888191;
    /**
     * The five time_unit_ names take 2131888201 to 2131888205, after nine unheld values,
     * 2131888192 to 2131888200, following time_capsule. They are separate from the
     * common_time_unit_ fields (2131887056 to 2131887061), and the two sets differ in size, five
     * against six. time_ sorts before the timer_ names because '_' is below 'r'.
     */
    public static int time_unit_day = 2131888201;
    public static int time_unit_hour = 2131888202;
    public static int time_unit_millisecond = 2131888203;
    public static int time_unit_minute = 2131888204;
    public static int time_unit_second = 2131888205;
    public static int timer_all_day = 2131888206;
    public static int timer_close = 2131888207;
    public static int timer_every_day = 2131888208;
    public static int timer_next_day = 2131888209;
    public static int tips_no_sdcard = 2131888210;
    public static int tips_snapshot_failed = 2131888211;
    public static int title_baby_beat = 2131888212;
    public static int title_babypro_beat = 2131888213;
    public static int to_simhome = 2131888214;
    public static int toast_record_error = 2131888215;
    public static int toast_record_fail = 2131888216;
    public static int toast_record_ok = 2131888217;
    /**
     * toast_snapshot_ok (2131888218) is the last of four toast_ names. today follows at 2131888219
     * because "toa" is below "tod", and the short name tue sorts after the to- names at 2131888220
     * because 'o' is below 'u'.
     */
    public static int toast_snapshot_ok = 2131888218;
    public static int today = 2131888219;
    public static int tue = 2131888220;
    public static int tv_frome = 2131888221;
    public static int tv_share_tips = 2131888222;
    public static int tv_tiao = 2131888223;
    public static int tv_update = 2131888224;
    /**
     * The three unbind_tips_ names (2131888225 to 2131888227) precede the eight
     * unbinding_equipment_ names (2131888228 to 2131888235) because '_' is below 'i'. Single
     * values are unheld at 2131888238 and 2131888241, and the four video_ names then close this
     * stretch at 2131888246.
     */
    public static int unbind_tips_1 = 2131888225;
    public static int unbind_tips_2 = 2131888226;
    public static int unbind_tips_3 = 2131888227;
    public static int unbinding_equipment_content01 = 2131888228;
    public static int unbinding_equipment_content02 = 2131888229;
    public static int unbinding_equipment_content03 = 2131888230;
    public static int unbinding_equipment_tips = 2131888231;
    public static int unbinding_equipment_title = 2131888232;
    public static int unbinding_equipment_v2_delete_data = 2131888233;
    public static int unbinding_equipment_v2_save_data = 2131888234;
    public static int unbinding_equipment_v2_tips = 2131888235;
    public static int uopdate_get_versioning_tips = 2131888236;
    public static int uopdate_tips = 2131888237;
    public static int usage_instruction_title = 2131888239;
    public static int usage_instruction_title2 = 2131888240;
    public static int user_manual = 2131888242;
    public static int video_downloading = 2131888243;
    public static int video_duration = 2131888244;
    public static int video_loading = 2131888245;
    public static int video_recording_not_switch = 2131888246;
    /**
     * wed jumps to 2131888346, 100 above video_recording_not_switch, so the 99 values 2131888247
     * to 2131888345 belong to no field. The seven short day names are scattered by alphabet: fri
     * is at 2131887484, mon at 2131887694, sat at 2131888012, sun at 2131888184, thu at
     * 2131888190, tue at 2131888220 and wed here. From fri to wed, they span 862 values.
     */
    public static int wed = 2131888346;
    public static int weight = 2131888347;
    public static int weight_device_name = 2131888348;
    public static int weight_end = 2131888349;
    public static int weight_end1 = 2131888350;
    public static int weight_no_association_content = 2131888351;
    public static int weight_record = 2131888352;
    public static int weight_wifi = 2131888353;
    /**
     * The wifi_ names run from 2131888356 to 2131888379, after two unheld values, 2131888354 and
     * 2131888355, following weight_wifi. One value is unheld at 2131888361, and twelve, 2131888366
     * to 2131888377, are unheld between wifi_signal_strength and wifi_status_tips.
     * wifi_signal_quality precedes its _low and _medium forms as their prefix.
     */
    public static int wifi_bed_tips = 2131888356;
    public static int wifi_bed_tips1 = 2131888357;
    public static int wifi_bed_tips2 = 2131888358;
    public static int wifi_bed_tips3 = 2131888359;
    public static int wifi_diagnose = 2131888360;
    public static int wifi_signal_quality = 2131888362;
    public static int wifi_signal_quality_low = 2131888363;
    public static int wifi_signal_quality_medium = 2131888364;
    public static int wifi_signal_strength = 2131888365;
    public static int wifi_status_tips = 2131888378;
    public static int wifi_status_tips01 = 2131888379;
    public static int wonderful_video = 2131888380;
    /**
     * The last 16 names take the unbroken run 2131888381 to 2131888396, and the final field holds
     * the largest value in the class. From 2131886080 to 2131888396 there are 2317 values but only
     * 1521 fields, so 796 values in that range belong to no field. The top value is 15595251 below
     * Integer.MAX_VALUE, and the difference between any two fields here is at most 2316, so
     * subtracting two of these identifiers cannot overflow an int.
     */
    public static int x_recycler_click_load_more = 2131888381;
    public static int x_recycler_data_empty = 2131888382;
    public static int x_recycler_load_error = 2131888383;
    public static int x_recycler_load_more_message = 2131888384;
    public static int x_recycler_more_not = 2131888385;
    public static int xpopup_cancel = 2131888386;
    public static int xpopup_image_not_exist = 2131888387;
    public static int xpopup_ok = 2131888388;
    public static int xpopup_save = 2131888389;
    public static int xpopup_saved_fail = 2131888390;
    public static int xpopup_saved_to_gallery = 2131888391;
    public static int yesterday = 2131888392;
    public static int zxing_loading_tips = 2131888393;
    public static int zxing_tips = 2131888394;
    public static int zxing_tips_new = 2131888395;
    public static int zxing_title = 2131888396;
}
