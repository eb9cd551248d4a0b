/*
 * Links odometry between native code and Flutter over one method channel. Creating the object
 * makes it both the channel's call handler and OdometryHelper's callback. From Flutter, "reset"
 * resets OdometryHelper and answers with null, and any other method is reported as not
 * implemented. Each value passed to onUpdated goes back to Flutter as an "onUpdated" call carrying
 * that float.
 */
package com.ralnelio.slamgo.channel

import com.ralnelio.slamgo.view.OdometryHelper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SlamOdometryChannel(messenger: BinaryMessenger) : MethodChannel.MethodCallHandler,
    OdometryHelper.OdometryChangedCallback {
    companion object {
        const val CHANNEL_NAME = "com.ralnelio.slamgo/slam_odometry"
    }

    private val methodChannel = MethodChannel(messenger, CHANNEL_NAME)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "reset" -> {
                OdometryHelper.reset()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    init {
        methodChannel.setMethodCallHandler(this)
        OdometryHelper.setOdometryCallback(this)
    }

    override fun onUpdated(odometry: Float) {
        methodChannel.invokeMethod("onUpdated",odometry)
    }
}
