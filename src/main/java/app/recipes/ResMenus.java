/*
 * Holds three rising fixed literals, rawIdLowA to rawIdLowC, and two fields that each copy the
 * R.menu entry of the same name.
 */
package app.recipes;

public abstract class ResMenus {
  public static int rawIdLowA = 2131689473;
  public static int rawIdLowB = 2131689475;
  public static int rawIdLowC = 2131689476;

  public static int send_recipe = R.menu.send_recipe;
  public static int writeReviewMenu = R.menu.writeReviewMenu;
}
