/*
 * Holds integer identifiers for string resources, one public constant per string. Android code can
 * then pass a name such as R$string.abc_search_hint to a resource lookup instead of a raw number.
 * The class keeps no state and has no behavior beyond these values: callers read a constant and
 * hand it to whatever resource API resolves the text. The values rise in declaration order but
 * leave gaps, so treat them as opaque keys, not as indices into an array or as counts.
 */
package com.google.android.material;

/**
 * Declared final, with a private constructor, so it serves only as a namespace of constants. Each
 * field is a static final int with a literal initializer, which makes it a compile-time constant.
 * Java copies that value into any class that reads it, so changing a number here does not update
 * callers compiled earlier. These constants can also appear in switch case labels.
 */
public final class R$string {
    /**
     * Every value in the class is distinct and strictly larger than the one before it. A lookup by
     * id depends on that uniqueness, so any new entry needs a number that is not already used.
     */
    public static final int abc_action_bar_home_description = 2131689486;
    public static final int abc_action_bar_up_description = 2131689487;
    public static final int abc_action_menu_overflow_description = 2131689488;
    public static final int abc_action_mode_done = 2131689489;
    public static final int abc_activity_chooser_view_see_all = 2131689490;
    public static final int abc_activitychooserview_choose_application = 2131689491;
    public static final int abc_capital_off = 2131689492;
    public static final int abc_capital_on = 2131689493;
    public static final int abc_menu_alt_shortcut_label = 2131689494;
    public static final int abc_menu_ctrl_shortcut_label = 2131689495;
    public static final int abc_menu_delete_shortcut_label = 2131689496;
    public static final int abc_menu_enter_shortcut_label = 2131689497;
    public static final int abc_menu_function_shortcut_label = 2131689498;
    public static final int abc_menu_meta_shortcut_label = 2131689499;
    public static final int abc_menu_shift_shortcut_label = 2131689500;
    public static final int abc_menu_space_shortcut_label = 2131689501;
    public static final int abc_menu_sym_shortcut_label = 2131689502;
    public static final int abc_prepend_shortcut_label = 2131689503;
    public static final int abc_search_hint = 2131689504;
    public static final int abc_searchview_description_clear = 2131689505;
    public static final int abc_searchview_description_query = 2131689506;
    public static final int abc_searchview_description_search = 2131689507;
    public static final int abc_searchview_description_submit = 2131689508;
    public static final int abc_searchview_description_voice = 2131689509;
    public static final int abc_shareactionprovider_share_with = 2131689510;
    public static final int abc_shareactionprovider_share_with_application = 2131689511;
    public static final int abc_toolbar_collapse_description = 2131689512;
    /**
     * The values jump from 2131689512 on the previous line to 2131689530 here, an example of the
     * gaps noted above. Nothing in this class depends on consecutive numbering.
     */
    public static final int appbar_scrolling_view_behavior = 2131689530;
    public static final int bottom_sheet_behavior = 2131689537;
    public static final int character_counter_content_description = 2131689560;
    public static final int character_counter_overflowed_content_description = 2131689561;
    public static final int character_counter_pattern = 2131689562;
    public static final int chip_text = 2131689563;
    public static final int clear_text_end_icon_content_description = 2131689566;
    public static final int error_icon_content_description = 2131689676;
    public static final int exposed_dropdown_menu_content_description = 2131689719;
    public static final int fab_transformation_scrim_behavior = 2131689720;
    public static final int fab_transformation_sheet_behavior = 2131689721;
    public static final int hide_bottom_view_on_scroll_behavior = 2131689738;
    public static final int icon_content_description = 2131689740;
    /**
     * From here to mtrl_picker_toggle_to_year_selection the values run without gaps, from
     * 2131689827 to 2131689860, one step per line.
     */
    public static final int mtrl_badge_numberless_content_description = 2131689827;
    public static final int mtrl_chip_close_icon_content_description = 2131689828;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131689829;
    /**
     * The mtrl_picker_ entries cover 31 names with 31 consecutive values, from 2131689830 to
     * 2131689860. Adding or removing one therefore shifts nothing else unless the numbers are
     * reassigned by hand.
     */
    public static final int mtrl_picker_a11y_next_month = 2131689830;
    public static final int mtrl_picker_a11y_prev_month = 2131689831;
    public static final int mtrl_picker_announce_current_selection = 2131689832;
    public static final int mtrl_picker_cancel = 2131689833;
    public static final int mtrl_picker_confirm = 2131689834;
    public static final int mtrl_picker_date_header_selected = 2131689835;
    public static final int mtrl_picker_date_header_title = 2131689836;
    public static final int mtrl_picker_date_header_unselected = 2131689837;
    public static final int mtrl_picker_day_of_week_column_header = 2131689838;
    public static final int mtrl_picker_invalid_format = 2131689839;
    public static final int mtrl_picker_invalid_format_example = 2131689840;
    public static final int mtrl_picker_invalid_format_use = 2131689841;
    public static final int mtrl_picker_invalid_range = 2131689842;
    public static final int mtrl_picker_navigate_to_year_description = 2131689843;
    public static final int mtrl_picker_out_of_range = 2131689844;
    public static final int mtrl_picker_range_header_only_end_selected = 2131689845;
    public static final int mtrl_picker_range_header_only_start_selected = 2131689846;
    public static final int mtrl_picker_range_header_selected = 2131689847;
    public static final int mtrl_picker_range_header_title = 2131689848;
    public static final int mtrl_picker_range_header_unselected = 2131689849;
    public static final int mtrl_picker_save = 2131689850;
    public static final int mtrl_picker_text_input_date_hint = 2131689851;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131689852;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131689853;
    public static final int mtrl_picker_text_input_day_abbr = 2131689854;
    public static final int mtrl_picker_text_input_month_abbr = 2131689855;
    public static final int mtrl_picker_text_input_year_abbr = 2131689856;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131689857;
    public static final int mtrl_picker_toggle_to_day_selection = 2131689858;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131689859;
    public static final int mtrl_picker_toggle_to_year_selection = 2131689860;
    /**
     * This entry and the four path_password_ entries after it hold five consecutive values, from
     * 2131689888 to 2131689892, even though their names differ in pattern.
     */
    public static final int password_toggle_content_description = 2131689888;
    public static final int path_password_eye = 2131689889;
    public static final int path_password_eye_mask_strike_through = 2131689890;
    public static final int path_password_eye_mask_visible = 2131689891;
    public static final int path_password_strike_through = 2131689892;
    public static final int search_menu_title = 2131689953;
    /**
     * This is the last and largest value. The class does not require the ascending order, but
     * keeping it makes a gap or a duplicate easy to spot when the list is scanned.
     */
    public static final int status_bar_notification_info_overflow = 2131689958;

    /**
     * The private, empty constructor means no instance can be created outside the class, so every
     * access goes through the static fields.
     */
    private R$string() {
    }
}
