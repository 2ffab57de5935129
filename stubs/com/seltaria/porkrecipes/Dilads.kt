// Stand-in for the in-house ad service "Dilads" (a server that hands out cross-promotion ads for
// the given ads source): it keeps its arguments and has no ads to give.
package com.seltaria.porkrecipes

import android.content.Context
import com.google.firebase.auth.FirebaseAuth

class Dilads(val context: Context, val auth: FirebaseAuth, val adsSource: String)
