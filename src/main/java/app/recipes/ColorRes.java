/*
 * Holds 9 fixed int literals and 10 fields that each copy the R.color entry of the same name. All
 * are public, non-final static fields of an abstract class, so they are read through the class
 * name and any code can reassign them.
 */
package app.recipes;

public abstract class ColorRes {
  /**
   * The literals rise strictly from 2131099676 to 2131100702, and nothing ties them to the R.color
   * entries below.
   */
  public static int colorIdLowA = 2131099676;
  public static int colorIdLowB = 2131099828;
  public static int colorIdLowC = 2131099832;
  public static int colorIdLowD = 2131100685;
  public static int colorIdLowE = 2131100690;
  public static int colorIdLowF = 2131100694;
  public static int colorIdLowG = 2131100696;
  public static int colorIdLowH = 2131100698;
  public static int colorIdLowI = 2131100702;

  public static int drawerBackground = R.color.drawerBackground;
  public static int drawerSelected = R.color.drawerSelected;
  public static int drawerSelectedText = R.color.drawerSelectedText;
  public static int favoriteActive = R.color.favoriteActive;
  public static int favoriteInactive = R.color.favoriteInactive;
  public static int tabSelected = R.color.tabSelected;
  public static int tabUnselected = R.color.tabUnselected;
  public static int toolbarContent = R.color.toolbarContent;
  /**
   * toolbarText and toolbar_text read two distinct entries, so changing one leaves the other as it
   * is.
   */
  public static int toolbarText = R.color.toolbarText;
  public static int toolbar_text = R.color.toolbar_text;
}
