package com.ralnelio.slamgo.channel.nfc

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

/** Generated class from Pigeon that represents Flutter messages that can be called from Kotlin.*/
class NfcCallback(private val binaryMessenger: BinaryMessenger) {
  companion object {
    /** The codec used by NfcCallback. */
    val codec: MessageCodec<Any?> by lazy {
      StandardMessageCodec()
    }
  }
  /**
   * A new channel is opened on each call, and the text is sent as a one-element list. The callback
   * runs once Flutter replies, and the reply value is ignored.
   */
  fun onRead(textArg: String, callback: () -> Unit) {
    val channelName = "dev.flutter.pigeon.SLAMGO.NfcCallback.onRead"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(textArg)) {
      callback()
    }
  }
}
