/*
 * Drives the bluetooth_pp plugin and BluetoothUtil against Robolectric's Bluetooth shadows. The
 * tests play Android's side by sending system broadcasts and feeding socket bytes. They play
 * Flutter's side by calling BluetoothApi channels and listening on BluetoothApiCallback channels,
 * then compare what was relayed. grant gives the runtime permissions, and device builds a shadowed
 * remote device with a name, a type and a class read from a parcel. The last test first checks
 * BluetoothUtil's BLE calls without permissions and then with them.
 */
package com.ralnelio.slamgo

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.ScanCallback
import android.content.Intent
import android.os.Build
import android.os.Parcel
import com.ralnelio.bluetooth_pp.bluetooth.BluetoothUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    /**
     * Channel name prefixes; a method name is appended to each one, matching the names that
     * BluetoothApi and BluetoothApiCallback build.
     */
    private val api = "dev.flutter.pigeon.bluetooth_pp.BluetoothApi."
    private val callback = "dev.flutter.pigeon.bluetooth_pp.BluetoothApiCallback."
    private val application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the adapter from BluetoothManager again.
     */
    private val adapter: BluetoothAdapter get() = application.getSystemService(BluetoothManager::class.java)!!.adapter

    private fun grant() = shadowOf(application).grantPermissions(
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE
    )

    private fun device(address: String, name: String, type: Int) = adapter.getRemoteDevice(address).also {
        shadowOf(it).setName(name)
        shadowOf(it).setType(type)
        // The parcel carries one int for BluetoothClass to read. setDataPosition(0) rewinds it so
        // that createFromParcel reads from the start.
        val parcel = Parcel.obtain().apply { writeInt(0x1F00); setDataPosition(0) }
        shadowOf(it).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
    }

    private fun broadcast(action: String, device: BluetoothDevice? = null) {
        application.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        // Receivers run on the main looper, so the looper is idled before any check looks at what
        // was relayed.
        idleMain()
    }

    /**
     * Two fixed addresses: le is always found as an LE device and classic as a classic one.
     */
    private val le = "00:11:22:33:44:55"
    private val classic = "66:77:88:99:AA:BB"

    /**
     * Returns the first argument of each onDeviceFound message, so there is one entry per device
     * that passed the filter, each shaped [name, address]. By default each call starts a fresh
     * app.
     */
    private fun foundDevices(filter: List<Long>, app: ActivityController<MainActivity> = startApp()): List<Any?> {
        val found = app.dart.listen(callback + "onDeviceFound")
        // The filter is wrapped in a list because it is the first element of the channel's
        // argument list.
        assertEquals(listOf(null), app.dart.call(api + "startDiscovery", listOf(filter)))
        broadcast(BluetoothDevice.ACTION_FOUND, device(le, "SLAM-LE", BluetoothDevice.DEVICE_TYPE_LE))
        broadcast(BluetoothDevice.ACTION_FOUND, device(classic, "RTK", BluetoothDevice.DEVICE_TYPE_CLASSIC))
        return found.map { (it as List<*>)[0] }
    }

    @Test
    fun pluginRelaysDiscoveryConnectionsAndReceivedData() {
        grant()
        val app = startApp()
        val dart = app.dart
        // bluetooth_pp also answers a plain method channel, replying with the Android release
        // string.
        assertEquals(listOf("Android ${Build.VERSION.RELEASE}"), dart.invoke("bluetooth_pp", "getPlatformVersion"))
        val relayed = listOf("onStartedDiscovery", "onStoppedDiscovery", "onDeviceConnected", "onDeviceDisconnected", "onReceivedData")
            .associateWith { dart.listen(callback + it) }

        // With the filter [1], only the LE device is reported.
        assertEquals(listOf(listOf("SLAM-LE", le)), foundDevices(listOf(1L), app))
        assertTrue(adapter.isDiscovering)
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        val device = device(le, "SLAM-LE", BluetoothDevice.DEVICE_TYPE_LE)
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device)
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device)
        // Each of the four lifecycle broadcasts is relayed exactly once. take(4) relies on
        // associateWith keeping insertion order, which leaves out onReceivedData.
        assertEquals(listOf(1, 1, 1, 1), relayed.values.take(4).map { it.size })
        assertEquals(listOf(le), relayed.getValue("onDeviceConnected")[0])

        // Robolectric hands out one socket; like a real one, it knows its device.
        val socket = device.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID())
        ReflectionHelpers.setField(socket, "mDevice", device)
        fun connect(): Any? {
            // NO_REPLY tells "no reply yet" apart from a null reply, because the connectDevice
            // reply comes back asynchronously.
            var connected: Any? = NO_REPLY
            dart.sendFromDart(api + "connectDevice", listOf(le)) { connected = it }
            await { connected != NO_REPLY }
            return connected
        }
        assertEquals(listOf(true), connect())
        shadowOf(socket).inputStreamFeeder.apply { write("pose".toByteArray()); flush() }
        // Incoming bytes are relayed asynchronously, so the test waits for them instead of
        // checking at once.
        await { relayed.getValue("onReceivedData").isNotEmpty() }
        val data = relayed.getValue("onReceivedData")[0] as List<*>
        // onReceivedData carries [address, bytes], and the bytes arrive as a ByteArray.
        assertEquals(le, data[0])
        assertArrayEquals("pose".toByteArray(), data[1] as ByteArray)
        // A zero byte is data too: each chunk is as long as the read.
        shadowOf(socket).inputStreamFeeder.apply { write(byteArrayOf(7, 0, 9)); flush() }
        // The second chunk is relayed as its own message, making two entries in all.
        await { relayed.getValue("onReceivedData").size == 2 }
        assertArrayEquals(byteArrayOf(7, 0, 9), (relayed.getValue("onReceivedData")[1] as List<*>)[1] as ByteArray)

        assertEquals(listOf(null), dart.call(api + "disconnectDevice", listOf(le)))
        // Robolectric's one socket is closed now, so connecting again fails.
        assertEquals(listOf(false), connect())
        assertEquals(listOf(null), dart.call(api + "stopDiscovery"))
        // stopDiscovery also cancels discovery on the adapter.
        assertFalse(adapter.isDiscovering)
        assertEquals(listOf(listOf("SLAM-LE", le)), dart.call(api + "getRemoteDevice", listOf(le)))
        // A device whose name is not known yet comes back with an empty one.
        assertEquals(listOf(listOf("", "12:34:56:78:9A:BC")), dart.call(api + "getRemoteDevice", listOf("12:34:56:78:9A:BC")))
    }

    @Test
    fun discoveryFilterKeepsListedTypesAndLetsAllThroughWhenEmptyOrUnknown() {
        grant()
        // Each call starts a fresh app, so devices found in one call are not counted in the next.
        // Filter [0] keeps only classic, while the empty filter and [9] both give two entries.
        assertEquals(listOf(listOf("RTK", classic)), foundDevices(listOf(0L)))
        assertEquals(2, foundDevices(emptyList()).size)
        assertEquals(2, foundDevices(listOf(9L)).size)
    }

    @Test
    fun bleCallsReachAndroidOrAnswerFalseWithoutPermissionOrConnection() {
        // Resets BluetoothUtil before init, so state left by another test does not carry into this
        // one.
        BluetoothUtil.destroy()
        BluetoothUtil.init(application)
        val gattCallback = object : BluetoothGattCallback() {}
        val advertiseCallback = object : AdvertiseCallback() {}
        // Before any permission is granted, connect gives null and the other calls give false.
        assertNull(BluetoothUtil.connect(le, gattCallback))
        assertFalse(BluetoothUtil.startAdvertising("SLAM", advertiseCallback))
        assertFalse(BluetoothUtil.stopAdvertising(advertiseCallback))
        assertFalse(BluetoothUtil.requestMtu())
        val scanCallback = object : ScanCallback() {}
        // Below Android 12 there are no runtime Bluetooth permissions to be granted.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        // SDK_INT stays at R only for this block and is restored in finally, so the change cannot
        // reach later code even if an assertion fails.
        try {
            assertTrue(BluetoothUtil.stopAdvertising(advertiseCallback))
            BluetoothUtil.scanBLEDevice(scanCallback)
            assertEquals(setOf(scanCallback), shadowOf(adapter.bluetoothLeScanner).scanCallbacks)
            BluetoothUtil.stopScanBlueToothDevice(scanCallback)
            assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }

        grant()
        // Advertising also needs the adapter enabled, and the advertised name becomes the
        // adapter's name.
        shadowOf(adapter).setEnabled(true)
        assertTrue(BluetoothUtil.startAdvertising("SLAM", advertiseCallback))
        assertEquals("SLAM", adapter.name)
        assertTrue(BluetoothUtil.stopAdvertising(advertiseCallback))

        BluetoothUtil.addGattServer(object : BluetoothGattServerCallback() {})
        BluetoothUtil.scanBLEDevice(scanCallback)
        assertEquals(setOf(scanCallback), shadowOf(adapter.bluetoothLeScanner).scanCallbacks)

        // With permission, connect returns a gatt. requestMtu, the write and the read then go
        // through that gatt.
        val gatt = BluetoothUtil.connect(le, gattCallback)
        assertNotNull(gatt)
        assertTrue(BluetoothUtil.requestMtu())
        val characteristic = BluetoothUtil.getGattService().getCharacteristic(BluetoothUtil.getUUID(BluetoothUtil.BLECHARACTERISTIC))
        // The written bytes reach the shadow gatt, and reading the same characteristic gives them
        // back.
        BluetoothUtil.writeCharacteristic(characteristic, byteArrayOf(1, 2))
        assertArrayEquals(byteArrayOf(1, 2), shadowOf(gatt).latestWrittenBytes)
        assertArrayEquals(byteArrayOf(1, 2), BluetoothUtil.readCharacteristic(characteristic))
        BluetoothUtil.setCharacteristicNotify(characteristic, true)

        // The scan started above is expected to end on its own within 8000 ms.
        await(8_000) { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty() }
    }
}
