/*
 * Maps each named drawable entry to an int identifier through public static fields that the static
 * initializer sets once, when the class is first initialized. Callers read a field by name and
 * hand the int onward. The class has no methods besides a private constructor and shares no other
 * state. Fields are declared in alphabetical order, and their values rise strictly in that same
 * order from 2131230762 to 2131232396. Unlike the other identifier classes, the values are not
 * contiguous: runs of consecutive numbers are split by gaps that no field in this class fills.
 */
package com.bridarex.jni;

/**
 * Final and holding only a private constructor, so the class can't be subclassed or instantiated;
 * all use goes through its static fields.
 */
public final class R$drawable {

  /**
   * Like every field here, this is a non-final static, so its value is not a compile-time
   * constant. It is fetched at run time after the static initializer runs, it cannot be a switch
   * case label, and it would read as 0 if no assignment below set it.
   */
  public static int abc_ab_share_pack_mtrl_alpha;

  public static int abc_action_bar_item_background_material;

  public static int abc_btn_borderless_material;

  public static int abc_btn_check_material;

  public static int abc_btn_check_material_anim;

  /**
   * The endings _000 and _015 bear no arithmetic link to the values: this field and the next get
   * 2131230767 and 2131230768, just one apart.
   */
  public static int abc_btn_check_to_on_mtrl_000;

  public static int abc_btn_check_to_on_mtrl_015;

  public static int abc_btn_colored_material;

  public static int abc_btn_default_mtrl_shape;

  public static int abc_btn_radio_material;

  public static int abc_btn_radio_material_anim;

  public static int abc_btn_radio_to_on_mtrl_000;

  public static int abc_btn_radio_to_on_mtrl_015;

  /**
   * Likewise, _00001 and _00012 differ by 11 in name, but their values, 2131230775 and 2131230776,
   * are adjacent.
   */
  public static int abc_btn_switch_to_on_mtrl_00001;

  public static int abc_btn_switch_to_on_mtrl_00012;

  public static int abc_cab_background_internal_bg;

  public static int abc_cab_background_top_material;

  public static int abc_cab_background_top_mtrl_alpha;

  public static int abc_control_background_material;

  public static int abc_dialog_material_background;

  public static int abc_edit_text_material;

  public static int abc_ic_ab_back_material;

  public static int abc_ic_arrow_drop_right_black_24dp;

  public static int abc_ic_clear_material;

  public static int abc_ic_commit_search_api_mtrl_alpha;

  public static int abc_ic_go_search_api_material;

  public static int abc_ic_menu_copy_mtrl_am_alpha;

  public static int abc_ic_menu_cut_mtrl_alpha;

  public static int abc_ic_menu_overflow_material;

  public static int abc_ic_menu_paste_mtrl_am_alpha;

  public static int abc_ic_menu_selectall_mtrl_alpha;

  public static int abc_ic_menu_share_mtrl_alpha;

  public static int abc_ic_search_api_material;

  public static int abc_ic_voice_search_api_material;

  public static int abc_item_background_holo_dark;

  public static int abc_item_background_holo_light;

  public static int abc_list_divider_material;

  public static int abc_list_divider_mtrl_alpha;

  public static int abc_list_focused_holo;

  public static int abc_list_longpressed_holo;

  public static int abc_list_pressed_holo_dark;

  public static int abc_list_pressed_holo_light;

  public static int abc_list_selector_background_transition_holo_dark;

  public static int abc_list_selector_background_transition_holo_light;

  public static int abc_list_selector_disabled_holo_dark;

  public static int abc_list_selector_disabled_holo_light;

  public static int abc_list_selector_holo_dark;

  public static int abc_list_selector_holo_light;

  public static int abc_menu_hardkey_panel_mtrl_mult;

  public static int abc_popup_background_mtrl_mult;

  public static int abc_ratingbar_indicator_material;

  public static int abc_ratingbar_material;

  public static int abc_ratingbar_small_material;

  public static int abc_scrubber_control_off_mtrl_alpha;

  public static int abc_scrubber_control_to_pressed_mtrl_000;

  public static int abc_scrubber_control_to_pressed_mtrl_005;

  public static int abc_scrubber_primary_mtrl_alpha;

  public static int abc_scrubber_track_mtrl_alpha;

  public static int abc_seekbar_thumb_material;

  public static int abc_seekbar_tick_mark_material;

  public static int abc_seekbar_track_material;

  public static int abc_spinner_mtrl_am_alpha;

  public static int abc_spinner_textfield_background_material;

  public static int abc_star_black_48dp;

  public static int abc_star_half_black_48dp;

  public static int abc_switch_thumb_material;

  public static int abc_switch_track_mtrl_alpha;

  public static int abc_tab_indicator_material;

  public static int abc_tab_indicator_mtrl_alpha;

  public static int abc_text_cursor_material;

  public static int abc_text_select_handle_left_mtrl;

  public static int abc_text_select_handle_middle_mtrl;

  public static int abc_text_select_handle_right_mtrl;

  public static int abc_textfield_activated_mtrl_alpha;

  public static int abc_textfield_default_mtrl_alpha;

  public static int abc_textfield_search_activated_mtrl_alpha;

  public static int abc_textfield_search_default_mtrl_alpha;

  public static int abc_textfield_search_material;

  public static int abc_vector_test;

  public static int avd_hide_password;

  public static int avd_show_password;

  public static int btn_checkbox_checked_mtrl;

  public static int btn_checkbox_checked_to_unchecked_mtrl_animation;

  public static int btn_checkbox_unchecked_mtrl;

  public static int btn_checkbox_unchecked_to_checked_mtrl_animation;

  public static int btn_radio_off_mtrl;

  public static int btn_radio_off_to_on_mtrl_animation;

  public static int btn_radio_on_mtrl;

  public static int btn_radio_on_to_off_mtrl_animation;

  public static int design_fab_background;

  public static int design_ic_visibility;

  public static int design_ic_visibility_off;

  public static int design_password_eye;

  public static int design_snackbar_background;

  public static int ic_arrow_back_black_24;

  public static int ic_call_answer;

  public static int ic_call_answer_low;

  public static int ic_call_answer_video;

  public static int ic_call_answer_video_low;

  public static int ic_call_decline;

  public static int ic_call_decline_low;

  public static int ic_clear_black_24;

  public static int ic_clock_black_24dp;

  public static int ic_expand_less_22px;

  public static int ic_expand_more_22px;

  public static int ic_keyboard_black_24dp;

  public static int ic_m3_chip_check;

  public static int ic_m3_chip_checked_circle;

  public static int ic_m3_chip_close;

  public static int ic_mtrl_arrow_circle;

  public static int ic_mtrl_checked_circle;

  public static int ic_mtrl_chip_checked_black;

  public static int ic_mtrl_chip_checked_circle;

  public static int ic_mtrl_chip_close_circle;

  public static int ic_search_black_24;

  public static int m3_avd_hide_password;

  public static int m3_avd_show_password;

  public static int m3_bottom_sheet_drag_handle;

  public static int m3_password_eye;

  public static int m3_popupmenu_background_overlay;

  public static int m3_radiobutton_ripple;

  public static int m3_selection_control_ripple;

  public static int m3_split_button_chevron_avd;

  public static int m3_tabs_background;

  public static int m3_tabs_line_indicator;

  public static int m3_tabs_rounded_line_indicator;

  public static int m3_tabs_transparent_background;

  public static int material_cursor_drawable;

  public static int material_ic_calendar_black_24dp;

  public static int material_ic_clear_black_24dp;

  public static int material_ic_edit_black_24dp;

  public static int material_ic_keyboard_arrow_left_black_24dp;

  public static int material_ic_keyboard_arrow_next_black_24dp;

  public static int material_ic_keyboard_arrow_previous_black_24dp;

  public static int material_ic_keyboard_arrow_right_black_24dp;

  public static int material_ic_menu_arrow_down_black_24dp;

  public static int material_ic_menu_arrow_up_black_24dp;

  public static int mtrl_bottomsheet_drag_handle;

  public static int mtrl_checkbox_button;

  public static int mtrl_checkbox_button_checked_unchecked;

  public static int mtrl_checkbox_button_icon;

  public static int mtrl_checkbox_button_icon_checked_indeterminate;

  public static int mtrl_checkbox_button_icon_checked_unchecked;

  public static int mtrl_checkbox_button_icon_indeterminate_checked;

  public static int mtrl_checkbox_button_icon_indeterminate_unchecked;

  public static int mtrl_checkbox_button_icon_unchecked_checked;

  public static int mtrl_checkbox_button_icon_unchecked_indeterminate;

  public static int mtrl_checkbox_button_unchecked_checked;

  public static int mtrl_dialog_background;

  public static int mtrl_dropdown_arrow;

  public static int mtrl_ic_arrow_drop_down;

  public static int mtrl_ic_arrow_drop_up;

  public static int mtrl_ic_cancel;

  public static int mtrl_ic_check_mark;

  public static int mtrl_ic_checkbox_checked;

  public static int mtrl_ic_checkbox_unchecked;

  public static int mtrl_ic_error;

  public static int mtrl_ic_indeterminate;

  public static int mtrl_navigation_bar_item_background;

  public static int mtrl_popupmenu_background;

  public static int mtrl_popupmenu_background_overlay;

  public static int mtrl_switch_thumb;

  public static int mtrl_switch_thumb_checked;

  public static int mtrl_switch_thumb_checked_pressed;

  public static int mtrl_switch_thumb_checked_unchecked;

  public static int mtrl_switch_thumb_pressed;

  public static int mtrl_switch_thumb_pressed_checked;

  public static int mtrl_switch_thumb_pressed_unchecked;

  public static int mtrl_switch_thumb_unchecked;

  public static int mtrl_switch_thumb_unchecked_checked;

  public static int mtrl_switch_thumb_unchecked_pressed;

  public static int mtrl_switch_track;

  public static int mtrl_switch_track_decoration;

  public static int mtrl_tabs_default_indicator;

  public static int navigation_empty_icon;

  public static int notification_action_background;

  public static int notification_bg;

  public static int notification_bg_low;

  public static int notification_bg_low_normal;

  public static int notification_bg_low_pressed;

  public static int notification_bg_normal;

  public static int notification_bg_normal_pressed;

  public static int notification_icon_background;

  public static int notification_oversize_large_icon_bg;

  public static int notification_template_icon_bg;

  public static int notification_template_icon_low_bg;

  public static int notification_tile_bg;

  /**
   * This name sorts after every notification_ name because c comes before y at the seventh letter.
   * It gets 2131231993, the top of the notification run, so value order still matches name order.
   */
  public static int notify_panel_notification_icon_bg;

  public static int test_level_drawable;

  public static int tooltip_frame_dark;

  public static int tooltip_frame_light;

  static {
    // The first 79 fields, abc_ab_share_pack_mtrl_alpha through abc_vector_test, run one apart
    // from 2131230762 to 2131230840 (2131230762 + 78). Past that point a value's distance from
    // 2131230762 is no longer the field's position, so code must not count fields by subtracting
    // values.
    abc_ab_share_pack_mtrl_alpha = 2131230762;
    abc_action_bar_item_background_material = 2131230763;
    abc_btn_borderless_material = 2131230764;
    abc_btn_check_material = 2131230765;
    abc_btn_check_material_anim = 2131230766;
    abc_btn_check_to_on_mtrl_000 = 2131230767;
    abc_btn_check_to_on_mtrl_015 = 2131230768;
    abc_btn_colored_material = 2131230769;
    abc_btn_default_mtrl_shape = 2131230770;
    abc_btn_radio_material = 2131230771;
    abc_btn_radio_material_anim = 2131230772;
    abc_btn_radio_to_on_mtrl_000 = 2131230773;
    abc_btn_radio_to_on_mtrl_015 = 2131230774;
    abc_btn_switch_to_on_mtrl_00001 = 2131230775;
    abc_btn_switch_to_on_mtrl_00012 = 2131230776;
    abc_cab_background_internal_bg = 2131230777;
    abc_cab_background_top_material = 2131230778;
    abc_cab_background_top_mtrl_alpha = 2131230779;
    abc_control_background_material = 2131230780;
    abc_dialog_material_background = 2131230781;
    abc_edit_text_material = 2131230782;
    abc_ic_ab_back_material = 2131230783;
    abc_ic_arrow_drop_right_black_24dp = 2131230784;
    abc_ic_clear_material = 2131230785;
    abc_ic_commit_search_api_mtrl_alpha = 2131230786;
    abc_ic_go_search_api_material = 2131230787;
    abc_ic_menu_copy_mtrl_am_alpha = 2131230788;
    abc_ic_menu_cut_mtrl_alpha = 2131230789;
    abc_ic_menu_overflow_material = 2131230790;
    abc_ic_menu_paste_mtrl_am_alpha = 2131230791;
    abc_ic_menu_selectall_mtrl_alpha = 2131230792;
    abc_ic_menu_share_mtrl_alpha = 2131230793;
    abc_ic_search_api_material = 2131230794;
    abc_ic_voice_search_api_material = 2131230795;
    abc_item_background_holo_dark = 2131230796;
    abc_item_background_holo_light = 2131230797;
    abc_list_divider_material = 2131230798;
    abc_list_divider_mtrl_alpha = 2131230799;
    abc_list_focused_holo = 2131230800;
    abc_list_longpressed_holo = 2131230801;
    abc_list_pressed_holo_dark = 2131230802;
    abc_list_pressed_holo_light = 2131230803;
    abc_list_selector_background_transition_holo_dark = 2131230804;
    abc_list_selector_background_transition_holo_light = 2131230805;
    abc_list_selector_disabled_holo_dark = 2131230806;
    abc_list_selector_disabled_holo_light = 2131230807;
    abc_list_selector_holo_dark = 2131230808;
    abc_list_selector_holo_light = 2131230809;
    abc_menu_hardkey_panel_mtrl_mult = 2131230810;
    abc_popup_background_mtrl_mult = 2131230811;
    abc_ratingbar_indicator_material = 2131230812;
    abc_ratingbar_material = 2131230813;
    abc_ratingbar_small_material = 2131230814;
    abc_scrubber_control_off_mtrl_alpha = 2131230815;
    abc_scrubber_control_to_pressed_mtrl_000 = 2131230816;
    abc_scrubber_control_to_pressed_mtrl_005 = 2131230817;
    abc_scrubber_primary_mtrl_alpha = 2131230818;
    abc_scrubber_track_mtrl_alpha = 2131230819;
    abc_seekbar_thumb_material = 2131230820;
    abc_seekbar_tick_mark_material = 2131230821;
    abc_seekbar_track_material = 2131230822;
    abc_spinner_mtrl_am_alpha = 2131230823;
    abc_spinner_textfield_background_material = 2131230824;
    abc_star_black_48dp = 2131230825;
    abc_star_half_black_48dp = 2131230826;
    abc_switch_thumb_material = 2131230827;
    abc_switch_track_mtrl_alpha = 2131230828;
    abc_tab_indicator_material = 2131230829;
    abc_tab_indicator_mtrl_alpha = 2131230830;
    abc_text_cursor_material = 2131230831;
    abc_text_select_handle_left_mtrl = 2131230832;
    abc_text_select_handle_middle_mtrl = 2131230833;
    abc_text_select_handle_right_mtrl = 2131230834;
    abc_textfield_activated_mtrl_alpha = 2131230835;
    abc_textfield_default_mtrl_alpha = 2131230836;
    abc_textfield_search_activated_mtrl_alpha = 2131230837;
    abc_textfield_search_default_mtrl_alpha = 2131230838;
    abc_textfield_search_material = 2131230839;
    abc_vector_test = 2131230840;
    // A new run starts after a gap: abc_vector_test ends at 2131230840 and this is 2131230881, so
    // the 40 numbers in between belong to no field here.
    avd_hide_password = 2131230881;
    avd_show_password = 2131230882;
    // The btn_ fields form a run of eight consecutive values, 2131231135 through 2131231142, after
    // a jump of 253 from avd_show_password at 2131230882.
    btn_checkbox_checked_mtrl = 2131231135;
    btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231136;
    btn_checkbox_unchecked_mtrl = 2131231137;
    btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231138;
    btn_radio_off_mtrl = 2131231139;
    btn_radio_off_to_on_mtrl_animation = 2131231140;
    btn_radio_on_mtrl = 2131231141;
    btn_radio_on_to_off_mtrl_animation = 2131231142;
    // The design_ fields open a run of five, 2131231378 to 2131231382, which starts 236 above the
    // last btn_ value.
    design_fab_background = 2131231378;
    design_ic_visibility = 2131231379;
    design_ic_visibility_off = 2131231380;
    design_password_eye = 2131231381;
    design_snackbar_background = 2131231382;
    // ic_arrow_back_black_24 sits 203 above design_snackbar_background (2131231585 - 2131231382).
    ic_arrow_back_black_24 = 2131231585;
    // The ic_ fields are not consecutive even among themselves: ic_call_answer is eleven above
    // ic_arrow_back_black_24. The six call fields then run one apart up to 2131231601.
    ic_call_answer = 2131231596;
    ic_call_answer_low = 2131231597;
    ic_call_answer_video = 2131231598;
    ic_call_answer_video_low = 2131231599;
    ic_call_decline = 2131231600;
    ic_call_decline_low = 2131231601;
    // At 2131231603 this skips one number after ic_call_decline_low at 2131231601, so 2131231602
    // has no field here.
    ic_clear_black_24 = 2131231603;
    ic_clock_black_24dp = 2131231604;
    // ic_expand_less_22px at 2131231614 is ten past ic_clock_black_24dp at 2131231604, and
    // ic_expand_more_22px follows it directly.
    ic_expand_less_22px = 2131231614;
    ic_expand_more_22px = 2131231615;
    // Nine above ic_expand_more_22px (2131231624 - 2131231615).
    ic_keyboard_black_24dp = 2131231624;
    // The three ic_m3_chip fields run 2131231634 to 2131231636, starting ten above
    // ic_keyboard_black_24dp.
    ic_m3_chip_check = 2131231634;
    ic_m3_chip_checked_circle = 2131231635;
    ic_m3_chip_close = 2131231636;
    // The five ic_mtrl fields run 2131231640 to 2131231644, four above the last ic_m3_chip value.
    ic_mtrl_arrow_circle = 2131231640;
    ic_mtrl_checked_circle = 2131231641;
    ic_mtrl_chip_checked_black = 2131231642;
    ic_mtrl_chip_checked_circle = 2131231643;
    ic_mtrl_chip_close_circle = 2131231644;
    // Nine above ic_mtrl_chip_close_circle, closing the ic_ fields at 2131231653.
    ic_search_black_24 = 2131231653;
    // The twelve m3_ fields run one apart from 2131231850 to 2131231861, 197 above
    // ic_search_black_24.
    m3_avd_hide_password = 2131231850;
    m3_avd_show_password = 2131231851;
    m3_bottom_sheet_drag_handle = 2131231852;
    m3_password_eye = 2131231853;
    m3_popupmenu_background_overlay = 2131231854;
    m3_radiobutton_ripple = 2131231855;
    m3_selection_control_ripple = 2131231856;
    m3_split_button_chevron_avd = 2131231857;
    m3_tabs_background = 2131231858;
    m3_tabs_line_indicator = 2131231859;
    m3_tabs_rounded_line_indicator = 2131231860;
    m3_tabs_transparent_background = 2131231861;
    // The ten material_ fields run 2131231881 to 2131231890, twenty above
    // m3_tabs_transparent_background.
    material_cursor_drawable = 2131231881;
    material_ic_calendar_black_24dp = 2131231882;
    material_ic_clear_black_24dp = 2131231883;
    material_ic_edit_black_24dp = 2131231884;
    material_ic_keyboard_arrow_left_black_24dp = 2131231885;
    material_ic_keyboard_arrow_next_black_24dp = 2131231886;
    material_ic_keyboard_arrow_previous_black_24dp = 2131231887;
    material_ic_keyboard_arrow_right_black_24dp = 2131231888;
    material_ic_menu_arrow_down_black_24dp = 2131231889;
    material_ic_menu_arrow_up_black_24dp = 2131231890;
    // The 37 mtrl_ fields run without a gap from 2131231906 to 2131231942 (2131231906 + 36),
    // sixteen above the last material_ value.
    mtrl_bottomsheet_drag_handle = 2131231906;
    mtrl_checkbox_button = 2131231907;
    mtrl_checkbox_button_checked_unchecked = 2131231908;
    mtrl_checkbox_button_icon = 2131231909;
    mtrl_checkbox_button_icon_checked_indeterminate = 2131231910;
    mtrl_checkbox_button_icon_checked_unchecked = 2131231911;
    mtrl_checkbox_button_icon_indeterminate_checked = 2131231912;
    mtrl_checkbox_button_icon_indeterminate_unchecked = 2131231913;
    mtrl_checkbox_button_icon_unchecked_checked = 2131231914;
    mtrl_checkbox_button_icon_unchecked_indeterminate = 2131231915;
    mtrl_checkbox_button_unchecked_checked = 2131231916;
    mtrl_dialog_background = 2131231917;
    mtrl_dropdown_arrow = 2131231918;
    mtrl_ic_arrow_drop_down = 2131231919;
    mtrl_ic_arrow_drop_up = 2131231920;
    mtrl_ic_cancel = 2131231921;
    mtrl_ic_check_mark = 2131231922;
    mtrl_ic_checkbox_checked = 2131231923;
    mtrl_ic_checkbox_unchecked = 2131231924;
    mtrl_ic_error = 2131231925;
    mtrl_ic_indeterminate = 2131231926;
    mtrl_navigation_bar_item_background = 2131231927;
    mtrl_popupmenu_background = 2131231928;
    mtrl_popupmenu_background_overlay = 2131231929;
    mtrl_switch_thumb = 2131231930;
    mtrl_switch_thumb_checked = 2131231931;
    mtrl_switch_thumb_checked_pressed = 2131231932;
    mtrl_switch_thumb_checked_unchecked = 2131231933;
    mtrl_switch_thumb_pressed = 2131231934;
    mtrl_switch_thumb_pressed_checked = 2131231935;
    mtrl_switch_thumb_pressed_unchecked = 2131231936;
    mtrl_switch_thumb_unchecked = 2131231937;
    mtrl_switch_thumb_unchecked_checked = 2131231938;
    mtrl_switch_thumb_unchecked_pressed = 2131231939;
    mtrl_switch_track = 2131231940;
    mtrl_switch_track_decoration = 2131231941;
    mtrl_tabs_default_indicator = 2131231942;
    // A lone value, 2131231976, 34 above mtrl_tabs_default_indicator.
    navigation_empty_icon = 2131231976;
    // The thirteen notification and notify fields run 2131231981 to 2131231993, five above
    // navigation_empty_icon.
    notification_action_background = 2131231981;
    notification_bg = 2131231982;
    notification_bg_low = 2131231983;
    notification_bg_low_normal = 2131231984;
    notification_bg_low_pressed = 2131231985;
    notification_bg_normal = 2131231986;
    notification_bg_normal_pressed = 2131231987;
    notification_icon_background = 2131231988;
    notification_oversize_large_icon_bg = 2131231989;
    notification_template_icon_bg = 2131231990;
    notification_template_icon_low_bg = 2131231991;
    notification_tile_bg = 2131231992;
    notify_panel_notification_icon_bg = 2131231993;
    // The widest gap in the class: 2131232366 is 373 above notify_panel_notification_icon_bg.
    test_level_drawable = 2131232366;
    // The tooltip pair closes the class at 2131232395 and 2131232396, 29 above
    // test_level_drawable.
    tooltip_frame_dark = 2131232395;
    tooltip_frame_light = 2131232396;
  }

  /**
   * Private and empty, it only blocks instances.
   */
  private R$drawable() {}
}
