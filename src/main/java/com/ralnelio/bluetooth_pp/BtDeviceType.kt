/*
 * Lists device kinds with raw codes, and ofRaw returns null for any code outside 0 to 3.
 */
package com.ralnelio.bluetooth_pp

enum class BtDeviceType(val raw: Int) {
    CLASSIC(0),
    LE(1),
    DUAL(2),
    UNKNOWN(3);

    companion object {
        fun ofRaw(raw: Int): BtDeviceType? {
            return values().firstOrNull { it.raw == raw }
        }
    }
}
