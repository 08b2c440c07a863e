/*
 * Defines a fixed table of named int identifiers for drawable entries, which other code reads as
 * DrawableIds.name. Most fields get their number from a literal, while four are blank finals
 * filled in by the static initializer at the end of the class. There is no mutable state and no
 * method, so the only required order is that the class be initialized before those four fields are
 * read, which the JVM does on first access. All values share the upper half 0x7f08 and rise in
 * step with the alphabetical order of the names.
 */
package app.drawable;

/**
 * Being final, the class cannot be subclassed, and because every member is static, no instance is
 * needed to read any value.
 */
public final class DrawableIds {

    /**
     * A static final int with a literal initializer is a constant variable, so javac copies its
     * value into every class that reads it; after changing a number here, each reader must be
     * recompiled or it keeps the old one.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f08008b;
    public static final int abc_action_bar_item_background_material = 0x7f08008c;
    public static final int abc_btn_borderless_material = 0x7f08008d;
    public static final int abc_btn_check_material = 0x7f08008e;
    public static final int abc_btn_check_material_anim = 0x7f08008f;
    /**
     * Values track name order even across the numeric suffixes, for example suffix 000 maps to
     * 0x7f080090 and suffix 015 to the next value, 0x7f080091.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080090;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080091;
    public static final int abc_btn_colored_material = 0x7f080092;
    public static final int abc_btn_default_mtrl_shape = 0x7f080093;
    public static final int abc_btn_radio_material = 0x7f080094;
    public static final int abc_btn_radio_material_anim = 0x7f080095;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080096;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080097;
    /**
     * Here the suffixes 00001 and 00012 map to 0x7f080098 and 0x7f080099; only the order of the
     * names matters, not the size of the suffix.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080098;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080099;
    public static final int abc_cab_background_internal_bg = 0x7f08009a;
    public static final int abc_cab_background_top_material = 0x7f08009b;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f08009c;
    public static final int abc_control_background_material = 0x7f08009d;
    public static final int abc_dialog_material_background = 0x7f08009e;
    public static final int abc_edit_text_material = 0x7f08009f;
    public static final int abc_ic_ab_back_material = 0x7f0800a0;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f0800a1;
    public static final int abc_ic_clear_material = 0x7f0800a2;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f0800a3;
    public static final int abc_ic_go_search_api_material = 0x7f0800a4;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f0800a5;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f0800a6;
    public static final int abc_ic_menu_overflow_material = 0x7f0800a7;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f0800a8;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f0800a9;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f0800aa;
    public static final int abc_ic_search_api_material = 0x7f0800ab;
    public static final int abc_ic_star_black_16dp = 0x7f0800ac;
    public static final int abc_ic_star_black_36dp = 0x7f0800ad;
    public static final int abc_ic_star_black_48dp = 0x7f0800ae;
    public static final int abc_ic_star_half_black_16dp = 0x7f0800af;
    public static final int abc_ic_star_half_black_36dp = 0x7f0800b0;
    public static final int abc_ic_star_half_black_48dp = 0x7f0800b1;
    public static final int abc_ic_voice_search_api_material = 0x7f0800b2;
    public static final int abc_item_background_holo_dark = 0x7f0800b3;
    public static final int abc_item_background_holo_light = 0x7f0800b4;
    public static final int abc_list_divider_material = 0x7f0800b5;
    public static final int abc_list_divider_mtrl_alpha = 0x7f0800b6;
    public static final int abc_list_focused_holo = 0x7f0800b7;
    public static final int abc_list_longpressed_holo = 0x7f0800b8;
    public static final int abc_list_pressed_holo_dark = 0x7f0800b9;
    public static final int abc_list_pressed_holo_light = 0x7f0800ba;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f0800bb;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f0800bc;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f0800bd;
    public static final int abc_list_selector_disabled_holo_light = 0x7f0800be;
    public static final int abc_list_selector_holo_dark = 0x7f0800bf;
    public static final int abc_list_selector_holo_light = 0x7f0800c0;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f0800c1;
    public static final int abc_popup_background_mtrl_mult = 0x7f0800c2;
    public static final int abc_ratingbar_indicator_material = 0x7f0800c3;
    public static final int abc_ratingbar_material = 0x7f0800c4;
    public static final int abc_ratingbar_small_material = 0x7f0800c5;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f0800c6;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f0800c7;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f0800c8;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f0800c9;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f0800ca;
    public static final int abc_seekbar_thumb_material = 0x7f0800cb;
    public static final int abc_seekbar_tick_mark_material = 0x7f0800cc;
    public static final int abc_seekbar_track_material = 0x7f0800cd;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f0800ce;
    public static final int abc_spinner_textfield_background_material = 0x7f0800cf;
    public static final int abc_switch_thumb_material = 0x7f0800d0;
    public static final int abc_switch_track_mtrl_alpha = 0x7f0800d1;
    public static final int abc_tab_indicator_material = 0x7f0800d2;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f0800d3;
    public static final int abc_text_cursor_material = 0x7f0800d4;
    public static final int abc_text_select_handle_left_mtrl_dark = 0x7f0800d5;
    public static final int abc_text_select_handle_left_mtrl_light = 0x7f0800d6;
    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f0800d7;
    public static final int abc_text_select_handle_middle_mtrl_light = 0x7f0800d8;
    public static final int abc_text_select_handle_right_mtrl_dark = 0x7f0800d9;
    public static final int abc_text_select_handle_right_mtrl_light = 0x7f0800da;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f0800db;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f0800dc;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f0800dd;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f0800de;
    public static final int abc_textfield_search_material = 0x7f0800df;
    /**
     * The next field jumps from 0x7f0800e0 to 0x7f080107, so the numbers are not contiguous and no
     * identifier can be found by adding an offset to another.
     */
    public static final int abc_vector_test = 0x7f0800e0;
    public static final int avd_hide_password = 0x7f080107;
    public static final int avd_show_password = 0x7f080108;
    /**
     * Between this entry's 0x7f080114 and the next entry's 0x7f080116 the value 0x7f080115 is not
     * used by any field in this class.
     */
    public static final int bg_subscription_btn_not_pressed_blue = 0x7f080113;
    public static final int bg_subscription_btn_not_pressed_green = 0x7f080114;
    public static final int bg_subscription_btn_pressed_blue = 0x7f080116;
    public static final int bg_subscription_btn_pressed_green = 0x7f080117;
    /**
     * A blank final with no initializer, assigned once in the static block below; it is therefore
     * not a constant expression, so it cannot serve as a switch case label or an annotation value,
     * and each read goes through the field at run time.
     */
    public static final int bg_subscription_button_blue;
    /**
     * Same pattern as the field above; its value, assigned below, is 0x7f08011a, which keeps it in
     * ascending order after bg_subscription_button_blue.
     */
    public static final int bg_subscription_button_green;
    /**
     * The jump from 0x7f08011a to 0x7f080120 is another gap, so neighbouring names do not imply
     * neighbouring numbers.
     */
    public static final int btn_checkbox_checked_mtrl = 0x7f080120;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080121;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f080122;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080123;
    public static final int btn_radio_off_mtrl = 0x7f080133;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080134;
    public static final int btn_radio_on_mtrl = 0x7f080135;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080136;
    /**
     * Values resume at 0x7f08016b after 0x7f080136; constants in this block are literal and are
     * inlined into callers as described for the first field.
     */
    public static final int design_bottom_navigation_item_background = 0x7f08016b;
    public static final int design_fab_background = 0x7f08016c;
    public static final int design_ic_visibility = 0x7f08016d;
    public static final int design_ic_visibility_off = 0x7f08016e;
    public static final int design_password_eye = 0x7f08016f;
    public static final int design_snackbar_background = 0x7f080170;
    /**
     * Each value here is distinct, so a reverse lookup from number to name finds at most one
     * field.
     */
    public static final int ic_add = 0x7f0801c1;
    public static final int ic_calendar_black_24dp = 0x7f0801db;
    public static final int ic_clear_black_24dp = 0x7f08020f;
    public static final int ic_edit_black_24dp = 0x7f080223;
    public static final int ic_keyboard_arrow_left_black_24dp = 0x7f080270;
    public static final int ic_keyboard_arrow_right_black_24dp = 0x7f080271;
    public static final int ic_menu_arrow_down_black_24dp = 0x7f080280;
    public static final int ic_menu_arrow_up_black_24dp = 0x7f080281;
    public static final int ic_mtrl_checked_circle = 0x7f080287;
    public static final int ic_mtrl_chip_checked_black = 0x7f080288;
    public static final int ic_mtrl_chip_checked_circle = 0x7f080289;
    public static final int ic_mtrl_chip_close_circle = 0x7f08028a;
    public static final int ic_search = 0x7f0802d6;
    /**
     * The mtrl_ prefix starts at 0x7f080340 and runs without gaps through 0x7f080348 two fields
     * down from this block's end.
     */
    public static final int mtrl_dialog_background = 0x7f080340;
    public static final int mtrl_dropdown_arrow = 0x7f080341;
    public static final int mtrl_ic_arrow_drop_down = 0x7f080342;
    public static final int mtrl_ic_arrow_drop_up = 0x7f080343;
    public static final int mtrl_ic_cancel = 0x7f080344;
    public static final int mtrl_ic_error = 0x7f080345;
    public static final int mtrl_popupmenu_background = 0x7f080346;
    public static final int mtrl_popupmenu_background_dark = 0x7f080347;
    public static final int mtrl_tabs_default_indicator = 0x7f080348;
    public static final int navigation_empty_icon = 0x7f080351;
    /**
     * Values from 0x7f080361 to 0x7f080368 are consecutive, then skip to 0x7f08036d at
     * notification_template_icon_bg.
     */
    public static final int notification_action_background = 0x7f080361;
    public static final int notification_bg = 0x7f080362;
    public static final int notification_bg_low = 0x7f080363;
    public static final int notification_bg_low_normal = 0x7f080364;
    public static final int notification_bg_low_pressed = 0x7f080365;
    public static final int notification_bg_normal = 0x7f080366;
    public static final int notification_bg_normal_pressed = 0x7f080367;
    public static final int notification_icon_background = 0x7f080368;
    public static final int notification_template_icon_bg = 0x7f08036d;
    public static final int notification_template_icon_low_bg = 0x7f08036e;
    public static final int notification_tile_bg = 0x7f08036f;
    public static final int notify_panel_notification_icon_bg = 0x7f080370;
    /**
     * Treated like any other entry: a literal constant that is inlined where it is read.
     */
    public static final int test_custom_background = 0x7f08040c;
    public static final int tooltip_frame_dark = 0x7f080413;
    public static final int tooltip_frame_light = 0x7f080414;
    public static final int uv_admin_response = 0x7f08041c;
    /**
     * Left blank here and set to 0x7f08041d in the static block, which fits between 0x7f08041c
     * above and 0x7f08041e below and keeps the ascending order.
     */
    public static final int uv_article;
    public static final int uv_clickable = 0x7f08041e;
    public static final int uv_comment = 0x7f08041f;
    public static final int uv_contact = 0x7f080420;
    public static final int uv_heart = 0x7f080421;
    /**
     * Also set in the static block, to 0x7f080422, filling the slot between 0x7f080421 and
     * 0x7f080423.
     */
    public static final int uv_idea;
    public static final int uv_list_separator = 0x7f080423;
    public static final int uv_list_separator_light = 0x7f080424;

    // Assigned at class initialization, so these are not compile-time constants.
    static {
        // Java requires each blank static final to be definitely assigned exactly once in static
        // initialization, so removing any of these four assignments or adding a second one for the
        // same field is a compile error. The first read of any of these fields from another class
        // triggers initialization of DrawableIds, so callers always see the assigned values and
        // never the default zero.
        bg_subscription_button_blue = 0x7f080119;
        bg_subscription_button_green = 0x7f08011a;
        uv_article = 0x7f08041d;
        uv_idea = 0x7f080422;
    }
}
