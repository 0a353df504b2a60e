/*
 * Gives each drawable resource name an int identifier as a public static field, all starting with
 * 0x7f08, for code that fetches drawables, icons and backgrounds by id. The names are sorted and
 * the values rise with them, but in large, uneven steps, so an id must be read from its own field
 * and never computed from another. The class has no methods and no instances. Its fields are
 * non-final, so their values are read at run time.
 */
package blufi.espressif;

public final class R$drawable {
  /**
   * The fields are static but not final. Other code reads each value at run time instead of
   * inlining it, cannot use it as a switch case label, and would see any reassignment made
   * anywhere. Numbering starts at 0x7f08002c rather than at 0x7f080000.
   */
  public static int abc_ab_share_pack_mtrl_alpha = 0x7f08002c;
  
  public static int abc_action_bar_item_background_material = 0x7f08002d;
  
  public static int abc_btn_borderless_material = 0x7f08002e;
  
  public static int abc_btn_check_material = 0x7f08002f;
  
  public static int abc_btn_check_material_anim = 0x7f080030;
  
  /**
   * The _000 and _015 pair are ids just one apart (0x7f080031 and 0x7f080032). The suffixes exist
   * in the names only and are not reflected in the values.
   */
  public static int abc_btn_check_to_on_mtrl_000 = 0x7f080031;
  
  public static int abc_btn_check_to_on_mtrl_015 = 0x7f080032;
  
  public static int abc_btn_colored_material = 0x7f080033;
  
  public static int abc_btn_default_mtrl_shape = 0x7f080034;
  
  public static int abc_btn_radio_material = 0x7f080035;
  
  public static int abc_btn_radio_material_anim = 0x7f080036;
  
  public static int abc_btn_radio_to_on_mtrl_000 = 0x7f080037;
  
  public static int abc_btn_radio_to_on_mtrl_015 = 0x7f080038;
  
  /**
   * The suffixes 00001 and 00012 differ by 11, but the ids differ by 1 (0x7f080039 to 0x7f08003a),
   * so no part of a value can be read from a number in a name.
   */
  public static int abc_btn_switch_to_on_mtrl_00001 = 0x7f080039;
  
  public static int abc_btn_switch_to_on_mtrl_00012 = 0x7f08003a;
  
  public static int abc_cab_background_internal_bg = 0x7f08003b;
  
  public static int abc_cab_background_top_material = 0x7f08003c;
  
  public static int abc_cab_background_top_mtrl_alpha = 0x7f08003d;
  
  public static int abc_control_background_material = 0x7f08003e;
  
  public static int abc_dialog_material_background = 0x7f08003f;
  
  public static int abc_edit_text_material = 0x7f080040;
  
  public static int abc_ic_ab_back_material = 0x7f080041;
  
  public static int abc_ic_arrow_drop_right_black_24dp = 0x7f080042;
  
  public static int abc_ic_clear_material = 0x7f080043;
  
  public static int abc_ic_commit_search_api_mtrl_alpha = 0x7f080044;
  
  public static int abc_ic_go_search_api_material = 0x7f080045;
  
  public static int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080046;
  
  public static int abc_ic_menu_cut_mtrl_alpha = 0x7f080047;
  
  public static int abc_ic_menu_overflow_material = 0x7f080048;
  
  public static int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080049;
  
  public static int abc_ic_menu_selectall_mtrl_alpha = 0x7f08004a;
  
  public static int abc_ic_menu_share_mtrl_alpha = 0x7f08004b;
  
  public static int abc_ic_search_api_material = 0x7f08004c;
  
  public static int abc_ic_voice_search_api_material = 0x7f08004d;
  
  public static int abc_item_background_holo_dark = 0x7f08004e;
  
  public static int abc_item_background_holo_light = 0x7f08004f;
  
  public static int abc_list_divider_material = 0x7f080050;
  
  public static int abc_list_divider_mtrl_alpha = 0x7f080051;
  
  public static int abc_list_focused_holo = 0x7f080052;
  
  public static int abc_list_longpressed_holo = 0x7f080053;
  
  public static int abc_list_pressed_holo_dark = 0x7f080054;
  
  public static int abc_list_pressed_holo_light = 0x7f080055;
  
  public static int abc_list_selector_background_transition_holo_dark = 0x7f080056;
  
  public static int abc_list_selector_background_transition_holo_light = 0x7f080057;
  
  public static int abc_list_selector_disabled_holo_dark = 0x7f080058;
  
  public static int abc_list_selector_disabled_holo_light = 0x7f080059;
  
  public static int abc_list_selector_holo_dark = 0x7f08005a;
  
  public static int abc_list_selector_holo_light = 0x7f08005b;
  
  public static int abc_menu_hardkey_panel_mtrl_mult = 0x7f08005c;
  
  public static int abc_popup_background_mtrl_mult = 0x7f08005d;
  
  public static int abc_ratingbar_indicator_material = 0x7f08005e;
  
  public static int abc_ratingbar_material = 0x7f08005f;
  
  public static int abc_ratingbar_small_material = 0x7f080060;
  
  public static int abc_scrubber_control_off_mtrl_alpha = 0x7f080061;
  
  public static int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080062;
  
  public static int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080063;
  
  public static int abc_scrubber_primary_mtrl_alpha = 0x7f080064;
  
  public static int abc_scrubber_track_mtrl_alpha = 0x7f080065;
  
  public static int abc_seekbar_thumb_material = 0x7f080066;
  
  public static int abc_seekbar_tick_mark_material = 0x7f080067;
  
  public static int abc_seekbar_track_material = 0x7f080068;
  
  public static int abc_spinner_mtrl_am_alpha = 0x7f080069;
  
  public static int abc_spinner_textfield_background_material = 0x7f08006a;
  
  public static int abc_star_black_48dp = 0x7f08006b;
  
  public static int abc_star_half_black_48dp = 0x7f08006c;
  
  public static int abc_switch_thumb_material = 0x7f08006d;
  
  public static int abc_switch_track_mtrl_alpha = 0x7f08006e;
  
  public static int abc_tab_indicator_material = 0x7f08006f;
  
  public static int abc_tab_indicator_mtrl_alpha = 0x7f080070;
  
  public static int abc_text_cursor_material = 0x7f080071;
  
  public static int abc_text_select_handle_left_mtrl = 0x7f080072;
  
  public static int abc_text_select_handle_middle_mtrl = 0x7f080073;
  
  public static int abc_text_select_handle_right_mtrl = 0x7f080074;
  
  public static int abc_textfield_activated_mtrl_alpha = 0x7f080075;
  
  public static int abc_textfield_default_mtrl_alpha = 0x7f080076;
  
  public static int abc_textfield_search_activated_mtrl_alpha = 0x7f080077;
  
  public static int abc_textfield_search_default_mtrl_alpha = 0x7f080078;
  
  public static int abc_textfield_search_material = 0x7f080079;
  
  /**
   * From abc_ab_share_pack_mtrl_alpha at 0x7f08002c up to this field at 0x7f08007a, the ids run
   * without a break. 0x7a - 0x2c = 78, plus one, gives the 79 fields in that run.
   */
  public static int abc_vector_test = 0x7f08007a;
  
  /**
   * The jump from 0x7f08007a to 0x7f0800a5 is 43, so the 42 values in between belong to no field
   * here.
   */
  public static int avd_hide_password = 0x7f0800a5;
  
  public static int avd_show_password = 0x7f0800a6;
  
  /**
   * The step from avd_show_password (0x7f0800a6) to this field at 0x7f0801bc is 0x116, that is
   * 278, even though the two sit next to each other in the list.
   */
  public static int btn_checkbox_checked_mtrl = 0x7f0801bc;
  
  public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0801bd;
  
  public static int btn_checkbox_unchecked_mtrl = 0x7f0801be;
  
  public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0801bf;
  
  public static int btn_radio_off_mtrl = 0x7f0801c0;
  
  public static int btn_radio_off_to_on_mtrl_animation = 0x7f0801c1;
  
  public static int btn_radio_on_mtrl = 0x7f0801c2;
  
  public static int btn_radio_on_to_off_mtrl_animation = 0x7f0801c3;
  
  /**
   * The step from 0x7f0801c3 to 0x7f0802c3 is exactly 0x100 = 256, yet these two fields are
   * neighbours in the list.
   */
  public static int design_fab_background = 0x7f0802c3;
  
  public static int design_ic_visibility = 0x7f0802c4;
  
  public static int design_ic_visibility_off = 0x7f0802c5;
  
  public static int design_password_eye = 0x7f0802c6;
  
  public static int design_snackbar_background = 0x7f0802c7;
  
  /**
   * The step from design_snackbar_background at 0x7f0802c7 to 0x7f08039c is 213 (0x39c - 0x2c7).
   */
  public static int ic_arrow_back_black_24 = 0x7f08039c;
  
  public static int ic_call_answer = 0x7f0803a7;
  
  public static int ic_call_answer_low = 0x7f0803a8;
  
  public static int ic_call_answer_video = 0x7f0803a9;
  
  public static int ic_call_answer_video_low = 0x7f0803aa;
  
  public static int ic_call_decline = 0x7f0803ab;
  
  public static int ic_call_decline_low = 0x7f0803ac;
  
  /**
   * ic_call_decline_low is 0x7f0803ac and this field is 0x7f0803ae, so even adjacent ic_ names can
   * be 2 apart rather than 1.
   */
  public static int ic_clear_black_24 = 0x7f0803ae;
  
  public static int ic_clock_black_24dp = 0x7f0803af;
  
  public static int ic_expand_less_22px = 0x7f0803b9;
  
  public static int ic_expand_more_22px = 0x7f0803ba;
  
  public static int ic_keyboard_black_24dp = 0x7f0803c7;
  
  public static int ic_m3_chip_check = 0x7f0803d1;
  
  public static int ic_m3_chip_checked_circle = 0x7f0803d2;
  
  public static int ic_m3_chip_close = 0x7f0803d3;
  
  public static int ic_mtrl_arrow_circle = 0x7f0803ec;
  
  public static int ic_mtrl_checked_circle = 0x7f0803ed;
  
  public static int ic_mtrl_chip_checked_black = 0x7f0803ee;
  
  public static int ic_mtrl_chip_checked_circle = 0x7f0803ef;
  
  public static int ic_mtrl_chip_close_circle = 0x7f0803f0;
  
  public static int ic_search_black_24 = 0x7f080406;
  
  /**
   * The step from ic_search_black_24 at 0x7f080406 to this field at 0x7f0804e8 is 226 (0x4e8 -
   * 0x406).
   */
  public static int m3_avd_hide_password = 0x7f0804e8;
  
  public static int m3_avd_show_password = 0x7f0804e9;
  
  public static int m3_bottom_sheet_drag_handle = 0x7f0804ea;
  
  public static int m3_password_eye = 0x7f0804eb;
  
  public static int m3_popupmenu_background_overlay = 0x7f0804ec;
  
  public static int m3_radiobutton_ripple = 0x7f0804ed;
  
  public static int m3_selection_control_ripple = 0x7f0804ee;
  
  public static int m3_split_button_chevron_avd = 0x7f0804ef;
  
  public static int m3_tabs_background = 0x7f0804f0;
  
  public static int m3_tabs_line_indicator = 0x7f0804f1;
  
  public static int m3_tabs_rounded_line_indicator = 0x7f0804f2;
  
  public static int m3_tabs_transparent_background = 0x7f0804f3;
  
  /**
   * m3_tabs_transparent_background ends the m3_ run at 0x7f0804f3, and this field is 26 higher
   * (0x50d - 0x4f3). From here, the ten material_ fields fill 0x7f08050d to 0x7f080516 one by one.
   */
  public static int material_cursor_drawable = 0x7f08050d;
  
  public static int material_ic_calendar_black_24dp = 0x7f08050e;
  
  public static int material_ic_clear_black_24dp = 0x7f08050f;
  
  public static int material_ic_edit_black_24dp = 0x7f080510;
  
  public static int material_ic_keyboard_arrow_left_black_24dp = 0x7f080511;
  
  public static int material_ic_keyboard_arrow_next_black_24dp = 0x7f080512;
  
  public static int material_ic_keyboard_arrow_previous_black_24dp = 0x7f080513;
  
  public static int material_ic_keyboard_arrow_right_black_24dp = 0x7f080514;
  
  public static int material_ic_menu_arrow_down_black_24dp = 0x7f080515;
  
  public static int material_ic_menu_arrow_up_black_24dp = 0x7f080516;
  
  /**
   * This field is 16 past the last material_ id (0x526 - 0x516).
   */
  public static int mtrl_bottomsheet_drag_handle = 0x7f080526;
  
  public static int mtrl_checkbox_button = 0x7f080527;
  
  public static int mtrl_checkbox_button_checked_unchecked = 0x7f080528;
  
  public static int mtrl_checkbox_button_icon = 0x7f080529;
  
  public static int mtrl_checkbox_button_icon_checked_indeterminate = 0x7f08052a;
  
  public static int mtrl_checkbox_button_icon_checked_unchecked = 0x7f08052b;
  
  public static int mtrl_checkbox_button_icon_indeterminate_checked = 0x7f08052c;
  
  public static int mtrl_checkbox_button_icon_indeterminate_unchecked = 0x7f08052d;
  
  public static int mtrl_checkbox_button_icon_unchecked_checked = 0x7f08052e;
  
  public static int mtrl_checkbox_button_icon_unchecked_indeterminate = 0x7f08052f;
  
  public static int mtrl_checkbox_button_unchecked_checked = 0x7f080530;
  
  public static int mtrl_dialog_background = 0x7f080531;
  
  public static int mtrl_dropdown_arrow = 0x7f080532;
  
  public static int mtrl_ic_arrow_drop_down = 0x7f080533;
  
  public static int mtrl_ic_arrow_drop_up = 0x7f080534;
  
  public static int mtrl_ic_cancel = 0x7f080535;
  
  public static int mtrl_ic_check_mark = 0x7f080536;
  
  public static int mtrl_ic_checkbox_checked = 0x7f080537;
  
  public static int mtrl_ic_checkbox_unchecked = 0x7f080538;
  
  public static int mtrl_ic_error = 0x7f080539;
  
  public static int mtrl_ic_indeterminate = 0x7f08053a;
  
  public static int mtrl_navigation_bar_item_background = 0x7f08053b;
  
  public static int mtrl_popupmenu_background = 0x7f08053c;
  
  public static int mtrl_popupmenu_background_overlay = 0x7f08053d;
  
  public static int mtrl_switch_thumb = 0x7f08053e;
  
  public static int mtrl_switch_thumb_checked = 0x7f08053f;
  
  public static int mtrl_switch_thumb_checked_pressed = 0x7f080540;
  
  public static int mtrl_switch_thumb_checked_unchecked = 0x7f080541;
  
  public static int mtrl_switch_thumb_pressed = 0x7f080542;
  
  public static int mtrl_switch_thumb_pressed_checked = 0x7f080543;
  
  public static int mtrl_switch_thumb_pressed_unchecked = 0x7f080544;
  
  public static int mtrl_switch_thumb_unchecked = 0x7f080545;
  
  public static int mtrl_switch_thumb_unchecked_checked = 0x7f080546;
  
  public static int mtrl_switch_thumb_unchecked_pressed = 0x7f080547;
  
  public static int mtrl_switch_track = 0x7f080548;
  
  public static int mtrl_switch_track_decoration = 0x7f080549;
  
  /**
   * The mtrl_ fields run from 0x7f080526 to this one at 0x7f08054a without a break. 0x54a - 0x526
   * = 36, so there are 37 fields in that run.
   */
  public static int mtrl_tabs_default_indicator = 0x7f08054a;
  
  /**
   * The step from mtrl_tabs_default_indicator at 0x7f08054a to 0x7f08056c is 34.
   */
  public static int navigation_empty_icon = 0x7f08056c;
  
  /**
   * This field is 5 above navigation_empty_icon (0x7f08056c). The twelve notification_ and notify_
   * fields from here then fill 0x7f080571 to 0x7f08057d with no gaps.
   */
  public static int notification_action_background = 0x7f080571;
  
  public static int notification_bg = 0x7f080572;
  
  public static int notification_bg_low = 0x7f080573;
  
  public static int notification_bg_low_normal = 0x7f080574;
  
  public static int notification_bg_low_pressed = 0x7f080575;
  
  public static int notification_bg_normal = 0x7f080576;
  
  public static int notification_bg_normal_pressed = 0x7f080577;
  
  public static int notification_icon_background = 0x7f080578;
  
  public static int notification_oversize_large_icon_bg = 0x7f080579;
  
  public static int notification_template_icon_bg = 0x7f08057a;
  
  public static int notification_template_icon_low_bg = 0x7f08057b;
  
  public static int notification_tile_bg = 0x7f08057c;
  
  public static int notify_panel_notification_icon_bg = 0x7f08057d;
  
  /**
   * The step from 0x7f08057d to 0x7f08074d is 464 (0x74d - 0x57d), the widest between neighbours
   * in this table.
   */
  public static int test_level_drawable = 0x7f08074d;
  
  /**
   * This field is 40 above test_level_drawable (0x775 - 0x74d), and the two tooltip_frame fields
   * are consecutive ids.
   */
  public static int tooltip_frame_dark = 0x7f080775;
  
  public static int tooltip_frame_light = 0x7f080776;
  
  /**
   * A private constructor means instances cannot be created outside the class. The ids are reached
   * only as static fields.
   */
  private R$drawable() {}
}
