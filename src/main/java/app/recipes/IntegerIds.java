/*
 * Holds one public, non-final static int, integerIdLowA, set to a fixed literal.
 */
package app.recipes;

public abstract class IntegerIds {
  public static int integerIdLowA = 2131296267;
}
