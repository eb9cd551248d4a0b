/*
 * Holds a 3D point, with a zero value and an exact-zero check.
 */
package com.ralnelio.slamgo.model

data class Point(val x: Float, val y: Float, val z: Float) {

    fun isZero() = x == 0f && y == 0f && z == 0f

    companion object {
        fun zero() = Point(0f, 0f, 0f)
    }
}
