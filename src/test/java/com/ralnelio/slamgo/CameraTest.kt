/*
 * Checks OrthographicCamera's projection matrix as PointCloudView turns synthetic touches into
 * pans, rotations, zooms and tilts. It also checks how the camera switches modes and limits zoom.
 * The matrix is read by reflection and judged by the length and angle of its first column, its x
 * translation and its tilt entry. event builds MotionEvents with a growing timestamp. twoFingers
 * plays a whole two-finger gesture, from down to up, in equal steps.
 */
package com.ralnelio.slamgo

import android.view.MotionEvent
import com.ralnelio.slamgo.ros.OrthographicCamera
import com.ralnelio.slamgo.ros.OrthographicCamera.CameraMode
import com.ralnelio.slamgo.view.FeimaPlatformViewFlutterPlugin
import com.ralnelio.slamgo.view.PointCloudView
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CameraTest {

    /**
     * copyOf, so later camera changes cannot alter a saved "before" matrix.
     */
    private fun OrthographicCamera.matrix() = ReflectionHelpers.getField<FloatArray>(this, "projectionMatrix").copyOf()

    /**
     * Length of the matrix's first column; zoom changes it, and a pure rotation leaves it
     * unchanged.
     */
    private fun FloatArray.scale() = sqrt(this[0] * this[0] + this[1] * this[1] + this[2] * this[2])

    /**
     * Angle of that same column in the xy plane, so a view rotation shows up as a change here.
     */
    private fun FloatArray.angle() = Math.toDegrees(atan2(this[1], this[0]).toDouble())

    private var time = 0L

    /**
     * xy holds one x, y pair per pointer, and the pointer ids are 0, 1 and so on in order.
     */
    private fun event(action: Int, vararg xy: Float): MotionEvent {
        val n = xy.size / 2
        val properties = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        // Each event comes 10 ms after the previous one, so gesture detectors see times that
        // always increase.
        time += 10
        return MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    /** Two fingers from `from` to `to` (x0, y0, x1, y1) in steps. */
    private fun PointCloudView.twoFingers(from: FloatArray, to: FloatArray, steps: Int = 4) {
        onTouchEvent(event(MotionEvent.ACTION_DOWN, from[0], from[1]))
        // POINTER_DOWN for index 1: the pointer index is stored above ACTION_POINTER_INDEX_SHIFT
        // in the action value.
        onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), *from))
        for (step in 1..steps) {
            // Both pointers move in a straight line, and step steps of steps lands exactly on to.
            onTouchEvent(event(MotionEvent.ACTION_MOVE, *FloatArray(4) { from[it] + (to[it] - from[it]) * step / steps }))
        }
        onTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), *to))
        onTouchEvent(event(MotionEvent.ACTION_UP, to[0], to[1]))
    }

    @Test
    fun touchPansTiltsZoomsRotatesAndDoubleTapResets() {
        val app = startApp()
        val view = app.createView(FeimaPlatformViewFlutterPlugin.POINT_CLOUD_VIEW).view as PointCloudView
        app.get().setContentView(view)
        idleMain()
        val camera = view.camera
        camera.setViewport(1000, 2000)

        // One finger pans: 100 of 1000 px to the right moves 0.1 at this aspect.
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 500f, 1000f))
        // The first move only starts the pan, so before is taken after it, and the measured move
        // is the second one, 100 px.
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 550f, 1000f))
        var before = camera.matrix()
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 650f, 1000f))
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 650f, 1000f))
        assertEquals(CameraMode.FREE, camera.mode)
        // Index 12 holds the x translation in this column-major matrix.
        assertEquals(0.1f, camera.matrix()[12] - before[12], 1e-4f)

        // Two fingers turning 30° about their first point rotate the view by 30°.
        before = camera.matrix()
        val turned = floatArrayOf(400f, 1000f, 400f + 200f * cos(Math.PI / 6).toFloat(), 1000f + 200f * sin(Math.PI / 6).toFloat())
        view.twoFingers(floatArrayOf(400f, 1000f, 600f, 1000f), turned)
        // (a - b + 540) % 360 - 180 folds the difference into -180..180. For example, 350 - 20 =
        // 330 becomes (870 % 360) - 180 = -30, and its abs is 30.
        assertEquals(30.0, abs((camera.matrix().angle() - before.angle() + 540) % 360 - 180), 0.5)
        // A rotation must leave the zoom unchanged.
        assertEquals(before.scale(), camera.matrix().scale(), 1e-4f)

        // Spreading two fingers zooms in.
        before = camera.matrix()
        // The finger gap grows from 200 to 600 px, a threefold spread; the test only asks for more
        // than 1.5 times.
        view.twoFingers(floatArrayOf(400f, 1000f, 600f, 1000f), floatArrayOf(200f, 1000f, 800f, 1000f))
        assertTrue(camera.matrix().scale() > before.scale() * 1.5f)
        assertEquals(before.angle(), camera.matrix().angle(), 0.01)

        // Two fingers dragged together tilt the view out of its plane.
        before = camera.matrix()
        view.twoFingers(floatArrayOf(400f, 1000f, 600f, 1000f), floatArrayOf(400f, 800f, 600f, 800f))
        // Index 6 is zero while the view lies in its plane, and a tilt makes it nonzero.
        assertEquals(0f, before[6], 1e-4f)
        assertTrue(abs(camera.matrix()[6]) > 0.05f)
        // Fingers held almost upright tilt as well, though the slope between them turns over.
        before = camera.matrix()
        // The gap goes from (1, 400) to (-1, 400), so the slope flips sign while both fingers move
        // up 200 px; steps = 1 makes this a single move.
        view.twoFingers(floatArrayOf(500f, 800f, 501f, 1200f), floatArrayOf(500f, 600f, 499f, 1000f), steps = 1)
        assertTrue(abs(camera.matrix()[6] - before[6]) > 0.05f)

        // A double tap resets the free transform.
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 500f, 500f))
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 500f, 500f))
        // The second tap's down then lands 110 ms after the first tap's up.
        time += 100
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 500f, 500f))
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 500f, 500f))
        // Diagonal -0.5, 0.5, -0.5, 1 with no translation: pan, rotation, tilt and zoom are all
        // undone.
        val reset = floatArrayOf(-0.5f, 0f, 0f, 0f, 0f, 0.5f, 0f, 0f, 0f, 0f, -0.5f, 0f, 0f, 0f, 0f, 1f)
        assertArrayEquals(reset, camera.matrix(), 1e-5f)
    }

    @Test
    fun cameraSwitchesModesTellsItsListenerAndLimitsZoom() {
        val camera = OrthographicCamera()
        camera.setViewport(1000, 2000)
        val modes = mutableListOf<CameraMode>()
        camera.setOnModeChangeListener(object : OrthographicCamera.ModeChangeListener {
            override fun onChange(mode: CameraMode) {
                modes += mode
            }
        })
        // In FOLLOW mode both rotate calls must leave the matrix exactly as it was (tolerance 0)
        // and fire no mode change.
        val following = camera.matrix()
        camera.startFollow()
        camera.rotateByCoordinateX(0.0, 0.0, 10f)
        camera.rotateByCoordinateY(0.0, 0.0, 10f)
        assertArrayEquals(following, camera.matrix(), 0f)
        assertEquals(emptyList<CameraMode>(), modes)

        // A translate switches the camera to FREE, and startFollow switches it back; each change
        // is reported once.
        camera.translate(0.1f, 0f)
        camera.startFollow()
        assertEquals(listOf(CameraMode.FREE, CameraMode.FOLLOW), modes)

        camera.resetTransform()
        // Unclamped, twenty 1.5x steps would multiply the scale by over 3000, so ending within
        // 5..7.5 shows an upper limit. In the same way, forty 0.5x steps stop within 0.1..0.2.
        repeat(20) { camera.zoom(0f, 0f, 1.5f) }
        assertTrue(camera.matrix().scale() in 5f..7.5f)
        repeat(40) { camera.zoom(0f, 0f, 0.5f) }
        assertTrue(camera.matrix().scale() in 0.1f..0.2f)
    }
}
