/*
 * Three boolean identifiers set once in the static initializer; the values jump from 2131034113 to
 * 2131034117, so they are not consecutive.
 */
package com.bridarex.multiple_font;

public final class R$bool {
    public static int abc_action_bar_embed_tabs;
    public static int abc_config_actionMenuItemAllCaps;
    public static int mtrl_btn_textappearance_all_caps;

    private R$bool() {
    }

    static {
        R$bool.abc_action_bar_embed_tabs = 2131034112;
        R$bool.abc_config_actionMenuItemAllCaps = 2131034113;
        R$bool.mtrl_btn_textappearance_all_caps = 2131034117;
    }
}
