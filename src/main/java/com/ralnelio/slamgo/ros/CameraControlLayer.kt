/*
 * Turns touch gestures on a point-cloud view into camera moves, and makes the camera follow each
 * odometry pose. onTouchEvent stores where the first and second fingers went down. On two-finger
 * moves it compares the live finger pair against those points to pick a rotate, zoom or move mode,
 * and that mode then decides which gesture detector gets each event. The translate detector pans
 * with one finger and tilts about X and Y with two. The rotate detector spins about Z, and the
 * scale detector zooms at the pinch focus. The surface and draw callbacks are empty.
 */
package com.ralnelio.slamgo.ros

import android.content.Context
import android.graphics.PointF
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import androidx.core.view.GestureDetectorCompat
import com.ralnelio.slamgo.ros.layer.DefaultLayer
import com.ralnelio.slamgo.ros.layer.PointCloudLayer
import com.ralnelio.slamgo.view.PointCloudView
import javax.microedition.khronos.egl.EGLConfig
import kotlin.math.abs
import kotlin.math.pow

/**
 * The view is used only in init, to get a context and the touch slop once its posted runnable
 * runs.
 */
class CameraControlLayer(view: View, val camera: OrthographicCamera) : DefaultLayer(), PointCloudLayer {

    /**
     * Copied from each event, so onScroll reads the finger count of the event it is handling.
     */
    private var mFingerCount = 0
    /**
     * Stays 0 until the posted runnable runs; the zoom and move thresholds are twice this value.
     */
    private var touchSlop = 0

    private var isRotatingZ = false
    private var isZooming = false
    /**
     * isMoving has no routing branch of its own: events go to the translate detector just as when
     * no flag is set. Setting it only stops the mode check from running again until the gesture
     * ends.
     */
    private var isMoving = false
    /**
     * All three detectors stay null until the posted runnable builds them, so events before then
     * reach none of them.
     */
    private var translateGestureDetector: GestureDetectorCompat? = null
    private var rotateGestureDetector: RotateGestureDetector? = null
    private var zoomGestureDetector: ScaleGestureDetector? = null

    /**
     * Down positions of the first and second finger; the mode check measures the live finger pair
     * against the segment between them.
     */
    private val pointer1 = PointF()
    private val pointer2 = PointF()

    init {
        view.post {
            touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop
            initTouchGestureDetector(view.context)
        }
    }

    override fun onTouchEvent(view: PointCloudView, event: MotionEvent): Boolean {

        mFingerCount = event.pointerCount

        // A pooled copy for the rotate detector; it is recycled as soon as that detector returns.
        val rotateEvent = MotionEvent.obtain(event)

        when (event.action) {
            ACTION_DOWN -> {
                Log.d("xby","pointer1X:${event.x},pointer1Y:${event.y}")
                pointer1.x = event.x
                pointer1.y = event.y
            }
            ACTION_MOVE -> {
                // A mode is picked once per gesture and held until ACTION_UP or ACTION_CANCEL.
                // Several flags may set in one event; rotate then wins over zoom, zoom over move.
                if (!isRotatingZ && !isZooming && !isMoving) {
                    // A mode is chosen only with exactly two fingers. One-finger drags leave every
                    // flag clear and reach the translate detector as a pan.
                    if (mFingerCount == 2) {
                        val diff = angleDiff(
                            Pair(pointer1, pointer2), Pair(
                                PointF(event.getX(0), event.getY(0)),
                                PointF(event.getX(1), event.getY(1))
                            )
                        )
                        // Threshold in degrees on angleDiff's [0, 90] result. For example, a
                        // finger pair first level and now tilted 7° starts a Z rotation.
                        if (Math.abs(diff) > 5) {
                            isRotatingZ = true
                        }

                        // With finger spacing 100 px at the second touch and 130 px now,
                        // lengthDiff is 30. That is above 16 when touchSlop is 8, so zoom is
                        // flagged.
                        if (lengthDiff(
                                Pair(pointer1, pointer2), Pair(
                                    PointF(event.getX(0), event.getY(0)),
                                    PointF(event.getX(1), event.getY(1))
                                )
                            )
                            > touchSlop * 2
                        ) {
                            isZooming = true
                        }
                        // A two-finger drag moves the fingers' midpoint. Once that passes the
                        // threshold, the events go to the translate detector, whose onScroll tilts
                        // the camera for two fingers.
                        if (distance(
                                Pair(pointer1, pointer2), Pair(
                                    PointF(event.getX(0), event.getY(0)),
                                    PointF(event.getX(1), event.getY(1))
                                )
                            ) >
                            touchSlop * 2
                        ) {
                            isMoving = true
                        }
                    }
                }
            }
            ACTION_UP, ACTION_CANCEL -> {
                isRotatingZ = false
                isZooming = false
                isMoving = false
            }
            else -> {
                // For pointer-down events, event.action holds the pointer index in its upper bits,
                // so they reach this branch and are matched by bit mask. With two pointers, index
                // 1 is read as the second finger.
                if ((event.action and MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
                    if (mFingerCount == 2) {
                        pointer2.x = event.getX(1)
                        pointer2.y = event.getY(1)
                    }
                }
            }
        }
        // The rotate detector receives every event, whatever the mode. notifyRotate is added only
        // in rotate mode.
        rotateGestureDetector?.onTouchEvent(rotateEvent)
        rotateEvent.recycle()

        if (isRotatingZ) {
            rotateGestureDetector?.notifyRotate()
        } else if (isZooming) {
            zoomGestureDetector?.onTouchEvent(event)
        } else {
            translateGestureDetector?.onTouchEvent(event)
        }
        return true
    }


    private fun initTouchGestureDetector(context: Context) {
        translateGestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                Log.d("xby","translate:disX:$distanceX,disY:$distanceY")

                // The viewport centre is the pivot for two-finger tilting.
                val x = camera.viewport.width / 2
                val y = camera.viewport.height / 2

                if (mFingerCount == 2) {
                    // A drag over the full viewport height tilts 180° about X, and over the full
                    // width 180° about Y. For example, 54 px of vertical scroll on a 1080-px-high
                    // viewport gives 9°.
                    camera.rotateByCoordinateX(x.toDouble(), y.toDouble(), 180f * (distanceY / camera.viewport.height))
                    camera.rotateByCoordinateY(x.toDouble(), y.toDouble(), 180f * (distanceX / camera.viewport.width))
                } else if (mFingerCount == 1) {
                    // The pan is the scroll as a fraction of the viewport. distanceX is old minus
                    // new position and is negated, so a finger moving right gives a positive x.
                    // distanceY keeps its sign, so moving down gives a negative y.
                    camera.translate(-(distanceX / camera.viewport.width), distanceY / camera.viewport.height)
                }

                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                camera.resetTransform()
                return super.onDoubleTap(e)
            }
        })

        rotateGestureDetector = RotateGestureDetector(context, object : RotateGestureDetector.OnRotateGestureListener {
            override fun onRotate(deltaAngle: Float): Boolean {
                // The Z rotation pivots on 0, 0, not on the viewport centre used for tilting.
                camera.rotateByCoordinateZ(0.0, 0.0, deltaAngle)
                return true
            }
        })

        zoomGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // scaleFactor is the span ratio since the previous scale event, so it is above 1
                // while the fingers spread.
                camera.zoom(detector.focusX, detector.focusY, detector.scaleFactor)
                return true
            }
        })
    }

    /**
     * 求两个线段倾角之差（角度），范围在 [0, 90°]
     */
    private fun angleDiff(line1: Pair<PointF, PointF>, line2: Pair<PointF, PointF>): Double {

        val x11 = line1.first.x
        val y11 = line1.first.y
        val x12 = line1.second.x
        val y12 = line1.second.y

        val x21 = line2.first.x
        val y21 = line2.first.y
        val x22 = line2.second.x
        val y22 = line2.second.y

        // atan of the slope lies in [-90°, 90°]; a vertical segment gives ±90°, and coincident
        // points give NaN, which never passes the > 5 test. Lines at 89° and -89° are 2° apart,
        // so the difference is folded into [0°, 90°].
        val angle1 = Math.toDegrees(Math.atan(((y12 - y11) / (x12 - x11)).toDouble()))
        val angle2 = Math.toDegrees(Math.atan(((y22 - y21) / (x22 - x21)).toDouble()))

        return abs(angle1 - angle2).let { Math.min(it, 180 - it) }
    }

    /**
     * 求两个线段的长度差
     */
    private fun lengthDiff(line1: Pair<PointF, PointF>, line2: Pair<PointF, PointF>): Float {

        val x11 = line1.first.x
        val y11 = line1.first.y
        val x12 = line1.second.x
        val y12 = line1.second.y

        val x21 = line2.first.x
        val y21 = line2.first.y
        val x22 = line2.second.x
        val y22 = line2.second.y

        // The sign of the change is dropped, so pinching in and spreading both count. Lengths 100
        // and 130 give 30, as do 130 and 100.
        return abs(
            Math.sqrt(((x12 - x11).toDouble().pow(2).toFloat() + (y12 - y11).toDouble().pow(2).toFloat()).toDouble())
                .toFloat() - Math.sqrt(
                ((x22 - x21).toDouble().pow(2).toFloat() + (y22 - y21).toDouble().pow(2).toFloat()).toDouble()
            ).toFloat()
        )
    }

    /**
     * 求两个线段中点之间的距离
     */
    private fun distance(line1: Pair<PointF, PointF>, line2: Pair<PointF, PointF>): Float {

        val x11 = line1.first.x
        val y11 = line1.first.y
        val x12 = line1.second.x
        val y12 = line1.second.y

        val x21 = line2.first.x
        val y21 = line2.first.y
        val x22 = line2.second.x
        val y22 = line2.second.y

        // Fingers at (0,0),(100,0) moving to (20,0),(120,0) have midpoints at x 50 and 70, so the
        // result is 20.
        return Math.sqrt(
            (((x22 + x21) / 2f - (x12 + x11) / 2f).toDouble().pow(2).toFloat() +
                    ((y22 + y21) / 2f - (y12 + y11) / 2f).toDouble().pow(2).toFloat()).toDouble()
        ).toFloat()
    }

    /**
     * This layer only handles input and camera follow; it draws nothing and keeps no GL state.
     */
    override fun onSurfaceChanged(program: Int, width: Int, height: Int) {
    }

    override fun onSurfaceCreated(program: Int, config: EGLConfig) {

    }

    override fun draw(program: Int) {

    }

    override fun onScanPointUpdate(x: Float, y: Float, z: Float): Boolean {
        return false
    }

    override fun onOdometryUpdate(id: Int, timestamp: Double, posX: Float, posY: Float, posZ: Float, qX: Float, qY: Float, qZ: Float, qW: Float): Boolean {
        // Each odometry pose is handed to the camera to follow, yet the method returns false, the
        // same as for scan points.
        camera.setFollowPosition(posX, posY, posZ, qX, qY, qZ, qW)
        return false
    }

    override fun release() {

    }
}
