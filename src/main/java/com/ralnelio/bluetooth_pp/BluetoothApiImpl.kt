/*
 * Bridges the Android Bluetooth stack to the Flutter side. Calls from Dart arrive through the
 * BluetoothApi overrides and are passed to BluetoothUtil, and events go back to Dart through
 * apiCallback. Two broadcast receivers, registered once in init on the application context, turn
 * discovery and ACL connection broadcasts into apiCallback events. startDiscovery stores a type
 * filter that the scan receiver reads for each found device, and that filter is the only mutable
 * state here. connectDevice reports success through its callback on the main thread, then forwards
 * data read from the socket as onReceivedData events.
 */
package com.ralnelio.bluetooth_pp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.ralnelio.bluetooth_pp.bluetooth.BluetoothUtil
import io.flutter.plugin.common.BinaryMessenger
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BluetoothApiImpl(
    private val application: Context,
    private val binaryMessenger: BinaryMessenger,
) :
    BluetoothApi {
    /**
     * Stays null until startDiscovery runs. startDiscovery writes it and the scan receiver reads
     * it, and an empty list turns filtering off.
     */
    private var discoveryFilter: List<BtDeviceType>? = null
    /**
     * Declared before both receivers and the init block, so it already exists when registration
     * makes broadcasts possible.
     */
    val apiCallback =
        BluetoothApiCallback(binaryMessenger)

    private val bluetoothScanBroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device =
                            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                                ?: return
                        // Devices without a name are dropped before the filter check, so
                        // onDeviceFound never sees them.
                        if (device.name == null) return
                        Log.i(
                            "bluetooth",
                            "扫描到设备：${device.name} ${device.address} type:${device.type} bondState:${device.bondState} ${device.uuids?.toList()} ${device.bluetoothClass.deviceClass}"
                        )
                        // An empty or missing filter lets every device type through
                        if ((discoveryFilter != null && discoveryFilter!!.isEmpty()) ||
                            (discoveryFilter == null) || (discoveryFilter!!.contains(
                                BtDeviceType.from(
                                    device.type
                                )
                            ))
                        ) {
                            // Example: with filter [LE], a device reporting DEVICE_TYPE_LE maps
                            // through BtDeviceType.from to LE and is reported, while a
                            // DEVICE_TYPE_CLASSIC device maps to CLASSIC and is skipped.
                            apiCallback.onDeviceFound(BtDevice(device.name, device.address)) {
                                Log.i("bluetooth", "扫描到设备回调 $it")
                            }
                        }
                    }
                    // The reply lambdas of these discovery callbacks only log the reply.
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                        apiCallback.onStartedDiscovery {
                            Log.i("bluetooth", "开始扫描回调 $it")
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        apiCallback.onStoppedDiscovery {
                            Log.i("bluetooth", "扫描结束回调 $it")
                        }
                    }
                    else -> {
                        // ACTION_STATE_CHANGED and ACTION_SCAN_MODE_CHANGED are registered in init
                        // but only reach this log line.
                        Log.i("bluetooth", "其他广播:${intent.action}")
                    }
                }
            }
        }

    /**
     * Reports ACL connects and disconnects for any remote device by address. It is not limited to
     * devices opened through connectDevice.
     */
    private val bluetoothConnectBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val device =
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            ?: return
                    apiCallback.onDeviceDisconnected(device.address) {
                        Log.i("bluetooth", "设备断开连接回调 $it")
                    }
                }
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    val device =
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            ?: return
                    apiCallback.onDeviceConnected(device.address) {
                        Log.i("bluetooth", "设备连接回调 $it")
                    }
                }
                else -> {
                    // ACTION_ACL_DISCONNECT_REQUESTED is registered in init but is only logged
                    // here.
                    Log.i("bluetooth", "其他广播:${intent.action}")
                }
            }
        }

    }

    init {
        // Runs first, before either receiver is registered and before any BluetoothApi call can
        // reach this instance.
        BluetoothUtil.init(application)
        application.registerReceiver(
            bluetoothScanBroadcastReceiver,
            IntentFilter().apply {
                //开始扫描
                addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
                //设备发现
                addAction(BluetoothDevice.ACTION_FOUND)
                //扫描结束
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                //本地蓝牙开启和关闭
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                //扫描模式改变
                addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
            })
        application.registerReceiver(
            bluetoothConnectBroadcastReceiver,
            IntentFilter().apply {
                //设备连接成功
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                //设备断开连接成功
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                //设备断开连接请求
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
            })
    }

    /**
     * Each raw value is looked up with BtDeviceType.ofRaw, and unknown ones are skipped. For
     * example, [1, 7] gives [LE], while [7] gives an empty list, which the scan receiver treats as
     * no filter. Each call replaces the previous filter rather than adding to it.
     */
    override fun startDiscovery(filter: List<Long>) {
        discoveryFilter = mutableListOf<BtDeviceType>().apply {
            filter.forEach {
                BtDeviceType.ofRaw(it.toInt())?.let {
                    this.add(it)
                }
            }
        }
        BluetoothUtil.startDiscovery()
    }

    override fun stopDiscovery() {
        BluetoothUtil.stopDiscovery()
    }

    override fun connectDevice(address: String, callback: (Result<Boolean>) -> Unit) {
        Log.i("bluetooth", "开始连接设备 $address")
        // The connect runs in BluetoothUtil's coroutine context, so this method returns before the
        // outcome is known.
        CoroutineScope(BluetoothUtil.coroutineContext).launch {
            val socket = BluetoothUtil.connectBySocket(address)
            // The callback is launched as a child on the main thread, so the socket reading below
            // can start before the callback runs.
            launch(Dispatchers.Main) {
                callback(Result.success(socket != null))
            }
            if (socket != null) {
                // Each value that readFromSocket hands to the lambda goes to Dart as
                // onReceivedData for this address, and the reply is ignored.
                BluetoothUtil.readFromSocket(socket) {
                    apiCallback.onReceivedData(address, it) { }
                }
            }
        }
    }

    /**
     * An IOException from BluetoothUtil.disconnectDevice passes through to the caller.
     */
    @Throws(IOException::class)
    override fun disconnectDevice(address: String) {
        BluetoothUtil.disconnectDevice(address)
    }

    override fun getRemoteDevice(address: String): BtDevice {
        BluetoothUtil.getRemoteDevice(address).let {
            // A device not seen yet has no name; BtDevice needs one, so it gets an empty name.
            return BtDevice(it.name ?: "", it.address)
        }
    }
}
