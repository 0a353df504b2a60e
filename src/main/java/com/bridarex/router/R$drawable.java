/*
 * Holds integer ids for drawable resources, one public static int per drawable, which code hands
 * to resource lookups rather than loading anything itself. Every value shares the package byte
 * 0x7f and the type byte 0x08, so only the low 16-bit entry index tells two fields apart. Fields
 * appear in ascending id order, but the indices have wide gaps between name groups, so no id can
 * be derived from another by arithmetic.
 */
package com.bridarex.router;

public final class R$drawable {
    /**
     * The entry index starts at 0x2a, not zero, so this first field is entry 42. A field's
     * position in the class and its entry index are different numbers, so code must read the named
     * field rather than count. The field is not final, so each use reads it at run time.
     */
    public static int abc_ab_share_pack_mtrl_alpha =0x7f08002a;
    public static int abc_action_bar_item_background_material =0x7f08002b;
    public static int abc_btn_borderless_material =0x7f08002c;
    public static int abc_btn_check_material =0x7f08002d;
    public static int abc_btn_check_material_anim =0x7f08002e;
    /**
     * The numeric suffixes in these names bear no relation to the ids. The _000 and _015 entries
     * are simply consecutive, 0x2f and 0x30, and the next field takes 0x31.
     */
    public static int abc_btn_check_to_on_mtrl_000 =0x7f08002f;
    public static int abc_btn_check_to_on_mtrl_015 =0x7f080030;
    public static int abc_btn_colored_material =0x7f080031;
    public static int abc_btn_default_mtrl_shape =0x7f080032;
    public static int abc_btn_radio_material =0x7f080033;
    public static int abc_btn_radio_material_anim =0x7f080034;
    public static int abc_btn_radio_to_on_mtrl_000 =0x7f080035;
    public static int abc_btn_radio_to_on_mtrl_015 =0x7f080036;
    /**
     * Likewise, _00001 is 0x37 and _00012 is 0x38, adjacent entries despite the gap in their
     * suffixes.
     */
    public static int abc_btn_switch_to_on_mtrl_00001 =0x7f080037;
    public static int abc_btn_switch_to_on_mtrl_00012 =0x7f080038;
    public static int abc_cab_background_internal_bg =0x7f080039;
    public static int abc_cab_background_top_material =0x7f08003a;
    public static int abc_cab_background_top_mtrl_alpha =0x7f08003b;
    public static int abc_control_background_material =0x7f08003c;
    public static int abc_dialog_material_background =0x7f08003d;
    public static int abc_edit_text_material =0x7f08003e;
    public static int abc_ic_ab_back_material =0x7f08003f;
    public static int abc_ic_arrow_drop_right_black_24dp =0x7f080040;
    public static int abc_ic_clear_material =0x7f080041;
    public static int abc_ic_commit_search_api_mtrl_alpha =0x7f080042;
    public static int abc_ic_go_search_api_material =0x7f080043;
    public static int abc_ic_menu_copy_mtrl_am_alpha =0x7f080044;
    public static int abc_ic_menu_cut_mtrl_alpha =0x7f080045;
    public static int abc_ic_menu_overflow_material =0x7f080046;
    public static int abc_ic_menu_paste_mtrl_am_alpha =0x7f080047;
    public static int abc_ic_menu_selectall_mtrl_alpha =0x7f080048;
    public static int abc_ic_menu_share_mtrl_alpha =0x7f080049;
    public static int abc_ic_search_api_material =0x7f08004a;
    public static int abc_ic_voice_search_api_material =0x7f08004b;
    public static int abc_item_background_holo_dark =0x7f08004c;
    public static int abc_item_background_holo_light =0x7f08004d;
    public static int abc_list_divider_material =0x7f08004e;
    public static int abc_list_divider_mtrl_alpha =0x7f08004f;
    public static int abc_list_focused_holo =0x7f080050;
    public static int abc_list_longpressed_holo =0x7f080051;
    public static int abc_list_pressed_holo_dark =0x7f080052;
    public static int abc_list_pressed_holo_light =0x7f080053;
    public static int abc_list_selector_background_transition_holo_dark =0x7f080054;
    public static int abc_list_selector_background_transition_holo_light =0x7f080055;
    public static int abc_list_selector_disabled_holo_dark =0x7f080056;
    public static int abc_list_selector_disabled_holo_light =0x7f080057;
    public static int abc_list_selector_holo_dark =0x7f080058;
    public static int abc_list_selector_holo_light =0x7f080059;
    public static int abc_menu_hardkey_panel_mtrl_mult =0x7f08005a;
    public static int abc_popup_background_mtrl_mult =0x7f08005b;
    public static int abc_ratingbar_indicator_material =0x7f08005c;
    public static int abc_ratingbar_material =0x7f08005d;
    public static int abc_ratingbar_small_material =0x7f08005e;
    public static int abc_scrubber_control_off_mtrl_alpha =0x7f08005f;
    public static int abc_scrubber_control_to_pressed_mtrl_000 =0x7f080060;
    public static int abc_scrubber_control_to_pressed_mtrl_005 =0x7f080061;
    public static int abc_scrubber_primary_mtrl_alpha =0x7f080062;
    public static int abc_scrubber_track_mtrl_alpha =0x7f080063;
    public static int abc_seekbar_thumb_material =0x7f080064;
    public static int abc_seekbar_tick_mark_material =0x7f080065;
    public static int abc_seekbar_track_material =0x7f080066;
    public static int abc_spinner_mtrl_am_alpha =0x7f080067;
    public static int abc_spinner_textfield_background_material =0x7f080068;
    public static int abc_star_black_48dp =0x7f080069;
    public static int abc_star_half_black_48dp =0x7f08006a;
    public static int abc_switch_thumb_material =0x7f08006b;
    public static int abc_switch_track_mtrl_alpha =0x7f08006c;
    public static int abc_tab_indicator_material =0x7f08006d;
    public static int abc_tab_indicator_mtrl_alpha =0x7f08006e;
    public static int abc_text_cursor_material =0x7f08006f;
    public static int abc_text_select_handle_left_mtrl =0x7f080070;
    public static int abc_text_select_handle_middle_mtrl =0x7f080071;
    public static int abc_text_select_handle_right_mtrl =0x7f080072;
    public static int abc_textfield_activated_mtrl_alpha =0x7f080073;
    public static int abc_textfield_default_mtrl_alpha =0x7f080074;
    public static int abc_textfield_search_activated_mtrl_alpha =0x7f080075;
    public static int abc_textfield_search_default_mtrl_alpha =0x7f080076;
    public static int abc_textfield_search_material =0x7f080077;
    /**
     * This closes the first contiguous run. Indices 0x2a through 0x78 give 0x78 - 0x2a + 1 = 79
     * entries, one per field from abc_ab_share_pack_mtrl_alpha down to here.
     */
    public static int abc_vector_test =0x7f080078;
    /**
     * Indices jump here from 0x78 to 0xa1, skipping 0x79 through 0xa0, which is 40 values. The
     * order stays ascending, so declaration order and id order still agree.
     */
    public static int avd_hide_password =0x7f0800a1;
    public static int avd_show_password =0x7f0800a2;
    /**
     * Another jump, from 0xa2 to 0x19f, that is from entry 162 to entry 415. The eight btn_ fields
     * then run contiguously to 0x1a6.
     */
    public static int btn_checkbox_checked_mtrl =0x7f08019f;
    public static int btn_checkbox_checked_to_unchecked_mtrl_animation =0x7f0801a0;
    public static int btn_checkbox_unchecked_mtrl =0x7f0801a1;
    public static int btn_checkbox_unchecked_to_checked_mtrl_animation =0x7f0801a2;
    public static int btn_radio_off_mtrl =0x7f0801a3;
    public static int btn_radio_off_to_on_mtrl_animation =0x7f0801a4;
    public static int btn_radio_on_mtrl =0x7f0801a5;
    public static int btn_radio_on_to_off_mtrl_animation =0x7f0801a6;
    /**
     * The design_ fields occupy 0x292 through 0x296, five consecutive entries after a jump from
     * 0x1a6.
     */
    public static int design_fab_background =0x7f080292;
    public static int design_ic_visibility =0x7f080293;
    public static int design_ic_visibility_off =0x7f080294;
    public static int design_password_eye =0x7f080295;
    public static int design_snackbar_background =0x7f080296;
    /**
     * Within the ic_ group the ids are not contiguous. 0x361 is followed by 0x36c, and
     * ic_call_decline_low at 0x371 is followed by ic_clear_black_24 at 0x373. Neighbouring names
     * can therefore be several entries apart.
     */
    public static int ic_arrow_back_black_24 =0x7f080361;
    public static int ic_call_answer =0x7f08036c;
    public static int ic_call_answer_low =0x7f08036d;
    public static int ic_call_answer_video =0x7f08036e;
    public static int ic_call_answer_video_low =0x7f08036f;
    public static int ic_call_decline =0x7f080370;
    public static int ic_call_decline_low =0x7f080371;
    public static int ic_clear_black_24 =0x7f080373;
    public static int ic_clock_black_24dp =0x7f080374;
    /**
     * These two are adjacent, 0x37e and 0x37f.
     */
    public static int ic_expand_less_22px =0x7f08037e;
    public static int ic_expand_more_22px =0x7f08037f;
    public static int ic_keyboard_black_24dp =0x7f080388;
    public static int ic_m3_chip_check =0x7f080392;
    public static int ic_m3_chip_checked_circle =0x7f080393;
    public static int ic_m3_chip_close =0x7f080394;
    public static int ic_mtrl_arrow_circle =0x7f080398;
    public static int ic_mtrl_checked_circle =0x7f080399;
    public static int ic_mtrl_chip_checked_black =0x7f08039a;
    public static int ic_mtrl_chip_checked_circle =0x7f08039b;
    public static int ic_mtrl_chip_close_circle =0x7f08039c;
    public static int ic_search_black_24 =0x7f0803a5;
    /**
     * The m3_ fields form a contiguous block from 0x46a to 0x475, twelve entries, one per line
     * through m3_tabs_transparent_background.
     */
    public static int m3_avd_hide_password =0x7f08046a;
    public static int m3_avd_show_password =0x7f08046b;
    public static int m3_bottom_sheet_drag_handle =0x7f08046c;
    public static int m3_password_eye =0x7f08046d;
    public static int m3_popupmenu_background_overlay =0x7f08046e;
    public static int m3_radiobutton_ripple =0x7f08046f;
    public static int m3_selection_control_ripple =0x7f080470;
    public static int m3_split_button_chevron_avd =0x7f080471;
    public static int m3_tabs_background =0x7f080472;
    public static int m3_tabs_line_indicator =0x7f080473;
    public static int m3_tabs_rounded_line_indicator =0x7f080474;
    public static int m3_tabs_transparent_background =0x7f080475;
    /**
     * The material_ block runs from 0x489 to 0x492 inclusive, ten entries with no gaps.
     */
    public static int material_cursor_drawable =0x7f080489;
    public static int material_ic_calendar_black_24dp =0x7f08048a;
    public static int material_ic_clear_black_24dp =0x7f08048b;
    public static int material_ic_edit_black_24dp =0x7f08048c;
    public static int material_ic_keyboard_arrow_left_black_24dp =0x7f08048d;
    public static int material_ic_keyboard_arrow_next_black_24dp =0x7f08048e;
    public static int material_ic_keyboard_arrow_previous_black_24dp =0x7f08048f;
    public static int material_ic_keyboard_arrow_right_black_24dp =0x7f080490;
    public static int material_ic_menu_arrow_down_black_24dp =0x7f080491;
    public static int material_ic_menu_arrow_up_black_24dp =0x7f080492;
    /**
     * This is the longest run after the first. Entries 0x4a2 through 0x4c6 make 0x25 = 37
     * consecutive entries, matching the 37 mtrl_ fields down to mtrl_tabs_default_indicator.
     */
    public static int mtrl_bottomsheet_drag_handle =0x7f0804a2;
    public static int mtrl_checkbox_button =0x7f0804a3;
    public static int mtrl_checkbox_button_checked_unchecked =0x7f0804a4;
    public static int mtrl_checkbox_button_icon =0x7f0804a5;
    public static int mtrl_checkbox_button_icon_checked_indeterminate =0x7f0804a6;
    public static int mtrl_checkbox_button_icon_checked_unchecked =0x7f0804a7;
    public static int mtrl_checkbox_button_icon_indeterminate_checked =0x7f0804a8;
    public static int mtrl_checkbox_button_icon_indeterminate_unchecked =0x7f0804a9;
    public static int mtrl_checkbox_button_icon_unchecked_checked =0x7f0804aa;
    public static int mtrl_checkbox_button_icon_unchecked_indeterminate =0x7f0804ab;
    public static int mtrl_checkbox_button_unchecked_checked =0x7f0804ac;
    public static int mtrl_dialog_background =0x7f0804ad;
    public static int mtrl_dropdown_arrow =0x7f0804ae;
    public static int mtrl_ic_arrow_drop_down =0x7f0804af;
    public static int mtrl_ic_arrow_drop_up =0x7f0804b0;
    public static int mtrl_ic_cancel =0x7f0804b1;
    public static int mtrl_ic_check_mark =0x7f0804b2;
    public static int mtrl_ic_checkbox_checked =0x7f0804b3;
    public static int mtrl_ic_checkbox_unchecked =0x7f0804b4;
    public static int mtrl_ic_error =0x7f0804b5;
    public static int mtrl_ic_indeterminate =0x7f0804b6;
    public static int mtrl_navigation_bar_item_background =0x7f0804b7;
    public static int mtrl_popupmenu_background =0x7f0804b8;
    public static int mtrl_popupmenu_background_overlay =0x7f0804b9;
    /**
     * The switch thumb variants take ten consecutive indices, 0x4ba to 0x4c3, followed by the two
     * track entries at 0x4c4 and 0x4c5.
     */
    public static int mtrl_switch_thumb =0x7f0804ba;
    public static int mtrl_switch_thumb_checked =0x7f0804bb;
    public static int mtrl_switch_thumb_checked_pressed =0x7f0804bc;
    public static int mtrl_switch_thumb_checked_unchecked =0x7f0804bd;
    public static int mtrl_switch_thumb_pressed =0x7f0804be;
    public static int mtrl_switch_thumb_pressed_checked =0x7f0804bf;
    public static int mtrl_switch_thumb_pressed_unchecked =0x7f0804c0;
    public static int mtrl_switch_thumb_unchecked =0x7f0804c1;
    public static int mtrl_switch_thumb_unchecked_checked =0x7f0804c2;
    public static int mtrl_switch_thumb_unchecked_pressed =0x7f0804c3;
    public static int mtrl_switch_track =0x7f0804c4;
    public static int mtrl_switch_track_decoration =0x7f0804c5;
    public static int mtrl_tabs_default_indicator =0x7f0804c6;
    /**
     * This entry stands alone at 0x4e8, between the mtrl_ and notification_ blocks.
     */
    public static int navigation_empty_icon =0x7f0804e8;
    /**
     * The notification_ and notify_ fields fill 0x4ed through 0x4f9, thirteen consecutive entries.
     */
    public static int notification_action_background =0x7f0804ed;
    public static int notification_bg =0x7f0804ee;
    public static int notification_bg_low =0x7f0804ef;
    public static int notification_bg_low_normal =0x7f0804f0;
    public static int notification_bg_low_pressed =0x7f0804f1;
    public static int notification_bg_normal =0x7f0804f2;
    public static int notification_bg_normal_pressed =0x7f0804f3;
    public static int notification_icon_background =0x7f0804f4;
    public static int notification_oversize_large_icon_bg =0x7f0804f5;
    public static int notification_template_icon_bg =0x7f0804f6;
    public static int notification_template_icon_low_bg =0x7f0804f7;
    public static int notification_tile_bg =0x7f0804f8;
    public static int notify_panel_notification_icon_bg =0x7f0804f9;
    /**
     * An isolated entry at 0x66e.
     */
    public static int test_level_drawable =0x7f08066e;
    /**
     * The two tooltip fields are the highest ids here, 0x68b and 0x68c. Entry 0x68c is 1676, well
     * inside the 16-bit range the low half of the id allows.
     */
    public static int tooltip_frame_dark =0x7f08068b;
    public static int tooltip_frame_light =0x7f08068c;

    /**
     * With the class final and its constructor private, nothing can create or extend it, so the
     * static fields are the only way in.
     */
    private R$drawable() {}
}
