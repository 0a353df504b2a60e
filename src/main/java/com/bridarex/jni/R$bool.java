/*
 * Holds three static int identifiers for named boolean entries, set one apart from 2131034112 to
 * 2131034114 by the static initializer.
 */
package com.bridarex.jni;

public final class R$bool {

  public static int abc_action_bar_embed_tabs;

  public static int abc_config_actionMenuItemAllCaps;

  public static int mtrl_btn_textappearance_all_caps;

  static {
    abc_action_bar_embed_tabs = 2131034112;
    abc_config_actionMenuItemAllCaps = 2131034113;
    mtrl_btn_textappearance_all_caps = 2131034114;
  }

  private R$bool() {}
}
