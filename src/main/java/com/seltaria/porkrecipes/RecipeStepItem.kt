package com.seltaria.porkrecipes

/**
 * One step row of the older recipe screen.
 */
class RecipeStepItem(val sTitle: String, val sStep: String)
