/*
 * Hosts an OpenGL ES 3 surface holding an ordered list of drawing layers, hands touch events to
 * them, and relays point and odometry data from the SlamJni callbacks to every PointCloudLayer in
 * the list. Construction sets up the renderer and registers for 3D point data. It then adds a
 * preview layer sized from a stored preference, a laser layer and a camera-control layer, in that
 * order. The companion mutex guards adding and removing layers, camera mode switches and buffer
 * clearing. release() frees the renderer and detaches the native callbacks.
 */
package com.ralnelio.slamgo.view

import android.content.Context
import android.content.SharedPreferences
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import com.ralnelio.slamgo.model.Point
import com.ralnelio.slamgo.ros.CameraControlLayer
import com.ralnelio.slamgo.ros.LaserLayer
import com.ralnelio.slamgo.ros.OrthographicCamera
import com.ralnelio.slamgo.ros.PreviewLayer
import com.ralnelio.slamgo.ros.layer.Layer
import com.ralnelio.slamgo.ros.layer.PointCloudLayer
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

class PointCloudView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) :
    GLSurfaceView(context), 
    SlamJni.PointCloudCallback, SlamJni.OdometryCallback {
    
    companion object {
        private const val GL_VERSION: Int = 3
        private const val DEBUG: Boolean = false
        private const val CONFIG_NAME: String = "PointCloudConfig"
        private const val CONFIG_DRAW_BUFFER_SIZE: String = "DrawBufferSize"
        /**
         * Lives in the companion object, so one lock is shared by every PointCloudView instance,
         * not one per view.
         */
        val mutex = Object()
    }

    private val sp: SharedPreferences by lazy { context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE) }
    private var renderer: PointCloudRenderer? = null
    val camera = OrthographicCamera()
    private val layerList: ArrayList<Layer> = ArrayList<Layer>()
    /**
     * Assigned in init, so it is set before any public method such as setMaxDrawPointCount can
     * reach it.
     */
    private lateinit var previewLayer:PreviewLayer     // 实时数据

    val cameraMode: OrthographicCamera.CameraMode?
        get() = camera.mode

    init {
        // Must run first: GLSurfaceView needs the EGL client version and the renderer set before
        // the surface is used.
        onCreate()
        SlamJni.registReal3DPointCloud()
        // Falls back to MIN_MODEL_POINT_COUNT when nothing is stored; a stored value of 0 or
        // below, e.g. -1, is replaced by MAX_MODEL_POINT_COUNT.
        var bufferSize = sp.getInt(CONFIG_DRAW_BUFFER_SIZE,PreviewLayer.MIN_MODEL_POINT_COUNT)
        if (bufferSize <= 0){
            bufferSize = PreviewLayer.MAX_MODEL_POINT_COUNT
        }
        previewLayer = PreviewLayer(bufferSize)
        addLayer(previewLayer)
        addLayer(LaserLayer())
        // Added last, so it receives a touch only if the preview and laser layers decline it.
        addLayer(CameraControlLayer(this, camera))
    }


    private fun onCreate() {
        Log.i(javaClass.simpleName, "onCreate")
        if(DEBUG) {
            debugFlags = DEBUG_CHECK_GL_ERROR or DEBUG_LOG_GL_CALLS
        } else {
            debugFlags = DEBUG_CHECK_GL_ERROR
        }
        setEGLContextClientVersion(GL_VERSION)
        renderer = PointCloudRenderer(this)
        setRenderer(renderer)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Layers are asked in insertion order, and the first one returning true consumes the
        // event. The list is read here without taking the mutex.
        for (layer in layerList) {
            if (layer.onTouchEvent(this, event)) {
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    val layers: List<Layer>
        get() {
            // Returns a snapshot copy, so later additions or removals do not affect a caller's
            // iteration.
            val result: CopyOnWriteArrayList<Layer> = CopyOnWriteArrayList<Layer>()
            result.addAll(layerList)
            return result
        }

    fun getLayer(name: String): Layer? {
        synchronized(mutex) {
            for (layer in layerList) {
                if (name == layer.name) {
                    return layer
                }
            }
            return null
        }
    }
    
    fun switch2D(){
        synchronized(mutex) {
            if (camera.mode != OrthographicCamera.CameraMode.FOLLOW) {
                camera.startFollow()
            }
        }
    }
    
    fun switch3D(){
        synchronized(mutex) {
            if (camera.mode == OrthographicCamera.CameraMode.FOLLOW) {
                camera.stopFollow()
            }
        }
    }

    fun setMaxDrawPointCount(max: Int){
        previewLayer.drawPointLimit = max
        // The saved value becomes the preview buffer size the next time a view is constructed.
        sp.edit().putInt(CONFIG_DRAW_BUFFER_SIZE,max).apply()
    }

    fun getMaxDrawPointCount():Int{
        return previewLayer.drawPointLimit
    }

    fun renewBuffer() {
        val pointCloudLayers = layerList.filterIsInstance<PointCloudLayer>()
        for (layer in pointCloudLayers){
            // The lock is taken per layer rather than over the whole loop, and the filtering above
            // runs unlocked.
            synchronized(mutex) {
                layer.clear()
            }
        }
    }

    fun setCameraModeListener(listener: OrthographicCamera.ModeChangeListener) {
        camera.setOnModeChangeListener(listener)
    }

    private fun addLayer(layer: Layer) {
        synchronized(mutex) {
            layerList.add(layer)
        }
    }

    fun removeLayer(name: String) {
        synchronized(mutex) {
            val iterator = layerList.iterator()
            while (iterator.hasNext()) {
                val layer = iterator.next()
                // Removes every layer with this name.
                if (name == layer.name) {
                    iterator.remove()
                }
            }
        }
    }

    fun removeAllLayer() {
        synchronized(mutex) {
            // Each layer is released before the list is emptied. The name-based and instance-based
            // removeLayer methods skip this step.
            for (layer in layerList) {
                layer.release()
            }
            layerList.clear()
        }
    }

    fun removeLayer(layer: Layer) {
        synchronized(mutex) {
            val iterator = layerList.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                // Compares by identity, so an equal but distinct layer is kept, while repeated
                // entries of the same instance are all removed.
                if (next === layer) {
                    iterator.remove()
                }
            }
        }
    }
    
    fun readPixel(listener: PointCloudRenderer.IReadPixelListener, x: Int, y: Int, w: Int, h: Int) {
        // The renderer is created in onCreate during construction and is not cleared by release(),
        // so this is non-null after construction.
        renderer!!.readPixel(listener, x, y, w, h)
    }

    override fun callback(x: Float, y: Float, z: Float) {
        // Swaps x and y before dispatch, e.g. native (1, 2, 3) reaches the layers as (2, 1, 3).
        dispatchScanPoint(y,x,z)
    }

    override fun callback(
        id: Int,
        timestamp: Double,
        posX: Float,
        posY: Float,
        posZ: Float,
        qX: Float,
        qY: Float,
        qZ: Float,
        qW: Float
    ) {
        // Applies the same x/y swap to both the position and the quaternion components, keeping
        // them consistent with the scan points.
        dispatchOdometry(id,timestamp,posY,posX,posZ,qY,qX,qZ,qW)
    }

    private fun dispatchOdometry(
        id: Int,
        timestamp: Double,
        posX: Float,
        posY: Float,
        posZ: Float,
        qX: Float,
        qY: Float,
        qZ: Float,
        qW: Float
    ) {
        // The helper receives the already swapped position.
        OdometryHelper.updateOdometry(Point(posX, posY, posZ))
        // The list is filtered without the mutex, on the thread that delivered the callback.
        val pointCloudLayers = layerList.filterIsInstance<PointCloudLayer>()
        for (layer in pointCloudLayers) {
            layer.onOdometryUpdate(id, timestamp, posX, posY, posZ, qX, qY, qZ, qW)
        }
    }

    private fun dispatchScanPoint(x: Float, y: Float, z: Float) {
        val pointCloudLayers = layerList.filterIsInstance<PointCloudLayer>()
        for (layer in pointCloudLayers) {
            layer.onScanPointUpdate(x, y, z)
        }
    }

    fun release() {
        Log.i(javaClass.simpleName, "release")
        renderer?.release()
        // Detaching both callbacks stops native data from reaching this view's layers after
        // release.
        SlamJni.setPointCloudCallback(null)
        SlamJni.setOdometryCallback(null)
    }

    fun markControlPoint() {
        // Only LaserLayer instances are affected, and nothing happens if none is present.
        for (layer in layerList) {
            if(layer is LaserLayer) {
                layer.markControlPoint()
            }
        }
    }

    fun setDisplayRange(start: Float, end: Float) {
        for (layer in layerList) {
            if(layer is LaserLayer) {
                layer.setDisplayRange(start,end)
            }
        }
    }
}
