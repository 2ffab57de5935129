package app.recipes;

/**
 * Plain non-final ints, read at use and never inlined into callers.
 */
public abstract class DrawableRes {
  /**
   * The values ascend with the letter, from 2131231048 at A to 2131231311 at V.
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
}
