/*
 * Answers WifiApi calls by forwarding them to SlamService through its AIDL binder. init must be
 * called with a Context to bind the service. The binder then lands in a companion field shared by
 * every WifiApiImpl instance, and onServiceDisconnected clears it again. Until the binder arrives,
 * each call throws from the service getter.
 */
package com.ralnelio.slamgo.channel.wifi

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.ralnelio.slamgo.ISlamServiceAidlInterface
import com.ralnelio.slamgo.SlamService
import io.flutter.plugin.common.BinaryMessenger

/**
 * Answers WifiApi through SlamService's binder, which init binds.
 */
class WifiApiImpl(private val binaryMessenger: BinaryMessenger) : WifiApi {

    companion object {
        /**
         * Volatile, so a binder written by the connection callbacks is seen by whatever thread
         * later reads it through the getter.
         */
        @Volatile
        private var slamService: ISlamServiceAidlInterface? = null

        private val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                slamService = ISlamServiceAidlInterface.Stub.asInterface(service)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                slamService = null
            }
        }

        fun init(context: Context) {
            // BIND_AUTO_CREATE creates the service if it is not already running, so binding alone
            // is enough to bring it up.
            context.bindService(Intent(context, SlamService::class.java), connection, Context.BIND_AUTO_CREATE)
        }
    }

    // Throws until the service is bound; WifiApi.setUp turns that into an error reply.
    private val service: ISlamServiceAidlInterface
        get() = slamService ?: throw IllegalStateException("SlamService not bound")

    override fun setProxyEnabled(enabled: Boolean) = service.setProxyEnabled(enabled)

    override fun getProxyEnabled(): Boolean = service.proxyEnabled

    override fun isNetworkBound(): Boolean = service.isNetworkBound
}
