/*
 * Holds one fixed integer identifier constant, CONFIG_ID, for use elsewhere.
 */
package app.res;

public final class ConfigResIds {
  public static final int CONFIG_ID = 2131034183;
}
