/*
 * Holds one public, non-final static int, xmlIdLowA, set to a fixed literal.
 */
package app.recipes;

public abstract class XmlIds {
  public static int xmlIdLowA = 2132148230;
}
