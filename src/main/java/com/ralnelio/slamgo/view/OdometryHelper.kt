/*
 * Adds up the distance travelled along a stream of 3D points, kept in one shared object for the
 * whole process. Each point is measured against the last accepted one. Tiny moves are dropped, and
 * large jumps only move the reference point. Every other step raises the total and notifies the
 * registered callback, and reset clears the state for a new run.
 */
package com.ralnelio.slamgo.view

import android.util.Log
import com.ralnelio.slamgo.model.Point
import java.io.File
import kotlin.math.pow
import kotlin.math.sqrt

object OdometryHelper {
    private var lastPoint: Point? = null
    private var totalOdometry = 0f
    private var odometryCallback: OdometryChangedCallback? = null
    private var count = 0

    fun updateOdometry(point: Point) {
        // Moves under 0.5 from the last point are dropped before the lock is taken. When there is
        // no last point, the origin is used instead, so a first point within 0.5 of it is dropped
        // and the next point becomes the candidate.
        if (isNear(point, lastPoint ?: Point.zero())) return
        synchronized(this) {
            lastPoint?.let {
                val currentOdometry = distance(point, it)
                // A jump over 15 adds nothing, and the next point is measured from where it
                // landed.
                if (currentOdometry > 15) {
                    lastPoint = point
                    return
                }
                Log.d("OdometryHelper", "odometry:point:${point},lastPoint:${lastPoint},totalOdometry:${totalOdometry},${currentOdometry}")
                totalOdometry += currentOdometry
                lastPoint = point
                count++
                odometryCallback?.onUpdated(totalOdometry)
                return
            }
            lastPoint = point
        }
    }

    private fun distance(point1: Point, point2: Point) = sqrt(
        (point1.x - point2.x).pow(2) +
        (point1.y - point2.y).pow(2) + (point1.z - point2.z).pow(2)
    )

    private fun writeOdometry(point: Point, odometry: Float) {
        val file = File("/sdcard/Download/odometry4.csv")
        if (!file.exists()) {
            file.writeText("x,y,z,odometry,total,\n")
        }
        file.appendText(
            "${point.x},${point.y},${point.z},${odometry},${totalOdometry},\n"
        )
    }

    private fun isNear(point1: Point, point2: Point) = distance(point1, point2) < 0.5f

    fun setOdometryCallback(callback: OdometryChangedCallback?) {
        odometryCallback = callback
    }

    fun reset() {
        synchronized(this) {
            lastPoint = null
            count = 0
            totalOdometry = 0f
        }
    }

    interface OdometryChangedCallback {
        fun onUpdated(odometry: Float)
    }
}
