/*
 * Exposes three proxy and network calls to Flutter, one message channel per method, each answered
 * by a WifiApi implementation. setUp passes each method's body to handle. handle wraps the
 * returned value as a one-element success list or, on any throw, as the three-part error list from
 * wrapError.
 */
package com.ralnelio.slamgo.channel.wifi

import com.ralnelio.slamgo.channel.nfc.wrapError
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

/** Generated interface from Pigeon that represents a handler of messages from Flutter.*/
interface WifiApi {
  fun setProxyEnabled(enabled: Boolean)
  fun getProxyEnabled(): Boolean
  fun isNetworkBound(): Boolean

  companion object {
    /** The codec used by WifiApi. */
    val codec: MessageCodec<Any?> by lazy {
      StandardMessageCodec()
    }
    /** Sets up an instance of `WifiApi` to handle messages through the `binaryMessenger`. */
    fun setUp(binaryMessenger: BinaryMessenger, api: WifiApi?) {
      handle(binaryMessenger, "setProxyEnabled", api) { args ->
        api!!.setProxyEnabled(args[0] as Boolean)
        // setProxyEnabled has no result, so its success reply is [null].
        null
      }
      handle(binaryMessenger, "getProxyEnabled", api) { api!!.getProxyEnabled() }
      handle(binaryMessenger, "isNetworkBound", api) { api!!.isNetworkBound() }
    }

    private fun handle(binaryMessenger: BinaryMessenger, method: String, api: WifiApi?, call: (List<Any?>) -> Any?) {
      val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.SLAMGO.WifiApi.$method", codec)
      if (api != null) {
        channel.setMessageHandler { message, reply ->
          val wrapped: List<Any?> = try {
            // Even a Boolean result is wrapped, so Flutter reads the value at index 0, for example
            // [true]. A non-list message becomes an empty argument list, and args[0] then fails
            // into an error reply.
            listOf(call(message as? List<Any?> ?: emptyList()))
          } catch (exception: Throwable) {
            wrapError(exception)
          }
          reply.reply(wrapped)
        }
      } else {
        // With no api, the handler is removed rather than left pointing at a null implementation.
        channel.setMessageHandler(null)
      }
    }
  }
}
