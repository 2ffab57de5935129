package app.recipes;

/**
 * Not final, so any code can reassign these at runtime.
 */
public abstract class StyleRes {

  public static int styleIdLowA = 2132017159;
  public static int styleIdLowB = 2132017482;
  public static int styleIdLowC = 2132017579;

}
