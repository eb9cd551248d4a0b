/*
 * Collects scanned xyz points into one interleaved position and color vertex buffer and draws it
 * as GL points. onScanPointUpdate gathers raw points in realTimeDataBuffer. Once 5000 points have
 * been gathered, a copy goes to flushData. flushData runs on a Dispatchers.Default coroutine under
 * the Mutex and appends each point with a color taken from its z. When the vertex buffer reaches
 * drawPointLimit vertices, sparseProcess groups the written points into grid cells and rewrites
 * the buffer from the start with one averaged point per cell. draw, release and the drawPointLimit
 * setter synchronize on PointCloudView.mutex. draw uploads a duplicate of the buffer to the VBO
 * set up in onSurfaceCreated.
 */
package com.ralnelio.slamgo.ros

import android.opengl.GLES30
import android.util.Log

import com.ralnelio.slamgo.model.Point
import com.ralnelio.slamgo.ros.layer.DefaultLayer
import com.ralnelio.slamgo.ros.layer.PointCloudLayer
import com.ralnelio.slamgo.ros.util.ByteBufferPool
import com.ralnelio.slamgo.ros.util.ShaderUtil
import com.ralnelio.slamgo.view.PointCloudView

import java.nio.FloatBuffer

import javax.microedition.khronos.egl.EGLConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.ros.android.view.visualization.Color

/**
 * 点云数据投影区域视图，用于显示扫描获得的点云数据
 */
class PreviewLayer @JvmOverloads constructor(pointCount: Int = MAX_MODEL_POINT_COUNT) : DefaultLayer(),
    PointCloudLayer {
    companion object {
        private const val TAG = "PreviewLayer"
        const val MAX_MODEL_POINT_COUNT = 1000000
        const val MIN_MODEL_POINT_COUNT = 100000
        /**
         * Raw points gathered before each flush, so realTimeDataBuffer holds 5000 * 3 = 15000
         * floats.
         */
        const val REAL_TIME_POINT_LIMIT = 5000

        private const val FLOAT_SIZE = 4
        private const val COORD_PER_VERTEX = 3
        private const val COLOR_PER_VERTEX = 3
        /**
         * Six floats per vertex, xyz then rgb, which is 6 * 4 = 24 bytes per vertex.
         */
        const val VERTEX_STRIDE = COORD_PER_VERTEX + COLOR_PER_VERTEX

        const val DEFAULT_THRESHOLD = 1f
    }

    private val vertexStrideSize = VERTEX_STRIDE * FLOAT_SIZE
    private var vaoIds = IntArray(1)
    private var vboIds = IntArray(1)

    @Volatile
    var drawPointLimit: Int = MAX_MODEL_POINT_COUNT
        set(value) {
            // The value is stored at once, but the clear only runs later on a coroutine holding
            // the Mutex, after any block that already holds it.
            synchronized(PointCloudView.mutex) {
                field = value
                lock { clear() }
            }
        }

    /**
     * Divides the scaled coordinates of the sparsing cell key, so a larger value means coarser
     * cells; clear resets it to 1.
     */
    private var threshold = DEFAULT_THRESHOLD
    private val map = mutableMapOf<Triple<Int, Int, Int>, MutableList<Point>>()

    @Volatile
    var released = false

    private var vertexBuffer: FloatBuffer? = null
    private var realTimeDataBuffer: FloatBuffer? = null

    private val lock = Mutex()

    /**
     * Returns as soon as the coroutine is launched; the blocks passed in run one at a time because
     * each holds the Mutex.
     */
    private fun lock(block: () -> Unit): Job = CoroutineScope(Dispatchers.Default).launch {
        lock.withLock {
            block.invoke()
        }
    }

    init {
        // Going through the setter also queues a clear of the buffer.
        drawPointLimit = pointCount
        initBuffer()
    }

    private fun initBuffer() {
        // Sized for MAX_MODEL_POINT_COUNT whatever pointCount is: 24,000,000 bytes / 4 = 6,000,000
        // floats. drawPointLimit only decides when sparsing starts.
        vertexBuffer = ByteBufferPool.getFloatBuffer(this.javaClass.simpleName + "_vertexBuffer", bufferSize() / FLOAT_SIZE)
        realTimeDataBuffer = ByteBufferPool.getFloatBuffer(
            this.javaClass.simpleName + "_realTimeDataBuffer",
            REAL_TIME_POINT_LIMIT * COORD_PER_VERTEX
        )
    }

    private fun bufferSize() = vertexStrideSize * MAX_MODEL_POINT_COUNT

    override fun onSurfaceCreated(program: Int, config: EGLConfig) {
        Log.i(TAG, "onSurfaceCreated")
        //create a vertex array obj that holds arrays
        GLES30.glGenVertexArrays(1, vaoIds, 0)
        GLES30.glGenBuffers(1, vboIds, 0)

        // Needs the VAO and VBO ids just generated; unbinding afterwards keeps later GL calls from
        // changing this VAO.
        handleVAO()

        //Unbind VBO and VAO
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glBindVertexArray(0)
    }

    override fun onSurfaceChanged(program: Int, width: Int, height: Int) {
        GLES30.glViewport(0, 0, width, height)
    }

    override fun draw(program: Int) {
        synchronized(PointCloudView.mutex) {
            if (released) {
                return
            }
            // The duplicate shares content but has its own position, starting at the write
            // position, so drawModel can rewind it without moving where new points are appended.
            vertexBuffer?.duplicate()?.let {
                drawModel(program, it)
            }
        }
    }

    private fun drawModel(program: Int, verticesDrawCache: FloatBuffer) {
        // The vertex count comes from the write position, e.g. 600 floats written gives 100
        // points.
        val maxPointCount = verticesDrawCache.position() / VERTEX_STRIDE
        // upload from the start of the buffer
        verticesDrawCache.position(0)

        // draw map points
        // Bind VBO and update VBO data by verticesDrawCache
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vboIds[0])
        GLES30.glBufferSubData(GLES30.GL_ARRAY_BUFFER, 0, bufferSize(), verticesDrawCache)
        // Unbind VBO to prevent from updating by other owns
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)

        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "pointType"), 0)

        //draw points
        GLES30.glBindVertexArray(vaoIds[0])
        GLES30.glDrawArrays(GLES30.GL_POINTS, 0, maxPointCount)
        //Relax VAO
        GLES30.glBindVertexArray(0)
    }

    private fun handleVAO() {
        GLES30.glBindVertexArray(vaoIds[0])
        GLES30.glGenBuffers(1, vboIds, 0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vboIds[0])
        // GL_DYNAMIC_DRAW storage of bufferSize bytes, since drawModel uploads the buffer again on
        // every draw.
        GLES30.glBufferData(
            GLES30.GL_ARRAY_BUFFER,
            bufferSize(),
            vertexBuffer,
            GLES30.GL_DYNAMIC_DRAW
        )
        GLES30.glEnableVertexAttribArray(0)
        // Attribute 0 reads three position floats at byte offset 0 of each 24-byte vertex;
        // attribute 1 reads three color floats at byte offset 12.
        GLES30.glVertexAttribPointer(
            0,
            COORD_PER_VERTEX,
            GLES30.GL_FLOAT,
            false,
            vertexStrideSize,
            0
        )
        GLES30.glEnableVertexAttribArray(1)
        GLES30.glVertexAttribPointer(
            1,
            COLOR_PER_VERTEX,
            GLES30.GL_FLOAT,
            false,
            vertexStrideSize, COORD_PER_VERTEX * FLOAT_SIZE
        )
    }

    private fun putColorBuffer(color: Color, vertexBuffer: FloatBuffer? = this.vertexBuffer) {
        // Finishes the vertex started with x, y, z; the buffer must not be null here.
        vertexBuffer!!.put(color.red)
        vertexBuffer.put(color.green)
        vertexBuffer.put(color.blue)
    }

    private fun putPointToBuffer(
        x: Float,
        y: Float,
        z: Float,
        vertexBuffer: FloatBuffer? = this.vertexBuffer
    ) {
        if (released) {
            return
        }
        vertexBuffer?.let { buffer ->
            if (buffer.position() == drawPointLimit * VERTEX_STRIDE) {
                Log.i(TAG, "mPointBuffer is full !!")
                sparseProcess(buffer)
            }
            buffer.put(x)
            buffer.put(y)
            buffer.put(z)
            putColorBuffer(ShaderUtil.calculatePointColor(z), buffer)
        }
    }

    override fun clear() {
        // Resetting the position to 0 makes draw draw zero points; the old floats stay in memory
        // but are overwritten as new points arrive.
        vertexBuffer?.clear()
        threshold = DEFAULT_THRESHOLD
    }

    override fun release() {
        synchronized(PointCloudView.mutex) {
            Log.i(TAG, "release")
            // Set before the buffer is returned to the pool, so draw, putPointToBuffer, flushData
            // and sparseProcess stop early.
            released = true
            vertexBuffer?.let {
                it.clear()
                ByteBufferPool.releaseBuffer(it)
                vertexBuffer = null
            }
        }
    }

    override fun onScanPointUpdate(x: Float, y: Float, z: Float): Boolean {
        realTimeDataBuffer?.let { buffer ->
            buffer.put(x)
            buffer.put(y)
            buffer.put(z)
            if (buffer.position() >= REAL_TIME_POINT_LIMIT * COORD_PER_VERTEX) {
                // The copy lets realTimeDataBuffer be cleared and refilled while the coroutine is
                // still reading. The flush happens only when all 15000 floats are written, so the
                // copy's capacity equals the data length.
                flushData(FloatBuffer.allocate(buffer.capacity()).put(buffer.flip()))
                buffer.clear()
            }
        }
        return false
    }

    private fun flushData(data: FloatBuffer) {
        lock {
            // data is a copy of realTimeDataBuffer's bare xyz triples, so the step of
            // VERTEX_STRIDE / 2 = 3 reads one point per pass, 5000 points per flush.
            for (index in 0 until data.capacity() step VERTEX_STRIDE / 2) {
                // Checked for each point, so a release stops a flush partway through.
                if (released) {
                    return@lock
                }
                putPointToBuffer(
                    data.get(index),
                    data.get(index + 1),
                    data.get(index + 2)
                )
            }
        }
    }

    override fun onOdometryUpdate(
        id: Int,
        timestamp: Double,
        posX: Float,
        posY: Float,
        posZ: Float,
        qX: Float,
        qY: Float,
        qZ: Float,
        qW: Float
    ): Boolean {
        // Odometry is ignored; the method always returns false.
        return false
    }

    /**
     * 基于体素网格的点云稀疏化处理
     */
    private fun sparseProcess(rawData: FloatBuffer) {
        if (released) {
            return
        }
        Log.i(TAG, "sparseProcess: start")
        val startTime = System.currentTimeMillis()
        // Copies up to position, so only the written vertices are grouped, not the unused or
        // cleared slots beyond it.
        val floatArray = FloatArray(rawData.position())
        rawData.duplicate().let {
            it.rewind()
            it.get(floatArray)
        }
        // A step of 6 visits each vertex and reads only its xyz, skipping the color.
        for (index in 0 until floatArray.size step VERTEX_STRIDE) {
            val point = Point(
                floatArray[index],
                floatArray[index + 1],
                floatArray[index + 2]
            )
            // The scaled coordinates make the cell key. With threshold 1, the point
            // (0.01, 0.02, 0.5) gives (10000, 200, 50). Points whose three scaled terms truncate
            // to the same values are grouped together.
            val key =
                Triple(((1000000 * point.x) / threshold).toInt(), ((10000 * point.y) / threshold).toInt(), ((100 * point.z) / threshold).toInt())
            if (map.containsKey(key)) {
                map[key]!!.add(point)
            } else {
                map[key] = mutableListOf(point)
            }
        }
        Log.d(
            TAG,
            "sparseProcess: threshold:$threshold, map size:${map.entries.size} drawPointLimit:$drawPointLimit"
        )
        // With a limit of 100000, more than 70000 cells raises threshold 1 → 1.5 → 2.25 and so on.
        // Each rise regroups the same rawData until at most 70% of the limit remains.
        if (map.entries.size > drawPointLimit * 0.7) {
            threshold *= 1.5f
            map.clear()
            sparseProcess(rawData)
        } else {
            // The duplicate is rewound to 0, so the averages overwrite the buffer from the start.
            // Reading is safe because floatArray already holds a copy of the points.
            val buffer = vertexBuffer?.duplicate()
            buffer?.rewind()
            for (entry in map.entries) {
                val pList = entry.value
                var x = 0f
                var y = 0f
                var z = 0f
                for (p in pList) {
                    x += p.x
                    y += p.y
                    z += p.z
                }
                // Each cell becomes the mean of its points. There are fewer cells than the limit,
                // so this put cannot start sparsing again.
                putPointToBuffer(x / pList.size, y / pList.size, z / pList.size, buffer)
            }
            // Moves the real buffer's position to the end of the averaged points, so appends
            // continue after them and draw counts only them.
            vertexBuffer?.position(buffer!!.position())
            map.clear()
        }
        Log.i(TAG, "sparseProcess: end pos:${vertexBuffer?.position()}")
        Log.i(TAG, "sparseProcess: end time:${System.currentTimeMillis() - startTime}ms")
    }
}
