/*
 * Holds a device's name and address and converts them to and from a two-element list in that
 * order.
 */
package com.ralnelio.bluetooth_pp

data class BtDevice(
    val name: String,
    val address: String,
) {
    companion object {
        /**
         * Throws if the list has fewer than two entries or if either entry is not a non-null
         * String.
         */
        fun fromList(list: List<Any?>): BtDevice {
            val name = list[0] as String
            val address = list[1] as String
            return BtDevice(name, address)
        }
    }

    fun toList(): List<Any?> {
        return listOf(
            name,
            address,
        )
    }
}
