/*
 * Holds identifiers for three font resources, which can be loaded through ResourcesCompat.getFont.
 */
package com.bridarex.login_auth;

public final class R$font {
  public static int alibabapupuiti_medium = 0x7F090000;
  public static int impact = 0x7F090001;
  public static int tianxinpaopao = 0x7F090003;

  private R$font() {}
}
