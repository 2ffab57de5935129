/*
 * Holds the main font's resource id in one static field.
 */
package app.recipes;

public abstract class FontRes {
  public static int mainFont = R.font.main_font;
}
