/*
 * Connects the device to a Wi-Fi access point and binds this process's network traffic to Wi-Fi,
 * reporting connection outcomes to a Flutter MethodChannel result. One shared instance is created
 * by init and fetched by getInstance, which throws if init has not run yet. connectWifiPws takes
 * the older WifiManager path: getWifiConfig builds a WPA-PSK or open WifiConfiguration, removing
 * any saved entry with the same SSID first. connectApForAndroidQ instead requests a network
 * through a WifiNetworkSpecifier. Networks that become available are passed to bindWifiNetwork,
 * and lost networks to clearNetworkBound. isRegistered stops the shared networkCallback from being
 * registered twice until cancelBindNetwork undoes it.
 */
package com.ralnelio.slamgo.net

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.PatternMatcher
import android.util.Log
import io.flutter.plugin.common.MethodChannel

class SlamWifiManager(private val application: Application) {

    private val wifiManager = application.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectionManager =
        application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val tag: String = "SlamWifiManager"
    /**
     * True from tryBindInternetNetwork until cancelBindNetwork, while networkCallback is
     * registered.
     */
    var isRegistered: Boolean = false
    var deviceWifiPrefix: String? = null

    companion object {
        private var manager: SlamWifiManager? = null

        @JvmStatic
        fun init(application: Application): SlamWifiManager {
            // Locking on the WifiManager class object lets concurrent callers create only one
            // instance. Later calls return that first instance and ignore the Application they
            // pass.
            synchronized(WifiManager::class.java) {
                if (manager != null) return manager!!
                manager = SlamWifiManager(application)
                return manager!!
            }
        }

        @JvmStatic
        fun getInstance(): SlamWifiManager {
            // Reads the field without the lock and throws until init has been called.
            if (manager == null) {
                throw RuntimeException("SlamWifiManager not init")
            }
            return manager!!
        }
    }

    fun connectWifiPws(ssid: String, pws: String, result: MethodChannel.Result) {
        val wm = wifiManager
        // networkId is -1 when no network is connected, so the disable call may target no network.
        var netId = wm.connectionInfo.networkId
        wm.disableNetwork(netId)
        // addNetwork returns -1 on failure, and that id then goes to enableNetwork, which is
        // expected to return false.
        netId = wm.addNetwork(getWifiConfig(ssid, pws, true))
        try {
            // Each path replies exactly once. An exception from enableNetwork is logged and
            // reported as false.
            if (wm.enableNetwork(netId, true)) {
                result.success(true)
            } else {
                result.success(false)
            }
        } catch (e: Exception) {
            Log.w(tag, e.stackTraceToString())
            result.success(false)
        }
    }

    @Throws(InterruptedException::class)
    fun connectApForAndroidQ(ssid: String, pass: String, result: MethodChannel.Result) {
        val connectivityManager =
            application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Request a Wi-Fi network matching the given SSID and WPA2 passphrase
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsidPattern(PatternMatcher(ssid, PatternMatcher.PATTERN_LITERAL))
            .setWpa2Passphrase(pass)
            .build()
        // A request carrying a specifier makes the system ask the user to approve the connection,
        // and the callbacks below report the outcome.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            .setNetworkSpecifier(specifier)
            .build()
        connectivityManager.requestNetwork(
            request,
            object : ConnectivityManager.NetworkCallback() {
                // The callback can fire more than once, but a MethodChannel result accepts only
                // one reply. The try keeps a second reply from stopping the bind.
                override fun onAvailable(network: Network) {
                    try {
                        result.success(true)
                    } catch (e: Exception) {
                        Log.w(tag, e.stackTraceToString())
                    }
                    bindWifiNetwork(network)
                    Log.w(tag, "network:${network}")
                }

                // Reports false when no matching network is found or the request is declined.
                override fun onUnavailable() {
                    try {
                        result.success(false)
                    } catch (e: Exception) {
                        Log.w(tag, e.stackTraceToString())
                    }
                    Log.w(tag, "network onUnavailable")
                }

                // Unbinds the process so sockets fall back to the default network.
                override fun onLost(network: Network) {
                    clearNetworkBound()
                }
            })
    }

    private fun getWifiConfig(
        ssid: String,
        pws: String,
        isHasPws: Boolean
    ): WifiConfiguration {
        // Clears every bit set so only the algorithms set below are allowed.
        val config = WifiConfiguration()
        config.allowedAuthAlgorithms.clear()
        config.allowedGroupCiphers.clear()
        config.allowedKeyManagement.clear()
        config.allowedPairwiseCiphers.clear()
        config.allowedProtocols.clear()
        // WifiConfiguration expects ASCII SSIDs and passphrases in double quotes, so an SSID of
        // ap1 becomes "ap1" with the quotes included.
        config.SSID = "\"" + ssid + "\""
        // Removing a saved config with the same quoted SSID makes addNetwork create a new entry
        // with these settings.
        val tempConfig = isExist(ssid)
        if (tempConfig != null) {
            wifiManager.removeNetwork(tempConfig.networkId)
        }
        if (isHasPws) {
            config.preSharedKey = "\"" + pws + "\""
            config.hiddenSSID = true
            // Allows both TKIP and CCMP as group and pairwise ciphers under WPA-PSK.
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
            config.status = WifiConfiguration.Status.ENABLED
        } else {
            // For an open network pws is ignored and key management is NONE.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        }
        return config
    }

    private fun isExist(ssid: String): WifiConfiguration? {
        // Compares the quoted SSID against each saved configuration and returns the first match,
        // or null if none matches.
        val existingConfigs = wifiManager.configuredNetworks
        for (existingConfig in existingConfigs) {
            if (existingConfig.SSID == "\"$ssid\"") {
                return existingConfig
            }
        }
        return null
    }


    fun bindWifiNetwork(network: Network) {
        Log.d(tag, "bindWifiNetwork" + connectionManager.boundNetworkForProcess + "  " + network)
        // After this call, all sockets the process opens use this network until it is rebound or
        // cleared.
        connectionManager.bindProcessToNetwork(network)
    }

    fun tryBindInternetNetwork() {
        // Registers networkCallback at most once, so repeated calls do nothing until
        // cancelBindNetwork resets the flag.
        if (isRegistered) return
        isRegistered = true
        val builder = NetworkRequest.Builder()
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        connectionManager.registerNetworkCallback(builder.build(), networkCallback)
    }

    fun cancelBindNetwork() {
        // Unregisters the callback, unbinds the process and clears the flag, so a later
        // tryBindInternetNetwork can register again.
        connectionManager.unregisterNetworkCallback(networkCallback)
        connectionManager.bindProcessToNetwork(null)
        isRegistered = false
    }

    fun clearNetworkBound() {
        connectionManager.bindProcessToNetwork(null)
    }

    /**
     * Binds the process to any Wi-Fi network that becomes available and unbinds on loss. Changes
     * in capabilities are ignored.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                bindWifiNetwork(network)
                Log.d(tag, "register ${connectionManager.getNetworkInfo(network)}")
            }

            override fun onLost(network: Network) {
                clearNetworkBound()
                Log.d(tag, "register onLost")
            }

            override fun onUnavailable() {
                Log.d(tag, "register onUnavailable")
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {

            }
        }
}
