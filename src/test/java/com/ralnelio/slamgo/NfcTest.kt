/*
 * Drives the app's NFC bridge through Flutter message channels. `NfcApi` calls from Dart answer
 * with a one-element list, or an error list whose first entry names the exception. Tag intents
 * turn into `onRead` messages carrying the text of an NDEF text record. Intents arrive at launch
 * through `startApp` or later through `newIntent`, and `listen` collects each message the app
 * sends to Dart.
 */
package com.ralnelio.slamgo

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NfcTest {
    private val onRead = "dev.flutter.pigeon.SLAMGO.NfcCallback.onRead"

    /**
     * Wraps one record in one `NdefMessage` under `EXTRA_NDEF_MESSAGES`; the action defaults to
     * `ACTION_TECH_DISCOVERED`, the only action the app forwards.
     */
    private fun tag(record: NdefRecord, action: String = NfcAdapter.ACTION_TECH_DISCOVERED) = Intent(action)
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(record)))

    @Test
    fun nfcStateAnswersBooleansAndAnErrorWithoutTheService() {
        val application = RuntimeEnvironment.getApplication()
        // Declaring the NFC feature makes `hasNfcFeature` answer true, while `isNfcEnabled` still
        // answers false.
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val app = startApp()

        assertEquals(listOf(true), app.dart.call("dev.flutter.pigeon.SLAMGO.NfcApi.hasNfcFeature"))
        assertEquals(listOf(false), app.dart.call("dev.flutter.pigeon.SLAMGO.NfcApi.isNfcEnabled"))

        // With the NFC service removed, the enabled check fails and comes back as an error list
        // rather than a thrown exception.
        Shadow.extract<ShadowContextImpl>(application.baseContext).removeSystemService(Context.NFC_SERVICE)
        val error = app.dart.call("dev.flutter.pigeon.SLAMGO.NfcApi.isNfcEnabled") as List<*>
        assertEquals("NullPointerException", error[0])
    }

    @Test
    fun tagTextReachesDartAtLaunchAndThroughNewIntents() {
        val app = startApp(tag(NdefRecord.createTextRecord("en", "station 7")))
        val received = app.dart.listen(onRead)
        assertEquals(listOf(listOf("station 7")), received)

        app.newIntent(tag(NdefRecord.createTextRecord("en", "station 8")))
        assertEquals(listOf("station 8"), received.last())

        // Below API 33 the untyped getter gives the messages as Parcelable[], as they are unparceled.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            val messages = arrayOf<Parcelable>(NdefMessage(NdefRecord.createTextRecord("en", "station 9")))
            app.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, messages))
        } finally {
            // Put back in `finally` so a failing `newIntent` still leaves the level as later code
            // expects.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        assertEquals(listOf("station 9"), received.last())
    }

    @Test
    fun onlyTextRecordsOfTechDiscoveredAreSentWhateverTheLanguageCode() {
        val app = startApp()
        val received = app.dart.listen(onRead)

        // The language code, here longer than two letters, is kept out of the text sent to Dart.
        app.newIntent(tag(NdefRecord.createTextRecord("zh-Hans-CN", "控制点 3")))
        // A URI record, an `ACTION_NDEF_DISCOVERED` intent and an intent with no messages each
        // send nothing.
        app.newIntent(tag(NdefRecord.createUri("https://localhost/")))
        app.newIntent(tag(NdefRecord.createTextRecord("en", "other action"), NfcAdapter.ACTION_NDEF_DISCOVERED))
        app.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED))

        assertEquals(listOf(listOf("控制点 3")), received)
    }
}
