/*
 * Starts the whole app under Robolectric and checks what it wires into the Flutter engine. Each
 * test launches MainActivity with startApp and sends messages on the app's channels through
 * app.dart. It then compares the replies with the lists Flutter would see. The first test also
 * checks that destroying the activity shuts down the touch engine and the local proxy. The proxy
 * test sends a real HTTP request through that proxy.
 */
package com.ralnelio.slamgo

import android.app.Application
import android.view.MotionEvent
import com.apm.insight.MonitorCrash
import com.ralnelio.fmpc.PCViewEngine
import com.ralnelio.slamgo.net.SlamWifiManager
import com.ralnelio.slamgo.view.FeimaPlatformViewFlutterPlugin
import com.ralnelio.slamgo.view.SlamJni
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startRegistersEveryChannelAndStopReleasesEngineAndProxy() {
        val app = startApp()
        val engine = app.get().flutterEngine!!
        // containsAll lets the engine hold more channels than these, so only these names are
        // required.
        val expected = listOf(
            "com.feima.platform-channel", "com.ralnelio.slamgo/android_update_tool",
            "com.ralnelio.slamgo/slam_odometry", "bluetooth_pp",
            "dev.flutter.pigeon.SLAMGO.NfcApi.isNfcEnabled", "dev.flutter.pigeon.SLAMGO.NfcApi.hasNfcFeature",
            "dev.flutter.pigeon.SLAMGO.WifiApi.setProxyEnabled", "dev.flutter.pigeon.SLAMGO.ApmApi.start",
            "dev.flutter.pigeon.bluetooth_pp.BluetoothApi.startDiscovery"
        )
        assertTrue(engine.dartExecutor.channels.containsAll(expected))
        // The platform views must be exactly the two that the plugin object registers, no more.
        assertEquals(
            setOf(FeimaPlatformViewFlutterPlugin.POINT_CLOUD_VIEW, FeimaPlatformViewFlutterPlugin.FMPC_POINT_CLOUD_VIEW),
            engine.platformViewsController.factories.keys
        )
        // The coord service thread handed its port to the SLAM library.
        await { SlamJni.getFeimaCoordVersion().contains("19504") }
        // The proxy must be accepting connections before the surface and touch checks run.
        await { listening(PROXY_PORT) }
        val surface = android.view.Surface(android.graphics.SurfaceTexture(1))
        PCViewEngine.setSurface(surface)
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        // While the app runs with a surface set, a single ACTION_DOWN at (1, 1) is accepted.
        assertTrue(PCViewEngine.callTouchEvent(touch))

        // Destroying the activity must both stop touch handling and close the proxy; the two
        // checks that follow test this.
        app.pause().stop().destroy()

        assertFalse(PCViewEngine.callTouchEvent(touch))
        await { !listening(PROXY_PORT) }
    }

    @Test
    fun httpProxyRelaysToServerOnThisMachine() {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { exchange ->
            val body = "answer of ${exchange.requestURI.path}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val app = startApp()
        try {
            await { listening(PROXY_PORT) }
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("localhost", PROXY_PORT))
            // The URL names the local server directly. Only the Proxy argument routes the request
            // through the app, so the expected body shows that the proxy relayed it.
            val url = URL("http://localhost:${server.address.port}/scan")
            val connection = url.openConnection(proxy) as HttpURLConnection
            assertEquals("answer of /scan", connection.inputStream.reader().readText())
        } finally {
            // Teardown runs even when the assertion fails, so neither the app nor the server is
            // left running.
            app.pause().stop().destroy()
            server.stop(0)
        }
    }

    @Test
    fun platformChannelMovesTaskBackStoresPrefixAndRejectsOthers() {
        val app = startApp()
        val channel = "com.feima.platform-channel"

        // setToBackground replies [null] and moves the activity's task to the back.
        assertEquals(listOf(null), app.dart.invoke(channel, "setToBackground"))
        assertTrue(shadowOf(app.get()).isTaskMovedToBack)
        assertEquals(listOf(null), app.dart.invoke(channel, "deviceWifiPrefix", "SLAM_"))
        assertEquals("SLAM_", SlamWifiManager.getInstance().deviceWifiPrefix)
        // A method the channel does not know gets no result list; the test expects null.
        assertNull(app.dart.invoke(channel, "unknown"))
    }

    @Test
    fun updateToolAnswersItsStrings() {
        val app = startApp()
        val channel = "com.ralnelio.slamgo/android_update_tool"

        assertEquals(listOf("fm"), app.dart.invoke(channel, "channel"))
        assertEquals(listOf("goapp"), app.dart.invoke(channel, "flavor_type"))
        assertEquals(listOf("com.stonex.goapp"), app.dart.invoke(channel, "applicationId"))
        // versionName is expected to reply null, unlike the three names above, which each come
        // back as a one-element list.
        assertNull(app.dart.invoke(channel, "versionName"))
    }

    @Test
    fun apmStartsAfterInitAndAnswersErrorWithoutIt() {
        val app = startApp()
        val channel = "dev.flutter.pigeon.SLAMGO.ApmApi.start"

        // The first start succeeds with [null] and leaves the monitor started; the monitor is read
        // through reflection.
        assertEquals(listOf(null), app.dart.call(channel))
        assertTrue(ReflectionHelpers.getField<MonitorCrash>(ApmHelper, "monitorCrash").isStarted)

        // Clearing the private field makes start throw a NullPointerException. ApmApi turns that
        // into a three-element error list whose code is the exception's simple class name.
        ReflectionHelpers.setField(ApmHelper, "monitorCrash", null)
        val error = app.dart.call(channel) as List<*>
        assertEquals(3, error.size)
        assertEquals("NullPointerException", error[0])
        // initAPM sets the field again so later tests find it in place.
        ApmHelper.initAPM(app.get().application as Application)
    }
}
