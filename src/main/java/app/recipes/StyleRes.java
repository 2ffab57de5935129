/*
 * Holds three rising fixed literals and five fields that each copy the R.style entry of the same
 * name. menuItemText and menu_item_text, like toolbarTitle and toolbar_title, read distinct
 * entries.
 */
package app.recipes;

public abstract class StyleRes {

  public static int styleIdLowA = 2132017159;
  public static int styleIdLowB = 2132017482;
  public static int styleIdLowC = 2132017579;

  public static int menuItemText = R.style.menuItemText;
  public static int menu_item_text = R.style.menu_item_text;
  public static int toolbarTitle = R.style.toolbarTitle;
  public static int toolbarTitleAppearance = R.style.toolbarTitleAppearance;
  public static int toolbar_title = R.style.toolbar_title;
}
