/*
 * Exercises the point-cloud platform views made through the Flutter engine's platform views
 * controller. It covers odometry totals sent to Dart and `OdometryHelper`'s filtering of small
 * moves and jumps. It also covers the renderer's layers and camera, pixel reads, and the second
 * view's surface and touch handling. Shared helpers give a `GL10` whose every call returns null, a
 * `createView` shortcut, and `pose`, which feeds a pose at x, y, z to the view's callback.
 */
package com.ralnelio.slamgo

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import com.ralnelio.slamgo.model.Point
import com.ralnelio.slamgo.ros.LaserLayer
import com.ralnelio.slamgo.ros.OrthographicCamera
import com.ralnelio.slamgo.view.FeimaPlatformViewFlutterPlugin
import com.ralnelio.slamgo.view.OdometryHelper
import com.ralnelio.slamgo.view.PointCloudRenderer
import com.ralnelio.slamgo.view.PointCloudView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.platform.PlatformView
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

fun ActivityController<MainActivity>.createView(viewType: String): PlatformView =
    get().flutterEngine!!.platformViewsController.createView(viewType, 1, null)

/**
 * The orientation passed is 0, 0, 0, 1.
 */
fun PointCloudView.pose(x: Float, y: Float, z: Float = 0f) = callback(1, 0.0, x, y, z, 0f, 0f, 0f, 1f)

@RunWith(RobolectricTestRunner::class)
class PointCloudViewTest {
    private val odometryChannel = "com.ralnelio.slamgo/slam_odometry"

    @Test
    fun odometryReachesDartAndResetStartsFromZero() {
        val app = startApp()
        val updates = app.dart.listen(odometryChannel)
        val view = app.createView(FeimaPlatformViewFlutterPlugin.POINT_CLOUD_VIEW).view as PointCloudView

        // The first pose, 3 from the origin, only sets the anchor; the second, 4 further on, sends
        // a single total of 4.
        view.pose(0f, 3f)
        view.pose(0f, 7f)
        assertEquals(listOf(4f), updates.map { (it as MethodCall).arguments })

        // `reset` answers null and zeroes the total: 10 becomes the new anchor, so 12 sends 2, not
        // 4 + 2.
        assertEquals(listOf(null), app.dart.invoke(odometryChannel, "reset"))
        view.pose(0f, 10f)
        view.pose(0f, 12f)
        assertEquals(2f, (updates.last() as MethodCall).arguments)
    }

    @Test
    fun odometryLeavesOutJitterAndJumps() {
        val totals = mutableListOf<Float>()
        OdometryHelper.reset()
        OdometryHelper.setOdometryCallback(object : OdometryHelper.OdometryChangedCallback {
            override fun onUpdated(odometry: Float) {
                totals += odometry
            }
        })
        OdometryHelper.updateOdometry(Point(0.3f, 0f, 0f)) // near the origin: not even an anchor
        OdometryHelper.updateOdometry(Point(1f, 0f, 0f)) // anchor
        OdometryHelper.updateOdometry(Point(1.4f, 0f, 0f)) // under 0.5
        OdometryHelper.updateOdometry(Point(17f, 0f, 0f)) // jump over 15: later moves count from here
        OdometryHelper.updateOdometry(Point(19f, 0f, 0f))
        OdometryHelper.updateOdometry(Point(19f, 4f, 0f))
        // Only 19, which is 2 past the new anchor 17, and then (19, 4), 4 further on, add to the
        // total, giving 2 then 6; the 0.4 step and the jump of 16 add nothing.
        assertEquals(listOf(2f, 6f), totals)

        OdometryHelper.reset()
        OdometryHelper.updateOdometry(Point(5f, 0f, 0f))
        OdometryHelper.updateOdometry(Point(6f, 0f, 0f))
        // After `reset` the total restarts: 5 is the anchor and 6 sends 1.
        assertEquals(listOf(2f, 6f, 1f), totals)
    }

    @Test
    fun slamViewFeedsItsLayersAndControlsTheCamera() {
        val app = startApp()
        val platformView = app.createView(FeimaPlatformViewFlutterPlugin.POINT_CLOUD_VIEW)
        val view = platformView.view as PointCloudView
        val renderer = ReflectionHelpers.getField<PointCloudRenderer>(view, "renderer")
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})

        val preview = pooled("PreviewLayer_vertexBuffer")
        val laser = pooled("LaserLayer_vertexBuffer")
        // The laser buffer is written at once, while the preview buffer fills only after its batch
        // is written on another thread, hence the `await`.
        for (i in 0 until 5000) view.callback(i.toFloat(), 2f, 3f)
        assertEquals(5000 * 6, laser.position())
        assertEquals(2f, laser.get(0), 0f) // x and y arrive swapped
        await { preview.position() == 5000 * 6 }

        view.markControlPoint()
        view.pose(10f, 20f)
        // One mark of three floats, taken at the pose that followed `markControlPoint`.
        assertEquals(3, pooled("LaserLayer_markBuffer").position())
        // The camera follows the pose, with x and y swapped like the points.
        assertEquals(2f, ReflectionHelpers.getField<FloatArray>(view.camera, "followMatrix")[12], 1e-5f)

        val modes = mutableListOf<OrthographicCamera.CameraMode>()
        view.setCameraModeListener(object : OrthographicCamera.ModeChangeListener {
            override fun onChange(mode: OrthographicCamera.CameraMode) {
                modes += mode
            }
        })
        view.switch3D()
        view.switch2D()
        // `switch3D` reports FREE and `switch2D` FOLLOW, each once, in call order.
        assertEquals(listOf(OrthographicCamera.CameraMode.FREE, OrthographicCamera.CameraMode.FOLLOW), modes)

        view.setDisplayRange(1f, 2f)
        val laserLayer = view.getLayer("LaserLayer") as LaserLayer
        // The range reaches the laser layer, found by name through `getLayer`.
        assertEquals(1f..2f, ReflectionHelpers.getField<ClosedFloatingPointRange<Float>>(laserLayer, "displayRange"))

        view.setMaxDrawPointCount(20000)
        assertEquals(20000, view.getMaxDrawPointCount())
        val next = app.createView(FeimaPlatformViewFlutterPlugin.POINT_CLOUD_VIEW).view as PointCloudView
        // A view made afterwards starts at 20000, so the count outlives the view that set it.
        assertEquals(20000, next.getMaxDrawPointCount())

        view.renewBuffer()
        assertEquals(0, laser.position())

        val pixels = mutableListOf<Bitmap>()
        val listener = object : PointCloudRenderer.IReadPixelListener {
            override fun onReadPixelCallback(bmp: Bitmap) {
                pixels += bmp
            }
        }
        // The read is served on the next `onDrawFrame`, giving a bitmap of the requested 4 × 2.
        view.readPixel(listener, 0, 0, 4, 2)
        renderer.onDrawFrame(gl)
        assertEquals(listOf(4 to 2), pixels.map { it.width to it.height })

        // After `dispose` a queued read is not answered, so `pixels` keeps its single bitmap.
        platformView.dispose()
        view.readPixel(listener, 0, 0, 4, 2)
        renderer.onDrawFrame(gl)
        assertEquals(1, pixels.size)
    }

    @Test
    fun fmpcViewHandsSurfaceAndTouchToTheEngine() {
        val app = startApp()
        val platformView = app.createView(FeimaPlatformViewFlutterPlugin.FMPC_POINT_CLOUD_VIEW)
        val view = platformView.view as com.ralnelio.fmpc.PointCloudView
        // A `SurfaceTexture` backs a `Surface` for the holder, which passes every other call to
        // the view's own holder.
        val surface = Surface(SurfaceTexture(2))
        val holder = object : SurfaceHolder by view.holder {
            override fun getSurface() = surface
        }
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0)

        view.surfaceCreated(holder)
        // Touch is handled only while a surface exists: true after `surfaceCreated`, false after
        // `surfaceDestroyed`.
        assertTrue(view.onTouchEvent(touch))
        view.surfaceDestroyed(holder)
        assertFalse(view.onTouchEvent(touch))
        view.clearView()
        platformView.dispose()
    }
}
