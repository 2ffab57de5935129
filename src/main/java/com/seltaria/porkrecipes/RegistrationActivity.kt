/*
 * Hosts RegistrationFragment in fragmentContainer and passes the starting intent's "fromActivity"
 * extra on as the fragment's argument under the same key, for example "Recipe" when RecipeActivity
 * opens it.
 */
package com.seltaria.porkrecipes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.recipes.R
import app.recipes.RegistrationFragment

class RegistrationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_registration)

        // Null when the intent has no such extra, in which case the fragment receives null under
        // that key.
        val fromActivity = intent.getStringExtra("fromActivity")
        val fragment: Fragment = RegistrationFragment()
        val fragmentBundle = Bundle()
        fragmentBundle.putString("fromActivity", fromActivity)
        fragment.arguments = fragmentBundle
        // The replace runs on every onCreate, including after re-creation, and puts a new fragment
        // in place of whatever the container held.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }

}
