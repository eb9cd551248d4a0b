package com.ralnelio.bluetooth_pp

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

/** Generated class from Pigeon that represents Flutter messages that can be called from Kotlin.*/
class BluetoothApiCallback(private val binaryMessenger: BinaryMessenger) {
  companion object {
    /** The codec used by BluetoothApiCallback. */
    val codec: MessageCodec<Any?> by lazy {
      StandardMessageCodec()
    }
  }

  fun onDeviceFound(deviceArg: BtDevice, callback: (Result<Unit>) -> Unit) =
    send("onDeviceFound", listOf(deviceArg.toList()), callback)

  fun onStartedDiscovery(callback: (Result<Unit>) -> Unit) = send("onStartedDiscovery", null, callback)

  fun onStoppedDiscovery(callback: (Result<Unit>) -> Unit) = send("onStoppedDiscovery", null, callback)

  fun onDeviceDisconnected(addressArg: String, callback: (Result<Unit>) -> Unit) =
    send("onDeviceDisconnected", listOf(addressArg), callback)

  fun onDeviceConnected(addressArg: String, callback: (Result<Unit>) -> Unit) =
    send("onDeviceConnected", listOf(addressArg), callback)

  fun onReceivedData(addressArg: String, dataArg: ByteArray, callback: (Result<Unit>) -> Unit) =
    send("onReceivedData", listOf(addressArg, dataArg), callback)

  /**
   * A new channel is opened on each call. The callback runs once Flutter replies, and the reply
   * value is ignored.
   */
  private fun send(method: String, args: List<Any?>?, callback: (Result<Unit>) -> Unit) {
    val channelName = "dev.flutter.pigeon.bluetooth_pp.BluetoothApiCallback.$method"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(args) {
      callback(Result.success(Unit))
    }
  }
}
