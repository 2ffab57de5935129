package com.seltaria.porkrecipes

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the README's start command (`mvn -q test -Dtest=StartApp`). It starts the app as the manifest
 * declares it, draws the first screen into target/home.png and prints the texts that are visible.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        resetServices()
        val activity = launchApp().get()
        val root = activity.window.decorView
        // Sized from the laid-out decor view, so the image has the screen size the qualifiers set.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Resolved against the working directory's parent. canonicalFile drops the "..", so the
        // printed path is plain.
        val file = File("../home.png").canonicalFile
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${activity.javaClass.name} in ${activity.application.javaClass.name}")
        println("Screen: $file")
        println("Visible texts:")
        visibleTexts(root).forEach { println("  $it") }
    }
}
