/*
 * Routes Flutter's Bluetooth calls to a BluetoothApi implementation over Pigeon message channels.
 * setUp registers one BasicMessageChannel per method through handle. handle names the channel
 * after the method, casts the message to an argument list and turns any throw into an error reply.
 * Four methods reply at once with wrapResult, while connectDevice replies only when its callback
 * runs, using wrapError for a failed Result. Passing a null api clears all five handlers, so none
 * of the api!! lambdas can run.
 */
package com.ralnelio.bluetooth_pp

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

/** Generated interface from Pigeon that represents a handler of messages from Flutter.*/
interface BluetoothApi {
  fun startDiscovery(filter: List<Long>)
  fun stopDiscovery()
  fun connectDevice(address: String, callback: (Result<Boolean>) -> Unit)
  fun disconnectDevice(address: String)
  fun getRemoteDevice(address: String): BtDevice

  companion object {
    /** The codec used by BluetoothApi. */
    val codec: MessageCodec<Any?> by lazy {
      StandardMessageCodec()
    }
    /** Sets up an instance of `BluetoothApi` to handle messages through the `binaryMessenger`. */
    @Suppress("UNCHECKED_CAST")
    fun setUp(binaryMessenger: BinaryMessenger, api: BluetoothApi?) {
      handle(binaryMessenger, "startDiscovery", api) { args, reply ->
        api!!.startDiscovery(args[0] as List<Long>)
        reply(wrapResult(null))
      }
      handle(binaryMessenger, "stopDiscovery", api) { _, reply ->
        api!!.stopDiscovery()
        reply(wrapResult(null))
      }
      // The reply is held until connectDevice calls back, so Flutter waits for the connection
      // outcome; a throw before that point is still caught by handle.
      handle(binaryMessenger, "connectDevice", api) { args, reply ->
        api!!.connectDevice(args[0] as String) { result ->
          val error = result.exceptionOrNull()
          reply(if (error != null) wrapError(error) else wrapResult(result.getOrNull()))
        }
      }
      handle(binaryMessenger, "disconnectDevice", api) { args, reply ->
        api!!.disconnectDevice(args[0] as String)
        reply(wrapResult(null))
      }
      // The device goes out as the list that toList builds, because StandardMessageCodec has no
      // encoding for BtDevice itself.
      handle(binaryMessenger, "getRemoteDevice", api) { args, reply ->
        reply(wrapResult(api!!.getRemoteDevice(args[0] as String).toList()))
      }
    }

    /** A throw in call becomes an error reply. */
    private fun handle(
      binaryMessenger: BinaryMessenger,
      method: String,
      api: BluetoothApi?,
      call: (List<Any?>, (List<Any?>) -> Unit) -> Unit
    ) {
      val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.bluetooth_pp.BluetoothApi.$method", codec)
      if (api != null) {
        channel.setMessageHandler { message, reply ->
          try {
            // A message that is not a list becomes an empty list, so args[0] then throws
            // IndexOutOfBoundsException, and Flutter receives that as an error reply.
            call(message as? List<Any?> ?: emptyList()) { reply.reply(it) }
          } catch (exception: Throwable) {
            reply.reply(wrapError(exception))
          }
        }
      } else {
        // Unregistering the handler means calls to this method from Flutter are no longer answered
        // by any api.
        channel.setMessageHandler(null)
      }
    }
  }
}
