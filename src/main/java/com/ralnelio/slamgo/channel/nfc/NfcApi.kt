/*
 * Bridges NFC between Android and Flutter. setUp registers one message handler per query, and each
 * handler replies with a one-element list holding the answer or the three-element list from
 * wrapError. readNfc takes an incoming intent, pulls out its NDEF messages with parcelableArray,
 * and decodes the first record through parseTextRecord. It forwards any text it finds to Flutter
 * through NfcCallback.onRead.
 */
package com.ralnelio.slamgo.channel.nfc

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Parcelable
import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

/** Generated interface from Pigeon that represents a handler of messages from Flutter.*/
interface NfcApi {
  fun hasNfcFeature(): Boolean
  fun isNfcEnabled(): Boolean

  companion object {
    /** The codec used by NfcApi. */
    val codec: MessageCodec<Any?> by lazy {
      StandardMessageCodec()
    }
    /** Sets up an instance of `NfcApi` to handle messages through the `binaryMessenger`. */
    @Suppress("UNCHECKED_CAST")
    fun setUp(binaryMessenger: BinaryMessenger, api: NfcApi?) {
      // Each run block owns the channel for one method, and passing null for api removes that
      // channel's handler.
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.SLAMGO.NfcApi.isNfcEnabled", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.isNfcEnabled())
            } catch (exception: Throwable) {
              // Any throwable is caught and sent back as data, so it is not rethrown from the
              // handler.
              wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.SLAMGO.NfcApi.hasNfcFeature", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.hasNfcFeature())
            } catch (exception: Throwable) {
              wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}

fun NfcCallback.readNfc(intent: Intent) {

    Log.w("NfcCallback", "Action:${intent.action}")
    if (NfcAdapter.ACTION_TECH_DISCOVERED == intent.action) {
        // 解析标签

        val rawMsg = intent.parcelableArray<NdefMessage>(NfcAdapter.EXTRA_NDEF_MESSAGES);
        var msgs: Array<NdefMessage?>? = null;
        if (rawMsg != null) {

            Log.i("rawMsg", "rawMsg:$rawMsg");
            msgs = arrayOfNulls<NdefMessage?>(rawMsg.size)
            for (i in msgs.indices) {
                msgs[i] = rawMsg[i];
            }
        }

        if (msgs != null) {
            try {
                // Only the first message and its first record are read. An empty array or record
                // list throws here, and the catch below logs it.
                val msg = msgs[0];

                val record = msg!!.records[0]!!;
                val text = parseTextRecord(record);

                Log.d("MainActivity", "readNfc $text")
                if(text != null) {
                    // The reply callback is empty, so nothing here depends on Flutter handling the
                    // text.
                    onRead(text) {
                    }
                }
            } catch (e: Exception) {
                Log.w("MainActivity", "onNewIntent $e")
            }
        }
    }
}

private fun parseTextRecord(record: NdefRecord): String? {
    return when {
        // A record that is not a text record, by TNF or by type, gives null, and readNfc then
        // sends nothing.
        record.tnf != NdefRecord.TNF_WELL_KNOWN -> {
            null
        }
        !record.type.contentEquals(NdefRecord.RTD_TEXT) -> {
            null
        }
        else -> {
            try {
                val payload = record.payload
                /*
                 * payload[0] contains the "Status Byte Encodings" field, per the
                 * NFC Forum "Text Record Type Definition".
                 *
                 * Bits 5 to 0 are the length of the IANA language code; bit 7 set means UTF-16.
                 */
                val languageCodeLength: Int = payload[0].toInt() and 0x3F
                String(payload, 1, languageCodeLength, Charsets.US_ASCII)

                // For example, a status byte of 0x02 followed by "en" and "Hi" gives a
                // languageCodeLength of 2. The text then starts at index 3 and runs 5 - 3 = 2
                // bytes, decoded as UTF-8 because bit 7 is clear.
                return String(
                    payload,
                    languageCodeLength + 1,
                    payload.size - languageCodeLength - 1,
                    if (payload[0].toInt() and 0x80 == 0) Charsets.UTF_8 else Charsets.UTF_16
                )
            } catch (e: Exception) {
                // Any failure while slicing or decoding becomes an IllegalArgumentException, which
                // readNfc's catch logs.
                throw IllegalArgumentException()
            }
        }
    }
}

inline fun <reified T : Parcelable> Intent.parcelableArray(key: String): Array<T>? {
    // API 33 added the typed getParcelableArrayExtra. Older versions use the deprecated untyped
    // call, whose array is a Parcelable[], so its elements are taken as T.
    return if (Build.VERSION.SDK_INT >= 33) {
        this.getParcelableArrayExtra(key, T::class.java)
    } else {
        // filterIsInstance drops elements that are not a T instead of letting a cast fail.
        @Suppress("DEPRECATION") this.getParcelableArrayExtra(key)?.filterIsInstance<T>()?.toTypedArray()
    }
}
