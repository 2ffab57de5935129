package com.seltaria.porkrecipes

/**
 * One ingredient row of the older recipe screen.
 */
class RecipeIngredientItem(val iTitle: String, val iIngredients: String)
