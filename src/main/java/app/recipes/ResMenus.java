package app.recipes;

/**
 * Mutable static ints; every read sees the current assigned value.
 */
public abstract class ResMenus {
  public static int rawIdLowA = 2131689473;
  public static int rawIdLowB = 2131689475;
  public static int rawIdLowC = 2131689476;
}
