/*
 * Holds three non-final integer identifiers for boolean resources under the 0x7f05 prefix, with
 * gaps between their values.
 */
package com.bridarex.device_share;

/**
 * bool resource.
 */
public final class R$bool {

    private R$bool() {}

    public static int abc_action_bar_embed_tabs=0x7f050000;
    public static int abc_config_actionMenuItemAllCaps=0x7f050001;
    public static int mtrl_btn_textappearance_all_caps=0x7f050005;
}
