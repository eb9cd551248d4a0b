/*
 * Draws the point cloud view with OpenGL ES 3 on the GL thread. One shader program is built when
 * the surface is created and passed to every layer. Each frame clears to a fixed background,
 * applies the view's camera and draws the layers in list order. A one-shot request from another
 * thread can copy a region of the finished frame into a bitmap.
 */
package com.ralnelio.slamgo.view

import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.util.Log
import com.ralnelio.slamgo.R
import com.ralnelio.slamgo.ros.layer.Layer
import com.ralnelio.slamgo.ros.util.ShaderUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.ros.android.view.visualization.Color

class PointCloudRenderer(private val view: PointCloudView) : GLSurfaceView.Renderer {

    /**
     * Set by readPixel and consumed by the next frame that is drawn.
     */
    @Volatile
    private var mNeedReadPixel = false
    private var mListener: IReadPixelListener? = null

    private var mProgram = -1
    @Volatile
    private var isReleased = false

    // 画面上的位置和长宽
    private var x = 0
    private var y = 0
    private var w = 0
    private var h = 0

    companion object {

        private val BACKGROUND = Color.fromHexAndAlpha("0F153E", 1F)
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        mProgram = ShaderUtil.loadProgramFromRaw(
            R.raw.point_cloud_vertex,
            R.raw.point_cloud_fragment, view.resources
        )
        Log.i("PointCloudRenderer", "mProgram：$mProgram")
        // Set the background frame color
        GLES30.glClearColor(
            BACKGROUND.red,
            BACKGROUND.green,
            BACKGROUND.blue,
            BACKGROUND.alpha
        )

        for (layer in view.layers) {
            layer.onSurfaceCreated(mProgram, config)
        }
        // Registers the view for native point cloud and odometry callbacks each time a surface is
        // created.
        SlamJni.setPointCloudCallback(view)
        SlamJni.setOdometryCallback(view)
    }

    override fun onDrawFrame(gl: GL10) {
        if (isReleased) return
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        view.camera.apply(mProgram)

        for (layer in view.layers) {
            layer.draw(mProgram)
        }

        if (mNeedReadPixel) {
            val bmp = readBufferPixelToBitmap()
            // Cleared before the listener is called, and the listener runs on the GL thread. A
            // readPixel made inside the callback is therefore served on the next frame.
            mNeedReadPixel = false
            mListener?.onReadPixelCallback(bmp)
        }
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        GLES30.glViewport(0, 0, width, height)
        view.camera.setViewport(width, height)
        for (layer in view.layers) {
            layer.onSurfaceChanged(mProgram, width, height)
        }
    }

    fun release() {
        isReleased = true
    }

    fun readBufferPixelToBitmap(): Bitmap {
        // Needs a current GL context, which is why onDrawFrame calls it. Each pixel takes four
        // bytes, so 100 by 50 reads 20000 bytes. Rows are copied in the bottom-first order that
        // glReadPixels returns.
        val buf = ByteBuffer.allocateDirect(w * h * 4)
        buf.order(ByteOrder.LITTLE_ENDIAN)
        GLES30.glReadPixels(x, y, w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
        buf.rewind()

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.copyPixelsFromBuffer(buf)
        return bmp
    }

    fun readPixel(listener: IReadPixelListener?, x: Int, y: Int, w: Int, h: Int) {
        mListener = listener
        this.x = x
        this.y = y
        this.w = w
        this.h = h
        // Set last: the GL thread that sees the volatile flag also sees the listener and size.
        mNeedReadPixel = true
    }

    interface IReadPixelListener {
        fun onReadPixelCallback(bmp: Bitmap)
    }
}

var triangleCoords = floatArrayOf( // in counterclockwise order:
    0.0f, 0.622008459f, 0.0f,  // top
    -0.5f, -0.311004243f, 0.0f,  // bottom left
    0.5f, -0.311004243f, 0.0f // bottom right
)
val COORDS_PER_VERTEX = 3
val vertexTestBuffer: FloatBuffer = run {
    // Direct buffer of 9 floats at 4 bytes each, in native order. The position is reset to 0 so
    // that readers start at the first vertex.
    ByteBuffer.allocateDirect(triangleCoords.size * 4).run {
        order(ByteOrder.nativeOrder())
        // 根据该字节缓冲区创建顶点坐标的浮点缓冲区
        asFloatBuffer().apply {
            put(triangleCoords)
            position(0)
        }
    }
}

// 这个数组承载了三角形的颜色.
val color = floatArrayOf(0.63671875f, 0.76953125f, 0.22265625f, 1.0f)
