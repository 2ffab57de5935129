package app.recipes;

/**
 * This placeholder class doesn't have any purpose
 */
public abstract class Placeholder {
}
