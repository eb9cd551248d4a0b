/*
 * Maps Android's BluetoothDevice type constants to BtDeviceType, and DEVICE_TYPE_UNKNOWN or any
 * other value becomes UNKNOWN.
 */
package com.ralnelio.bluetooth_pp

import android.bluetooth.BluetoothDevice

fun BtDeviceType.Companion.from(type: Int) = when (type) {
    BluetoothDevice.DEVICE_TYPE_LE -> BtDeviceType.LE
    BluetoothDevice.DEVICE_TYPE_CLASSIC -> BtDeviceType.CLASSIC
    BluetoothDevice.DEVICE_TYPE_DUAL -> BtDeviceType.DUAL
    else -> BtDeviceType.UNKNOWN
}
