/*
 * Turns on Firebase Realtime Database disk persistence when the application starts, ignoring any
 * exception from that call, and installs multidex support when the base context is attached.
 */
package com.seltaria.porkrecipes

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import com.google.firebase.database.FirebaseDatabase

class ArrayStore : Application() {
  override fun onCreate() {
    super.onCreate()
    try {
      FirebaseDatabase.getInstance().setPersistenceEnabled(true)
    } catch (e: Exception) {
    }
  }
  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(base)
    MultiDex.install(this)
    android.support.multidex.MultiDex.install(this)
  }
}
