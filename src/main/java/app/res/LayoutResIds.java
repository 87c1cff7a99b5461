/*
 * Holds four fixed integer identifier constants, one per named layout, as compile-time values.
 */
package app.res;

public final class LayoutResIds {
  public static final int ROW_LAYOUT = 2131427369;

  public static final int HEADER_LAYOUT = 2131427372;

  public static final int FOOTER_LAYOUT = 2131427373;

  public static final int ITEM_LAYOUT = 2131427375;
}
