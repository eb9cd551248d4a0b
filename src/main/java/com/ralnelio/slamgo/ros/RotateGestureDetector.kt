package com.ralnelio.slamgo.ros

import android.content.Context
import android.view.MotionEvent
import kotlin.math.atan2

/**
 * Follows the first two pointers; notifyRotate reports how far, in degrees, the line between them
 * turned since the event before.
 */
class RotateGestureDetector(context: Context, private val listener: OnRotateGestureListener) {

    private var lastAngle: Float? = null
    private var deltaAngle = 0f

    fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.pointerCount < 2 || event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
            lastAngle = null
            deltaAngle = 0f
            return false
        }
        val angle = Math.toDegrees(
            atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)).toDouble()
        ).toFloat()
        // Kept within ±180° so that crossing the ±180° line is a small turn.
        deltaAngle = lastAngle?.let { (angle - it + 540f) % 360f - 180f } ?: 0f
        lastAngle = angle
        return true
    }

    fun notifyRotate() {
        listener.onRotate(deltaAngle)
    }

    interface OnRotateGestureListener {
        fun onRotate(deltaAngle: Float): Boolean
    }
}
