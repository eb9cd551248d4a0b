/*
 * Initializes WifiApiImpl and ApmHelper once per process, before any activity is created.
 */
package com.ralnelio.slamgo

import com.ralnelio.slamgo.channel.wifi.WifiApiImpl
import io.flutter.app.FlutterApplication

class SlamApplication : FlutterApplication() {

    override fun onCreate() {
        super.onCreate()
        WifiApiImpl.init(this)
        ApmHelper.initAPM(this)
    }
}
