/*
 * Inflates activity_home and keeps its root ConstraintLayout and its TabLayout. Instances come
 * only from inflate, because the constructor is private.
 */
package com.seltaria.porkrecipes.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.tabs.TabLayout;

import app.recipes.R;

/**
 * View binding of activity_home, written by hand: the root layout and the bottom tabs.
 */
public final class ActivityHomeBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TabLayout tabs;

  private ActivityHomeBinding(@NonNull ConstraintLayout rootView, @NonNull TabLayout tabs) {
    this.rootView = rootView;
    this.tabs = tabs;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from a container.
    View root = inflater.inflate(R.layout.activity_home, null, false);
    // The casts expect the layout's root to be a ConstraintLayout and the tabs view to be a
    // TabLayout.
    return new ActivityHomeBinding((ConstraintLayout) root, (TabLayout) root.findViewById(R.id.tabs));
  }
}
