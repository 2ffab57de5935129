/*
 * Holds 22 fixed int literals and 21 fields that each copy the R.drawable entry of the same name.
 * All are public, non-final static fields of an abstract class, and the copies are taken once,
 * when the class is initialized.
 */
package app.recipes;

public abstract class DrawableRes {
  /**
   * The literals rise strictly from drawableIdLowA to drawableIdLowV, with uneven gaps:
   * drawableIdLowT is 2131231108, and drawableIdLowU jumps to 2131231291.
   */
  public static int drawableIdLowA = 2131231048;
  public static int drawableIdLowB = 2131231049;
  public static int drawableIdLowC = 2131231055;
  public static int drawableIdLowD = 2131231062;
  public static int drawableIdLowE = 2131231063;
  public static int drawableIdLowF = 2131231065;
  public static int drawableIdLowG = 2131231072;
  public static int drawableIdLowH = 2131231074;
  public static int drawableIdLowI = 2131231075;
  public static int drawableIdLowJ = 2131231076;
  public static int drawableIdLowK = 2131231092;
  public static int drawableIdLowL = 2131231093;
  public static int drawableIdLowM = 2131231096;
  public static int drawableIdLowN = 2131231097;
  public static int drawableIdLowO = 2131231100;
  public static int drawableIdLowP = 2131231102;
  public static int drawableIdLowQ = 2131231104;
  public static int drawableIdLowR = 2131231105;
  public static int drawableIdLowS = 2131231107;
  public static int drawableIdLowT = 2131231108;
  public static int drawableIdLowU = 2131231291;
  public static int drawableIdLowV = 2131231311;

  /**
   * These fields are in name order, compared character by character, which keeps the paired
   * spellings next to each other.
   */
  public static int backArrow = R.drawable.backArrow;
  public static int checkboxChecked = R.drawable.checkboxChecked;
  public static int checkboxUnchecked = R.drawable.checkboxUnchecked;
  /**
   * dialogBackground and dialog_background read two different R.drawable entries, so editing one
   * field or entry leaves the other as it is.
   */
  public static int dialogBackground = R.drawable.dialogBackground;
  public static int dialog_background = R.drawable.dialog_background;
  public static int favoriteBorder = R.drawable.favoriteBorder;
  public static int favoriteFilled = R.drawable.favoriteFilled;
  public static int iconCategories = R.drawable.iconCategories;
  public static int iconDarkMode = R.drawable.iconDarkMode;
  public static int iconFavorites = R.drawable.iconFavorites;
  public static int iconFeedback = R.drawable.iconFeedback;
  public static int iconHome = R.drawable.iconHome;
  public static int iconMoreApps = R.drawable.iconMoreApps;
  public static int iconNoAds = R.drawable.iconNoAds;
  public static int iconProfile = R.drawable.iconProfile;
  public static int iconRate = R.drawable.iconRate;
  public static int iconRemove = R.drawable.iconRemove;
  public static int iconShare = R.drawable.iconShare;
  public static int iconShoppingCart = R.drawable.iconShoppingCart;
  /**
   * upArrow and up_arrow are likewise two separate entries, and both are distinct from backArrow.
   */
  public static int upArrow = R.drawable.upArrow;
  public static int up_arrow = R.drawable.up_arrow;
}
