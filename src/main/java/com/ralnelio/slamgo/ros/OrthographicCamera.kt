/*
 * Keeps two alternative view matrices for a GLES 3.0 map renderer and combines one of them with an
 * orthographic projection on each apply call. In FOLLOW mode the view is a look-at built from a
 * tracked position. In FREE mode it is an accumulated matrix that gesture calls translate, rotate
 * and scale. Calls that need FREE mode first copy the follow view into the free matrix, so the
 * picture does not jump. Gestures, the transition timer and rendering all read or write the matrix
 * state under one lock, and setViewport must run before translate is called.
 */
package com.ralnelio.slamgo.ros

import android.opengl.GLES30
import android.opengl.Matrix
import android.util.Log
import com.google.ar.sceneform.math.Vector3
import java.util.Timer
import java.util.TimerTask
import org.ros.android.view.visualization.Viewport

/**
 * Orthographic camera for the map view.
 * FOLLOW looks at a followed position; FREE allows panning, rotating and zooming.
 */

@Suppress("PrivatePropertyName")
class OrthographicCamera  {
    companion object {
        /**
         * Positions passed to setFollowPosition are divided by this, so x = 25 becomes 2.5 in view
         * units; the same value goes to shaders as worldScale.
         */
        const val WORLD_SCALE = 10f
        const val PIXELS_PER_METER = 100.0
        /**
         * These bounds apply to the scale read back from the free matrix; zoom checks them before
         * scaling, so one step can end beyond them.
         */
        private const val MINIMUM_ZOOM_FACTOR = 0.2f
        private const val MAXIMUM_ZOOM_FACTOR = 5f
    }

    /**
     * Guards the matrices and zoom; the mode setter itself takes no lock.
     */
    private val mutex = Any()
    private val sceneScale = 1f
    private var zoom = 1f
    private val depth: Float = sceneScale * 5f
    /**
     * Holds the orthographic projection from setViewport and stays identity until that is called.
     */
    private val initMatrix = FloatArray(16)
    private val vPMatrix = FloatArray(16)
    /**
     * Despite its name, this holds the FREE-mode view that gestures accumulate into.
     */
    private val projectionMatrix = FloatArray(16)
    /**
     * Look-at view rebuilt by setFollowPosition and used only in FOLLOW mode.
     */
    private val followMatrix = FloatArray(16)
    private var vPMatrixHandle = 0
    lateinit var viewport : Viewport
        private set

    enum class CameraMode(val value: Int) {
        FOLLOW(0),
        FREE(1)
    }

    /**
     * The listener runs before the field is assigned, so this.mode still reports the old mode
     * during onChange; assigning the current mode does not notify.
     */
    var mode: CameraMode = CameraMode.FOLLOW
        set(mode) {
            if(this.mode != mode) {
                modeChangeListener?.onChange(mode)
            }
            field = mode
        }

    init {
        Matrix.setIdentityM(initMatrix, 0)
        Matrix.setIdentityM(vPMatrix, 0)
        Matrix.setIdentityM(projectionMatrix, 0)
        Matrix.setIdentityM(followMatrix, 0)
        setFollowPosition(0f,0f, 0f,0f,0f,0f,1f)
        resetTransform()
    }

    /** Builds the orthographic projection for the given surface size. */
    fun setViewport(width: Int, height: Int) {
        // For 1080x2160 the aspect is 0.5, giving x in [-0.5, 0.5], y in [-1, 1] and z in [-5, 5].
        val aspect = width.toFloat() / height
        Matrix.orthoM(initMatrix, 0,-aspect * sceneScale, aspect * sceneScale, -sceneScale, sceneScale, -depth, depth)
        viewport = Viewport(width, height)
    }

    fun resetTransform() {
        synchronized(mutex) {
            // Identity view flipped 180 degrees around Y, then zoomed to half size.
            Matrix.setIdentityM(projectionMatrix, 0)
            Matrix.rotateM(projectionMatrix, 0, 180f, 0f, 1f, 0f)
            zoom = 0.5f
            // zoom re-reads the scale (1 after the rotation), finds it above the minimum and
            // applies 0.5; the zoom field is then left holding the value it read.
            zoom(0f,0f, zoom)
        }
    }

    fun startFollow() {
        mode = CameraMode.FOLLOW
    }

    fun stopFollow() {

        // The free matrix must be seeded from the follow view before the timer starts tilting it.
        synchronized(mutex) { turnToFree() }
        var count = 0
        val timer = Timer()

        // Short animated transition: tilt and zoom out over a few frames.
        transitionTimerTask = object : TimerTask() {
            override fun run() {
                // Twelve frames at 16 ms intervals: 5 degrees each gives 60 degrees of tilt, and
                // 0.95^12 ≈ 0.54 of the scale, subject to the zoom bounds.
                if (++count > 12) {
                    // Cancelling the timer ends its thread along with this task.
                    timer.cancel()
                    return
                }
                // This runs on the timer thread, and the rotation stops if FOLLOW is restored
                // mid-animation, while zoom has no mode check.
                rotateByCoordinateX(0.0,0.0,5f)
                zoom(0f,0f,0.95f)
            }
        }

        timer.schedule(transitionTimerTask, 0, 16)

    }

    private lateinit var transitionTimerTask: TimerTask

    /**
     * Multiplies the projection by the active view and uploads it together with worldScale and the
     * mode's int value (0 or 1); it must run on the thread owning the GL context.
     */
    fun apply(program: Int) {
        synchronized(mutex) {
            when (mode) {
                CameraMode.FOLLOW -> {
                    Matrix.multiplyMM(vPMatrix, 0, initMatrix, 0, followMatrix, 0)

                }
                CameraMode.FREE -> {
                    Matrix.multiplyMM(vPMatrix, 0, initMatrix, 0, projectionMatrix, 0)
                }

            }
            GLES30.glUseProgram(program)
            vPMatrixHandle = GLES30.glGetUniformLocation(program, "uMVPMatrix")
            // A copy is passed, so the uploaded data is a snapshot of vPMatrix.
            GLES30.glUniformMatrix4fv(vPMatrixHandle, 1, false, vPMatrix.copyOf(), 0)
            GLES30.glUniform1f(
                GLES30.glGetUniformLocation(program, "worldScale"),
                WORLD_SCALE
            )
            GLES30.glUniform1i(
                GLES30.glGetUniformLocation(program, "cameraMode"),
                mode.value
            )
        }
    }

    fun translate (deltaX: Float , deltaY :Float ) {

        synchronized(mutex) {
            Log.d("xby","translate:deltaX:$deltaX,deltaY:$deltaY")
            turnToFree()
            val temp = FloatArray(16)
            Matrix.setIdentityM(temp, 0)
            // Horizontal motion is scaled by width/height: on 1080x2160, deltaX 0.1 gives 0.1 and
            // deltaY 0.1 gives 0.2; reading viewport throws if setViewport has not run.
            val ratio = viewport.height.toFloat() / viewport.width
            val txDistance = 2.0f * deltaX / ratio
            val tyDistance = 2.0f * deltaY
            // Translate using calculated differences
            Matrix.translateM(temp, 0, txDistance, tyDistance, 0f)
            // Pre-multiplying applies the shift in view space, after all earlier transforms.
            Matrix.multiplyMM(projectionMatrix, 0, temp, 0, projectionMatrix, 0)
        }

    }


    fun setFollowPosition(
        x: Float,
        y: Float,
        z: Float,
        qX: Float,  // Quaternion X component (unused)
        qY: Float,  // Quaternion Y component (unused)
        qZ: Float,  // Quaternion Z component (unused)
        qW: Float   // Quaternion W component (unused)
    ) {
        synchronized(mutex) {
            // Scale by WORLD_SCALE. Center at (x,y):  eye=(x,y,-1), center=(x,y,0), up=(0,1,0)
            Matrix.setLookAtM(
                followMatrix, 0,
                x / WORLD_SCALE,
                y / WORLD_SCALE,
                -1f,
                x / WORLD_SCALE,// center x
                y / WORLD_SCALE,// center y
                0f, // center z (looking in +Z direction)
                0f,    // up x
                1f,    // up y (+Y is up)
                0f     // up z
            )
        }
    }

    fun rotateByCoordinateZ (focusX: Double, focusY: Double, deltaAngle: Float) {
        synchronized(mutex) {
            turnToFree()
            val temp = FloatArray(16)
            Matrix.setIdentityM(temp, 0)
            Matrix.rotateM(temp, 0, deltaAngle, 0f, 0f, 1f)
            // Because temp is pre-multiplied, this rotates about the view's Z axis through the
            // origin, whatever the focus arguments are.
            Matrix.multiplyMM(projectionMatrix, 0, temp, 0, projectionMatrix, 0)
        }

    }

    private fun turnToFree() {

        // This acts only in FOLLOW mode, so repeated calls keep the accumulated free view; callers
        // hold mutex.
        if(mode == CameraMode.FOLLOW) {
            System.arraycopy(followMatrix, 0, projectionMatrix, 0, 16)
            val matrix = com.google.ar.sceneform.math.Matrix(projectionMatrix)
            val translation = Vector3()
            // For the follow look-at the decomposed Z is -1, and post-multiplying by that shift
            // moves the copied view's depth offset to 0.
            matrix.decomposeTranslation(translation)
            Matrix.translateM(projectionMatrix, 0, 0.0f, 0.0f, translation.z)
            mode = CameraMode.FREE
        }

    }

    fun rotateByCoordinateY (focusX: Double, focusY: Double, deltaAngle: Float) {
        // In FOLLOW mode this returns without changing anything, unlike rotateByCoordinateZ, which
        // switches to FREE.
        if(mode == CameraMode.FOLLOW) {
            return
        }
        synchronized(mutex) {
            val temp = FloatArray(16)
            Matrix.setIdentityM(temp, 0)
            Matrix.rotateM(temp, 0, deltaAngle, 0f, 1f, 0f)
            Matrix.multiplyMM(projectionMatrix, 0, temp, 0, projectionMatrix, 0)
        }
    }

    fun rotateByCoordinateX (focusX: Double, focusY: Double, deltaAngle: Float) {
        if(mode == CameraMode.FOLLOW) {
            return
        }
        synchronized(mutex) {
            val temp = FloatArray(16)
            Matrix.setIdentityM(temp, 0)
            Matrix.rotateM(temp, 0, deltaAngle, 1f, 0f, 0f)
            Matrix.multiplyMM(projectionMatrix, 0, temp, 0, projectionMatrix, 0)
        }
    }

    fun zoom (focusX: Float, focusY: Float, factor: Float) {
        synchronized(mutex) {
            zoom = getZoomProjection()
            // The check comes before scaling: a read scale of 4.9 with factor 1.5 still passes and
            // leaves 7.35, and a factor of exactly 1 does nothing.
            if ((factor > 1 && zoom < MAXIMUM_ZOOM_FACTOR) || (factor < 1 && zoom > MINIMUM_ZOOM_FACTOR)) {
                // Create a scaling matrix
                val temp = FloatArray(16)
                Matrix.setIdentityM(temp, 0)
                Matrix.scaleM(temp, 0, factor, factor, factor)
                Matrix.multiplyMM(projectionMatrix, 0, temp, 0, projectionMatrix, 0)
            }
        }
    }

    private fun getZoomProjection() : Float {
        val matrix = com.google.ar.sceneform.math.Matrix(projectionMatrix)
        val scale = Vector3()
        matrix.decomposeScale(scale)
        // Only the X scale is returned; since scaling here is uniform, it stands for the whole
        // zoom.
        return scale.x
    }

    /**
     * Marked volatile so a listener set on one thread is seen by the mode setter running on
     * another.
     */
    @Volatile
    private var modeChangeListener : ModeChangeListener? = null

    fun setOnModeChangeListener(listener: ModeChangeListener?) {
        modeChangeListener = listener
    }

    interface ModeChangeListener {
        fun onChange(mode : OrthographicCamera.CameraMode )

    }
}
