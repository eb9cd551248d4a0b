package com.ralnelio.slamgo

import android.content.Intent
import android.os.Looper
import com.ralnelio.bluetooth_pp.bluetooth.BluetoothUtil
import com.ralnelio.slamgo.channel.wifi.WifiApiImpl
import com.ralnelio.slamgo.net.SlamWifiManager
import com.ralnelio.slamgo.ros.util.ByteBufferPool
import com.ralnelio.slamgo.view.OdometryHelper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import java.net.ConnectException
import java.net.Socket
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

const val PROXY_PORT = 19999

/**
 * Starts the app as its users do: Robolectric has made SlamApplication from the manifest, and this
 * builds MainActivity. The app an earlier test left running is stopped, and singletons kept from
 * its process are dropped.
 */
fun startApp(intent: Intent? = null): ActivityController<MainActivity> {
    running?.let { runCatching { it.pause().stop().destroy() } }
    ReflectionHelpers.setStaticField(SlamWifiManager::class.java, "manager", null)
    ReflectionHelpers.setStaticField(WifiApiImpl::class.java, "slamService", null)
    freshBuffers()
    BluetoothUtil.destroy()
    OdometryHelper.reset()
    await { !listening(PROXY_PORT) }
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { running = it }
}

private var running: ActivityController<MainActivity>? = null

/** Layers made after this get new buffers from ByteBufferPool, not those of an earlier test. */
fun freshBuffers() = ReflectionHelpers.getField<MutableMap<*, *>>(ByteBufferPool, "bufferMap").clear()

fun pooled(tag: String) = ByteBufferPool.getFloatBuffer(tag, 0)

val ActivityController<MainActivity>.dart: DartExecutor get() = get().flutterEngine!!.dartExecutor

/** Dart's call into a channel; returns the reply, or NO_REPLY when none came. */
fun DartExecutor.call(channel: String, message: Any? = null): Any? {
    var answer: Any? = NO_REPLY
    sendFromDart(channel, message) { answer = it }
    idleMain()
    return answer
}

fun DartExecutor.invoke(channel: String, method: String, args: Any? = null) = call(channel, MethodCall(method, args))

/** What the app sends to Dart on channel. */
fun DartExecutor.listen(channel: String): MutableList<Any?> {
    val received = java.util.Collections.synchronizedList(mutableListOf<Any?>())
    setDartMessageHandler(channel) { message, reply ->
        received.add(message)
        reply.reply(null)
    }
    return received
}

val NO_REPLY = Any()

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        idleMain()
        Thread.sleep(20)
    }
}

fun listening(port: Int, host: String = "localhost") = try {
    Socket(host, port).close()
    true
} catch (e: ConnectException) {
    false
}
