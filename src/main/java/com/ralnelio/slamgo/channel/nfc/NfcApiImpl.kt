/*
 * Answers the two NfcApi queries from the application context: whether the device declares the NFC
 * feature, and whether a default NFC adapter exists and is turned on.
 */
package com.ralnelio.slamgo.channel.nfc

import android.app.Application
import android.content.pm.PackageManager
import android.nfc.NfcManager

import androidx.core.content.ContextCompat

class NfcApiImpl(private val application: Application) : NfcApi {

    override fun isNfcEnabled(): Boolean {
        val nfcManager = ContextCompat.getSystemService(application, NfcManager::class.java)!!
        val adapter = nfcManager.defaultAdapter
        return adapter != null && adapter.isEnabled
    }

    override fun hasNfcFeature(): Boolean {
        val manager = application.packageManager
        return manager.hasSystemFeature(PackageManager.FEATURE_NFC)
    }
}
