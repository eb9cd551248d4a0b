/*
 * Hosts the Flutter UI and the native services behind it. onCreate starts the coordinate service
 * on its own thread, initializes PCViewEngine and starts an HTTP proxy on port 19999;
 * configureFlutterEngine registers the platform view plugin, the channels and the NFC, Wi-Fi and
 * APM APIs on the engine's messenger; launch and new intents go to the NFC callback; onDestroy
 * shuts these down before calling super.
 */
package com.ralnelio.slamgo

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.ralnelio.fmpc.PCViewEngine
import com.ralnelio.slamgo.channel.SlamGoMethodChannel
import com.ralnelio.slamgo.channel.SlamOdometryChannel
import com.ralnelio.slamgo.channel.UpdateToolChannel
import com.ralnelio.slamgo.channel.apm.ApmApi
import com.ralnelio.slamgo.channel.apm.ApmApiImpl
import com.ralnelio.slamgo.channel.nfc.NfcApi
import com.ralnelio.slamgo.channel.nfc.NfcApiImpl
import com.ralnelio.slamgo.channel.nfc.NfcCallback
import com.ralnelio.slamgo.channel.nfc.readNfc
import com.ralnelio.slamgo.channel.wifi.WifiApi
import com.ralnelio.slamgo.channel.wifi.WifiApiImpl
import com.ralnelio.slamgo.net.SlamWifiManager
import com.ralnelio.slamgo.view.FeimaPlatformViewFlutterPlugin
import com.ralnelio.slamgo.view.SlamJni
import com.github.monkeywie.proxyee.server.HttpProxyServer
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    /**
     * Created in configureFlutterEngine; until then the safe calls skip NFC reading.
     */
    private var nfcCallback: NfcCallback? = null

    /**
     * Volatile so a write on one thread is seen by reads on other threads.
     */
    @Volatile
    private var proxyServer: HttpProxyServer? = null

    private var coordServiceThread: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.w("MainActivity", "${intent.extras}")
        nfcCallback?.readNfc(intent)
        initCoordService()
        PCViewEngine.initEngine()
        proxyServer = HttpProxyServer()
        proxyServer?.startAsync(19999)
    }

    private fun initCoordService() {
        // Runs the native version query and service start off the main thread; the service is
        // given port 19504.
        coordServiceThread = Thread{
            Log.e("FEIMA COORD VERSION", "VERSION:------------------<>" + SlamJni.getFeimaCoordVersion())
            SlamJni.startCoordService(19504)
        }
        coordServiceThread!!.start()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        nfcCallback?.readNfc(intent)
    }

    override fun onDestroy() {
        coordServiceThread?.interrupt()
        PCViewEngine.destroyEngine()
        proxyServer?.close()
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        FeimaPlatformViewFlutterPlugin.registerWith(flutterEngine)

        UpdateToolChannel(flutterEngine.dartExecutor, this.application)
        SlamWifiManager.init(this.application)
        SlamGoMethodChannel(flutterEngine.dartExecutor, this)

        val messenger = flutterEngine.dartExecutor.binaryMessenger

        NfcApi.setUp(
            messenger,
            NfcApiImpl(this.application)
        )

        WifiApi.setUp(
            messenger,
            WifiApiImpl(messenger)
        )

        ApmApi.setUp(messenger, ApmApiImpl())
        SlamOdometryChannel(messenger)

        // Set last, after all APIs are registered; from here on, incoming intents are passed to
        // it.
        nfcCallback = NfcCallback(messenger)
    }
}
