/*
 * Answers three fixed build-identity queries from Flutter with hard-coded strings on its own
 * method channel; any other method name gets notImplemented.
 */
package com.ralnelio.slamgo.channel

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * @description 自动更新相关channel
 */
class UpdateToolChannel(messenger: BinaryMessenger, val context: Context) : MethodChannel.MethodCallHandler {

    private var methodChannel: MethodChannel

    init {
        methodChannel = MethodChannel(messenger, "com.ralnelio.slamgo/android_update_tool")
        // The handler is attached in init, so the channel answers from construction onward.
        methodChannel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "channel" -> result.success("fm")
            "flavor_type" -> result.success("goapp")
            "applicationId" -> result.success("com.stonex.goapp")
            else -> result.notImplemented()
        }
    }
}
