package com.seltaria.porkrecipes

/**
 * Otto event with the storage path read from the database (evResult) for the screen that posted it.
 */
class EntitiesEvent(val evResult: String, val activity: LegacyRecipeActivity)
