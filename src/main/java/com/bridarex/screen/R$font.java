/*
 * Holds font resource IDs, with type byte 0x09 under package 0x7f.
 */
package com.bridarex.screen;

public final class R$font {
  public static int alibabapupuiti_medium = 0x7f090000;
  public static int impact = 0x7f090001;
  public static int tianxinpaopao = 0x7f090003;

  private R$font() {}
}
