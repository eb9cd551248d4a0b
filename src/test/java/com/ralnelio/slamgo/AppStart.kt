package com.ralnelio.slamgo

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (scripts/start.sh): Robolectric starts SlamApplication and MainActivity from the
 * manifest, and this prints what the app registered with the Flutter engine.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = controller.get().flutterEngine!!
        println("channels:")
        engine.dartExecutor.channels.sorted().forEach { println("  $it") }
        println("plugins:")
        engine.plugins.all.forEach { println("  ${it.javaClass.name}") }
        println("platform views:")
        engine.platformViewsController.factories.keys.sorted().forEach { println("  $it") }
        controller.pause().stop().destroy()
    }
}
