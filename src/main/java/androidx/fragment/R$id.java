/*
 * Groups three public static int ID values that are not final.
 */
package androidx.fragment;

public final class R$id {

  /**
   * Stops the class being instantiated from outside.
   */
  private R$id() {}

  public static int fragment_container_view_tag = 2131362802;

  public static int special_effects_controller_view_tag = 2131364102;

  public static int visible_removing_fragment_view_tag = 2131364827;
}
