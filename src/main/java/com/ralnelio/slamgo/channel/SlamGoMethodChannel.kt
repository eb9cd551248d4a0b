/*
 * Receives method calls from Flutter on one named channel and dispatches them by method name.
 * Wi-Fi connection requests go to the shared SlamWifiManager instance, a background request moves
 * the activity's task back, and a prefix argument is stored on the manager. The class is both the
 * channel and its own handler.
 */
package com.ralnelio.slamgo.channel

import android.app.Activity
import android.os.Build
import android.util.Log

import com.ralnelio.slamgo.net.SlamWifiManager

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SlamGoMethodChannel(messenger: BinaryMessenger, private val activity: Activity) : MethodChannel(messenger, channel), MethodChannel.MethodCallHandler {

    private val slamWifiManager: SlamWifiManager

    init {

        slamWifiManager = SlamWifiManager.getInstance()
        // Registration happens in init, so the channel answers calls as soon as the object is
        // constructed.
        setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "connectWifi" -> connectWifi(call, result)
            // 转到后台
            "setToBackground" -> {
                activity.moveTaskToBack(true)
                result.success(null)
            }
            "deviceWifiPrefix" -> {
                slamWifiManager.deviceWifiPrefix = call.arguments()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun connectWifi(call: MethodCall, result: Result) {
        Log.i("xby", "arguments:${call.arguments}")
        // A missing ssid or pwd argument becomes an empty string, so the manager is always called
        // with two non-null values.
        val ssid = call.argument<String>("ssid") ?: ""
        val password = call.argument<String>("pwd") ?: ""

        when {
            // Android 10 (API 29) and later take connectApForAndroidQ and older versions take
            // connectWifiPws. Both are handed result, so the reply to Flutter comes from the
            // manager, not from this method.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> slamWifiManager.connectWifiPws(ssid, password, result)
            else -> slamWifiManager.connectApForAndroidQ(ssid, password, result)
        }

    }


    companion object {
        private const val channel = "com.feima.platform-channel"
    }
}
