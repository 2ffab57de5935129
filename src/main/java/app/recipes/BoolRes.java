/*
 * Holds one public, non-final static int, animatorIdLowA, set to a fixed literal.
 */
package app.recipes;

public abstract class BoolRes {
  public static int animatorIdLowA = 2131034117;
}
