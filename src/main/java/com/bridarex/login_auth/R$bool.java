/*
 * Holds identifiers for three boolean resources under 0x7F05, which code reads through
 * Resources.getBoolean.
 */
package com.bridarex.login_auth;

public final class R$bool {
  public static int abc_action_bar_embed_tabs = 0x7F050000;
  public static int abc_config_actionMenuItemAllCaps = 0x7F050001;
  public static int mtrl_btn_textappearance_all_caps = 0x7F050005;

  private R$bool() {}
}
