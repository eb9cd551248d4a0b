package com.ralnelio.bluetooth_pp

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** BluetoothPpPlugin */
class BluetoothPpPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name must match the one used on the Dart side.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "bluetooth_pp")
    channel.setMethodCallHandler(this)
    // BluetoothApiImpl gets the application context, so it does not hold an Activity.
    BluetoothApi.setUp(
      flutterPluginBinding.binaryMessenger,
      BluetoothApiImpl(
        flutterPluginBinding.applicationContext,
        flutterPluginBinding.binaryMessenger

      )
    )
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${android.os.Build.VERSION.RELEASE}")
    } else {
      // Dart callers see any other method as a MissingPluginException.
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Stops calls from reaching this instance after the engine detaches.
    channel.setMethodCallHandler(null)
    BluetoothApi.setUp(binding.binaryMessenger, null)
  }
}
