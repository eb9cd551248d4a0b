/*
 * Lists adapter states with raw codes, and ofRaw returns null for any code outside 0 to 3.
 */
package com.ralnelio.bluetooth_pp

/**
 * 包装蓝牙适配器的各种状态。
 */
enum class BluetoothStatus(val raw: Int) {
    ON(0),
    OFF(1),
    TURNINGON(2),
    TURNINGOFF(3);

    companion object {
        fun ofRaw(raw: Int): BluetoothStatus? {
            return values().firstOrNull { it.raw == raw }
        }
    }
}
