package app.recipes;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ViewIdGenerator {

  private static final AtomicInteger idCounter = new AtomicInteger(1);

  /**
   * Generate a value suitable for use in {@link View#setId(int)}.
   * This value will not collide with ID values generated at build time by aapt for R.id.
   *
   * @return a generated ID value
   */
  public static int newViewId() {
    // Requires API level 17, where View.generateViewId was added.
    return View.generateViewId();
  }
}
