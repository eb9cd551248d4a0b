/*
 * Tests the app's Wi-Fi paths through Robolectric shadows: `connectWifi` over a method channel
 * from API 29 on and below it, and `WifiApi` calls that reach `SlamService` through its binder. It
 * also tests `SlamService`'s network callback starting and stopping reverse forwarding. Replies
 * come back through the reply callback of `sendFromDart`, so `connectWifi` returns a getter read
 * after the test fires network callbacks. The forwarding test runs local servers on fixed ports
 * and reaches each one through the Wi-Fi address.
 */
package com.ralnelio.slamgo

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import com.ralnelio.slamgo.channel.wifi.WifiApiImpl
import io.flutter.plugin.common.MethodCall
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WifiTest {
    private val platformChannel = "com.feima.platform-channel"
    private val wifiApi = "dev.flutter.pigeon.SLAMGO.WifiApi."
    private val connectivity get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    private val wifi get() = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)!!

    /**
     * Sends without idling the looper and returns a reader of the reply, which stays `NO_REPLY`
     * until a network callback answers.
     */
    private fun connectWifi(app: org.robolectric.android.controller.ActivityController<MainActivity>): () -> Any? {
        var reply: Any? = NO_REPLY
        val args = mapOf("ssid" to "SLAM_01", "pwd" to "secret99")
        app.dart.sendFromDart(platformChannel, MethodCall("connectWifi", args)) { reply = it }
        return { reply }
    }

    @Test
    fun connectWifiFromQAnswersWhetherTheNetworkCameUp() {
        val app = startApp()
        val reply = connectWifi(app)
        val network = ShadowNetwork.newInstance(7)
        // The request registers exactly one callback; `onAvailable` answers true and binds the
        // process to that network.
        shadowOf(connectivity).networkCallbacks.single().onAvailable(network)
        assertEquals(listOf(true), reply())
        assertEquals(network, connectivity.boundNetworkForProcess)

        // Callbacks of the first request are set aside so the new one can be picked out by
        // difference; its `onUnavailable` answers false.
        val first = shadowOf(connectivity).networkCallbacks.toSet()
        val unavailable = connectWifi(app)
        (shadowOf(connectivity).networkCallbacks - first).single().onUnavailable()
        assertEquals(listOf(false), unavailable())
    }

    @Test
    fun connectWifiBelowQReplacesTheSavedNetwork() {
        val app = startApp()
        // A saved configuration for the same SSID, quoted as `WifiConfiguration` stores it.
        wifi.addNetwork(WifiConfiguration().apply { SSID = "\"SLAM_01\"" })
        // `SDK_INT` is lowered to P so the pre-29 path runs, and is restored in `finally`.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            assertEquals(listOf(true), connectWifi(app)())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // Only one configuration for the SSID remains; it holds the quoted password and is the
        // network last enabled.
        val configs = wifi.configuredNetworks.filter { it.SSID == "\"SLAM_01\"" }
        assertEquals(1, configs.size)
        assertEquals("\"secret99\"", configs[0].preSharedKey)
        assertEquals(configs[0].networkId, shadowOf(wifi).lastEnabledNetwork.first)
    }

    @Test
    fun wifiApiReachesSlamServiceThroughItsBinder() {
        val app = startApp()
        // Before any service is bound, the call answers with an error list naming
        // `IllegalStateException`.
        val unbound = app.dart.call(wifiApi + "getProxyEnabled") as List<*>
        assertEquals("IllegalStateException", unbound[0])

        val application = app.get().application
        val service = Robolectric.setupService(SlamService::class.java)
        // Robolectric hands this binder to any bind of `SlamService`, so `WifiApiImpl.init` gets a
        // live binder once `idleMain` delivers the connection.
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, SlamService::class.java), service.onBind(Intent())
        )
        WifiApiImpl.init(application)
        idleMain()

        // A setter answers `[null]`; the getter then reads back true, and no network is bound yet.
        assertEquals(listOf(null), app.dart.call(wifiApi + "setProxyEnabled", listOf(true)))
        assertEquals(listOf(true), app.dart.call(wifiApi + "getProxyEnabled"))
        assertEquals(listOf(false), app.dart.call(wifiApi + "isNetworkBound"))
    }

    @Test
    fun unmeteredWifiStartsReverseForwardingAndLossOrDisableStopsIt() {
        val ports = listOf(19601, 19602, 19701)
        // The forwarders listen on the Wi-Fi address and relay to the same port on this host.
        val wifiAddress = InetAddress.getByName("127.0.0.2")
        val servers = ports.map { port ->
            ServerSocket(port, 50, InetAddress.getLocalHost()).also { server ->
                thread(isDaemon = true) {
                    while (true) {
                        val socket = runCatching { server.accept() }.getOrNull() ?: break
                        // Each server writes "port N:" followed by the first byte it reads, so the
                        // reply shows which port it reached.
                        socket.use { it.getOutputStream().write("port $port:".toByteArray() + it.getInputStream().read().toByte()) }
                    }
                }
            }
        }
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(wifiAddress) })
        val service = Robolectric.setupService(SlamService::class.java)
        val binder = service.onBind(Intent()) as ISlamServiceAidlInterface
        val network = ShadowNetwork.newInstance(3)

        // Setting up the service registered one callback; `onAvailable` binds the network and
        // starts forwarding.
        shadowOf(connectivity).networkCallbacks.single().onAvailable(network)
        assertEquals(true, binder.isNetworkBound)
        for (port in ports) {
            // One byte goes through each forwarder, and `readText` reads until the server closes
            // the connection.
            await { listening(port, wifiAddress.hostAddress!!) }
            Socket(wifiAddress, port).use {
                it.getOutputStream().write('!'.code)
                assertEquals("port $port:!", it.getInputStream().reader().readText())
            }
        }

        // Losing the network unbinds it and closes all three listeners.
        shadowOf(connectivity).networkCallbacks.single().onLost(network)
        assertEquals(false, binder.isNetworkBound)
        await { ports.none { listening(it, wifiAddress.hostAddress!!) } }

        shadowOf(connectivity).networkCallbacks.single().onAvailable(network)
        await { listening(19601, wifiAddress.hostAddress!!) }
        // Disabling the proxy unregisters the callback and stops forwarding, and enabling it
        // registers a fresh callback.
        binder.setProxyEnabled(false)
        assertEquals(false, binder.proxyEnabled)
        assertEquals(0, shadowOf(connectivity).networkCallbacks.size)
        await { !listening(19601, wifiAddress.hostAddress!!) }
        binder.setProxyEnabled(true)
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)

        // Destroying the service ends forwarding and the binding as well.
        shadowOf(connectivity).networkCallbacks.single().onAvailable(network)
        await { listening(19601, wifiAddress.hostAddress!!) }
        service.onDestroy()
        assertEquals(0, shadowOf(connectivity).networkCallbacks.size)
        assertEquals(false, binder.isNetworkBound)
        await { !listening(19601, wifiAddress.hostAddress!!) }
        servers.forEach { it.close() }
    }
}
