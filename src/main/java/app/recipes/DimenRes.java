/*
 * Holds 4 fixed int literals, rising from 2131165311 to 2131166197, and 6 fields that each copy
 * the R.dimen entry of the same name when the class is initialized.
 */
package app.recipes;

public abstract class DimenRes {
  public static int dimenIdLowA = 2131165311;
  public static int dimenIdLowB = 2131165721;
  public static int dimenIdLowC = 2131165722;
  public static int dimenIdLowD = 2131166197;

  public static int bannerHeight = R.dimen.bannerHeight;
  public static int drawerElevation = R.dimen.drawerElevation;
  public static int edgeMargin = R.dimen.edgeMargin;
  public static int itemMargin = R.dimen.itemMargin;
  public static int marginInner = R.dimen.marginInner;
  public static int marginOuter = R.dimen.marginOuter;
}
