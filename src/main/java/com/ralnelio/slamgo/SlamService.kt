/*
 * Runs an Android bound service that, while an unmetered Wi-Fi network is available, binds the
 * whole process to that network and starts three TCP reverse forwarders using the Wi-Fi IPv4
 * address. A ConnectivityManager callback drives this: onAvailable binds the process and starts
 * forwarding on an IO coroutine, and onLost stops the forwarders and clears the binding. The
 * forwarder list is shared across threads and guarded by a coroutine mutex. Clients switch it
 * through the AIDL binder, where disabling unregisters the callback and tears everything down, and
 * enabling does the same and then registers again.
 */
package com.ralnelio.slamgo

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.IBinder
import android.util.Log

import com.ralnelio.slamgo.net.TcpReverseForwarder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SlamService : Service() {

    internal val tag = "SlamService"
    private lateinit var connectionManager: ConnectivityManager
    private lateinit var wifiManager: WifiManager

    /**
     * Guards proxyJobs, which startForwarding changes from an IO coroutine while stopForwarding
     * runs on callback or binder threads.
     */
    private val mutex = Mutex()

    private val slamBinder = SlamBinder()

    /**
     * Registering the same callback twice throws, so setProxyEnabled runs cancelProxy first to
     * unregister it.
     */
    private fun registerWifiNetworkCallback() {
        connectionManager.registerNetworkCallback(request, callback)
    }
    override fun onBind(intent: Intent): IBinder {
        Log.d(tag, "onBind")
        return slamBinder
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(tag, "onCreate")
        connectionManager =
            (application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        wifiManager = (application.getSystemService(WifiManager::class.java))!!
        registerWifiNetworkCallback()
    }

    override fun onDestroy() {
        // Stops forwarding and unbinds the process, as disabling the proxy does.
        cancelProxy()
        super.onDestroy()
    }

    private val callback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(tag, "onAvailable ${connectionManager.getNetworkInfo(network)}")
                bindWifiNetwork(network)
                // startForwarding blocks inside runBlocking, so it runs off the thread that
                // delivers network callbacks, and its failures are only logged.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        startForwarding()
                    } catch (e: Exception) {
                        Log.e(tag, "startForwarding error", e)
                    }
                }
            }

            override fun onLost(network: Network) {
                Log.d(tag, "onLost")
                // Forwarders are stopped before the process binding is cleared.
                stopForwarding()
                clearNetworkBound()
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                Log.d(tag, "onCapabilitiesChanged $networkCapabilities")
            }

            override fun onUnavailable() {
                Log.d(tag, "onUnavailable")
            }
        }

    private fun clearNetworkBound() {
        connectionManager.bindProcessToNetwork(null)
    }

    fun isNetworkBound(): Boolean {
        return connectionManager.boundNetworkForProcess != null
    }

    /**
     * Matches only networks that are both Wi-Fi and unmetered.
     */
    private val request = NetworkRequest.Builder().apply {
        addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }.build()

    fun cancelProxy() {
        // Unregistering a callback that is not registered, as after an earlier cancel, throws.
        try {
            connectionManager.unregisterNetworkCallback(callback)
        } catch (e: IllegalArgumentException) {
        }
        stopForwarding()
        clearNetworkBound()
    }

    fun bindWifiNetwork(network: Network) {
        Log.d(tag, "bindWifiNetwork ${connectionManager.boundNetworkForProcess?.networkHandle} ${network.networkHandle}")
        connectionManager.bindProcessToNetwork(network)
    }

    inner class SlamBinder : ISlamServiceAidlInterface.Stub() {

        override fun isNetworkBound(): Boolean {
            return this@SlamService.isNetworkBound()
        }

        /**
         * Both branches cancel first, so enabling twice re-registers cleanly and always starts
         * from an empty forwarder list.
         */
        override fun setProxyEnabled(enabled: Boolean) {
            Log.d(tag, "setProxyEnabled $enabled")
            proxyEnable = enabled

            if (proxyEnable) {
                cancelProxy()
                registerWifiNetworkCallback()
            } else {
                cancelProxy()
            }

        }

        override fun getProxyEnabled(): Boolean {
            return proxyEnable
        }

    }

    private fun getIpv4Address(): String {
        val ipAddress = wifiManager.connectionInfo.ipAddress
        // 自定义字符串转化
        return (ipAddress and 0xFF).toString() + "." +
                (ipAddress shr 8 and 0xFF) + "." +
                (ipAddress shr 16 and 0xFF) + "." +
                (ipAddress shr 24 and 0xFF)
    }

    private fun isSlam2000Network(ip: String): Boolean {
        var ip1= ip.substring(0,ip.lastIndexOf('.'))
        var ip2=ip2000.substring(0,ip2000.lastIndexOf('.'))
        return ip1==ip2
    }

    private fun isSlam100Network(ip: String): Boolean {
        var ip1= ip.substring(0,ip.lastIndexOf('.'))
        var ip2=ip100.substring(0,ip100.lastIndexOf('.'))
        return ip1==ip2
    }

    @Throws(InterruptedException::class)
    internal fun startForwarding() {
        val ipv4 = getIpv4Address()
        Log.d(tag, "startTcpForwarding:IP($ipv4)")
        // runBlocking lets this plain function wait on the suspending mutex.
        runBlocking {
            var dstIp = if(isSlam2000Network(ipv4)){
                ip2000
            }else{
                ip100
            }
            mutex.withLock {
                // Each forwarder is started before it is added, and all three are added under one
                // lock, so stopForwarding sees either none of them or all three.
                proxyJobs.add(TcpReverseForwarder.get(19601, ipv4, 19601).apply { start() })
                proxyJobs.add(TcpReverseForwarder.get(19602, ipv4, 19602).apply { start() })
                proxyJobs.add(TcpReverseForwarder.get(19701, ipv4, 19701).apply { start() })
            }

        }
    }

    private fun stopForwarding() {
        runBlocking {
            mutex.withLock {
                // Every forwarder is cancelled before the list is cleared, so a later
                // startForwarding begins from an empty list.
                proxyJobs.forEach { forwarder ->
                    forwarder.cancel()
                }
                proxyJobs.clear()
            }
        }
    }

    private var ip100 = "192.168.10.1"
    private var ip2000 = "10.201.126.1"
    private var proxyEnable = false

    /**
     * Holds the running forwarders and is only read or changed while mutex is held.
     */
    private val proxyJobs = mutableListOf<TcpReverseForwarder>()
}
