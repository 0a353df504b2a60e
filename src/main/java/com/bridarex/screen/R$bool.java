/*
 * Holds the IDs of boolean resources, with type byte 0x05 under package 0x7f, read through static
 * fields.
 */
package com.bridarex.screen;

public final class R$bool {
  public static int abc_action_bar_embed_tabs = 0x7f050000;
  public static int abc_config_actionMenuItemAllCaps = 0x7f050001;
  public static int mtrl_btn_textappearance_all_caps = 0x7f050005;

  private R$bool() {}
}
