/*
 * Collects laser scan points and odometry positions into three pooled float buffers and draws them
 * with OpenGL ES 3.0 as a point cloud, a path line strip and mark points. onScanPointUpdate writes
 * interleaved x,y,z,r,g,b records. onOdometryUpdate writes x,y,z path points, and also writes one
 * mark point when markControlPoint has set the flag. The update calls, clear, release and
 * setDisplayRange synchronize on mutex, while draw runs on the render thread and uploads each
 * buffer to its VBO every frame. onSurfaceCreated must run before draw so the VAOs and VBOs exist,
 * and the scan and path buffers wrap to their start once full.
 */
package com.ralnelio.slamgo.ros

import android.opengl.GLES30
import android.util.Log
import com.ralnelio.slamgo.model.Point
import com.ralnelio.slamgo.ros.layer.DefaultLayer
import com.ralnelio.slamgo.ros.layer.PointCloudLayer
import com.ralnelio.slamgo.ros.util.ByteBufferPool
import com.ralnelio.slamgo.ros.util.ShaderUtil
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import kotlin.ranges.ClosedFloatingPointRange
import org.ros.android.view.visualization.Color

class LaserLayer : DefaultLayer(), PointCloudLayer {

    /**
     * Lock shared by the update calls, clear, release and setDisplayRange.
     */
    private val mutex = Object()
    /**
     * Bytes per scan record: 6 floats times 4 bytes gives 24.
     */
    private val vertexStrideSize = VERTEX_STRIDE * FLOAT_SIZE
    /**
     * Interleaved scan records whose position marks the next write; set to null by release, like
     * the path and mark buffers.
     */
    private var vertexBuffer: FloatBuffer? = null
    private var pathBuffer: FloatBuffer? = null
    private var markBuffer: FloatBuffer? = null

    /**
     * The render thread reads this flag without taking the lock; the update calls read it under it.
     */
    @Volatile
    private var released = false

    /**
     * Index 0 holds the scan points, 1 the path and 2 the marks, for both the VAO and the VBO
     * arrays.
     */
    private val vaoIds = IntArray(3)
    private val vboIds = IntArray(3)

    // 扫描点是否循环写入标志
    private var isBufferCycle = false

    // 路径点是否循环写入标志
    private var isPathBufferCycle = false

    //    显示高度范围
    private var displayRange: ClosedFloatingPointRange<Float> = 0f..0f

    /**
     * Set by markControlPoint and consumed by the next odometry update, which copies that one
     * position into markBuffer and resets the flag.
     */
    private var isMarkPoint = false

    /**
     * Counts whole records written since the last wrap or clear, e.g. position 4200 gives 700
     * points.
     */
    private fun getPointBufferLength() = vertexBuffer!!.position() / VERTEX_STRIDE

    private fun getPathBufferLength() = pathBuffer!!.position() / COORD_PER_VERTEX

    private fun getMarkBufferLength() = markBuffer!!.position() / COORD_PER_VERTEX

    /**
     * 24 bytes times 100,000 points gives 2,400,000 bytes.
     */
    private fun bufferSize() = vertexStrideSize * DRAW_POINT_LIMIT

    // 路径点最多limit个点，每个点3个坐标，4字节
    private var pathPointLimit = PATH_POINT_LIMIT

    /**
     * 100,000 points times 3 floats times 4 bytes gives 1,200,000 bytes.
     */
    private fun pathBufferSize() = pathPointLimit * COORD_PER_VERTEX * FLOAT_SIZE

    /**
     * The mark buffer holds up to 10,000 points, or 120,000 bytes.
     */
    private val markSumLimit = 10000

    private fun markBufferSize() = markSumLimit * COORD_PER_VERTEX * FLOAT_SIZE

    /**
     * Buffers come from the pool at construction, so updates can be written before any GL surface
     * exists.
     */
    init {
        initBuffer()
    }

    companion object {
        // 单个点坐标为3个值
        private const val COORD_PER_VERTEX = 3
        private const val COLOR_PER_VERTEX = 3
        //6个值 (x,y,height, r,g,b,)
        const val VERTEX_STRIDE = COORD_PER_VERTEX + COLOR_PER_VERTEX
        private const val FLOAT_SIZE = Float.SIZE_BYTES

        // 扫描点最大点数
        const val DRAW_POINT_LIMIT = 100_000

        // 路径点最大点数
        const val PATH_POINT_LIMIT = 100_000

        // 扫描点少于700个只渲染单色
        private const val SCAN_POINT_LIMIT = 700

        /**
         * Colour of the newest scan points. Older ones are recoloured by height in
         * putColorToBuffer.
         */
        private val SCAN_POINT_COLOR = Color.fromHexAndAlpha("FFFFFF", 0.8F)

        //路径的颜色
        private val COLOR_PATH = Color.fromHexAndAlpha("2FFF86", 0.8F)

        // 标记点的颜色
        private val COLOR_MARK = Color.fromHexAndAlpha(255, 255, 0, 255)

        /**
         * Only RGB is kept, because the shader receives these as a vec3 uniform.
         */
        private val PATH_COLOR_ARRAY = floatArrayOf(COLOR_PATH.red, COLOR_PATH.green, COLOR_PATH.blue)
        private val COLOR_ARRAY_MARK = floatArrayOf(COLOR_MARK.red, COLOR_MARK.green, COLOR_MARK.blue)

        private val TAG = "LaserLayer"
    }

    private fun initBuffer() {
        // Pool capacity is given in floats: 2,400,000 / 4 = 600,000 for the scan buffer.
        vertexBuffer = ByteBufferPool.getFloatBuffer("${javaClass.simpleName}_vertexBuffer", bufferSize() / FLOAT_SIZE)
        pathBuffer = ByteBufferPool.getFloatBuffer("${javaClass.simpleName}_pathBuffer", pathBufferSize() / FLOAT_SIZE)
        markBuffer = ByteBufferPool.getFloatBuffer("${javaClass.simpleName}_markBuffer", markBufferSize() / FLOAT_SIZE)
        // (vertexStrideSize * DRAW_POINT_LIMIT) / 4 = 6(x,y,z,r,g,b) * 100_000
    }

    /**
     * Unbinding at the end keeps later GL calls from altering the last VAO's state.
     */
    override fun onSurfaceCreated(program: Int, config: EGLConfig) {
        Log.i(TAG, "onSurfaceCreated")
        GLES30.glGenVertexArrays(3, vaoIds, 0)
        GLES30.glGenBuffers(3, vboIds, 0)
        handleVAO()
        handleVAOPath()
        handleVAOMark()
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glBindVertexArray(0)
    }

    override fun onSurfaceChanged(program: Int, width: Int, height: Int) {
        // Set the OpenGL viewport to fill the entire surface.
        GLES30.glViewport(0, 0, width, height)
    }

    /**
     * duplicate gives each draw an independent position, so rewinding it to 0 for upload does not
     * move the write position that the length helpers read. The uniform range is read here without
     * taking the lock.
     */
    override fun draw(program: Int) {

        val depthHandle = GLES30.glGetUniformLocation(program, "depthDisplayRange")
        GLES30.glUniform2f(depthHandle, displayRange.start, displayRange.endInclusive)
        vertexBuffer?.apply {
            val buffer = duplicate()
            buffer.position(0)
            drawModel(program, buffer)
        }

        pathBuffer?.apply {
            val buffer = duplicate()
            buffer.position(0)
            drawPath(program, buffer)
        }

        markBuffer?.apply {
            val buffer = duplicate()
            buffer.position(0)
            drawMark(program, buffer)
        }

    }

    private fun drawModel(program: Int, verticesDrawCache: FloatBuffer) {
        if (released) return
        // Once the buffer has wrapped, every slot holds a point, so all 100,000 are drawn; before
        // that, only records before the write position are drawn.
        val pointLength = if (isBufferCycle) DRAW_POINT_LIMIT else getPointBufferLength()
        // 绑定VBO，更新缓冲区数据
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vboIds[0])
        // The full buffer size is uploaded from offset 0, and the duplicate at position 0 supplies
        // the data from the first record.
        GLES30.glBufferSubData(GLES30.GL_ARRAY_BUFFER, 0, bufferSize(), verticesDrawCache)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)

        // pointType: 0 扫描点
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "pointType"), 0)
        GLES30.glBindVertexArray(vaoIds[0])
        GLES30.glDrawArrays(GLES30.GL_POINTS, 0, pointLength)
        GLES30.glBindVertexArray(0)
    }

    private fun drawPath(program: Int, pathDrawCache: FloatBuffer) {
        if (released) return
        // Uses the same wrap rule as the scan points, with pathPointLimit as the full count.
        val pathPointLength = if (isPathBufferCycle) pathPointLimit else getPathBufferLength()
        // pointType: 2 路径点
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "pointType"), 2)
        GLES30.glUniform3fv(GLES30.glGetUniformLocation(program, "pathColor"), 1, PATH_COLOR_ARRAY, 0)

        // 绑定VBO，更新缓冲区数据
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vboIds[1])
        // 将新顶点数据更新到缓冲区
        GLES30.glBufferSubData(GLES30.GL_ARRAY_BUFFER, 0, pathBufferSize(), pathDrawCache)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)

        GLES30.glBindVertexArray(vaoIds[1])
        GLES30.glLineWidth(15f)
        GLES30.glDrawArrays(GLES30.GL_LINE_STRIP, 0, pathPointLength)
        GLES30.glBindVertexArray(0)
    }

    private fun drawMark(program: Int, floatBuffer: FloatBuffer) {
        if (released) return
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vboIds[2])
        // 将新顶点数据更新到缓冲区
        GLES30.glBufferSubData(GLES30.GL_ARRAY_BUFFER, 0, markBufferSize(), floatBuffer)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)

        // pointType: 1 标记点
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "pointType"), 1)
        GLES30.glUniform3fv(GLES30.glGetUniformLocation(program, "pathColor"), 1, COLOR_ARRAY_MARK, 0)

        GLES30.glBindVertexArray(vaoIds[2])
        // The mark count comes from the write position alone, since the mark buffer has no wrap
        // flag.
        GLES30.glDrawArrays(GLES30.GL_POINTS, 0, getMarkBufferLength())
        GLES30.glBindVertexArray(0)

    }

    /**
     * Attribute 0 reads x,y,z at offset 0 and attribute 1 reads r,g,b, both with a 24-byte stride
     * over the interleaved records.
     */
    private fun handleVAO() {
        GLES30.glBindVertexArray(vaoIds[0]) // 绑定VAO id[0] -> vertexBuffer
        // 顶点数据缓冲区
        GLES30.glGenBuffers(1, vboIds, 0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vboIds[0])
        // 分配缓冲区内存，并以vertexBuffer的当前内容初始化
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, bufferSize(), vertexBuffer, GLES30.GL_DYNAMIC_DRAW)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(
                0,
                COORD_PER_VERTEX,
                GLES30.GL_FLOAT,
                false,
                vertexStrideSize,
                0
        )

        // 颜色数据
        GLES30.glEnableVertexAttribArray(1)
        // The colour offset is 3 floats times 4 bytes, or 12 bytes, into each record.
        GLES30.glVertexAttribPointer(1, COLOR_PER_VERTEX, GLES30.GL_FLOAT, false, vertexStrideSize, COORD_PER_VERTEX * FLOAT_SIZE)

    }

    private fun handleVAOPath() {
        GLES30.glBindVertexArray(vaoIds[1])
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vboIds[1])
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, pathBufferSize(), pathBuffer, GLES30.GL_DYNAMIC_DRAW)
        GLES30.glEnableVertexAttribArray(2)
        // Path points are tightly packed x,y,z triples, so the stride is 12 bytes.
        GLES30.glVertexAttribPointer(2, COORD_PER_VERTEX, GLES30.GL_FLOAT, false, FLOAT_SIZE * COORD_PER_VERTEX, 0)
    }

    private fun handleVAOMark() {
        GLES30.glBindVertexArray(vaoIds[2])
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vboIds[2])
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, markBufferSize(), pathBuffer, GLES30.GL_DYNAMIC_DRAW)
        // Mark points use attribute 0 for positions with a 12-byte stride and no colour attribute.
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(
                0,
                COORD_PER_VERTEX,
                GLES30.GL_FLOAT,
                false,
                FLOAT_SIZE * COORD_PER_VERTEX,
                0
        )
    }

    /**
     * After the coordinates are written, the point getFirstScanPointIndex returns has just left
     * the newest 700. That point is recoloured by height, so only the latest 700 keep their write
     * colour.
     */
    private fun putColorToBuffer(point: Point) {
        val color = if (point.isZero()) {
            Color.fromHexAndAlpha(255, 0, 0, 255)
        } else {
            SCAN_POINT_COLOR
        }
        putColorBuffer(color)
        if (getFirstScanPointIndex() >= 0) {
            setPointColor(getFirstScanPointIndex())
        }
    }

    //    通过点云的高度设置
    private fun setPointColor(pointIndex: Int) {
        // Reads the point's z and maps it to a colour through ShaderUtil.calculatePointColor.
        val point = getPointFromBuffer(pointIndex)
        putColorBuffer(pointIndex, ShaderUtil.calculatePointColor(point.z))
    }

    /**
     * The full check runs before writing, so the 300,000-float buffer never overflows. After a
     * wrap, isPathBufferCycle stays true until clear.
     */
    private fun updatePathPointBuff(posX: Float, posY: Float, posZ: Float) {
        if (pathBuffer!!.position() == pathBuffer!!.capacity()) {
            // 或达到buffer最大长度时，循环利用buffer
            pathBuffer!!.rewind()
            isPathBufferCycle = true
            Log.i(TAG, "PathPoint is Full")
        }
        pathBuffer!!.put(posX)
        pathBuffer!!.put(posY)
        pathBuffer!!.put(posZ)

        // 写入标记点
        if (isMarkPoint) {
            markBuffer!!.put(posX)
            markBuffer!!.put(posY)
            markBuffer!!.put(posZ)

            isMarkPoint = false
        }
    }

    /**
     * Relative puts advance the position, so this call must follow the three coordinate puts to
     * keep the x,y,z,r,g,b layout.
     */
    private fun putColorBuffer(color: Color) {
        vertexBuffer!!.apply {
            put(color.red)
            put(color.green)
            put(color.blue)
        }
    }

    // x,y,z,r,g,b
    private fun putColorBuffer(index: Int, color: Color) {
        // For example, index 5 gives 5*6+3 = 33 as the red slot. Absolute puts leave the write
        // position unchanged.
        val start = index * VERTEX_STRIDE + COORD_PER_VERTEX
        vertexBuffer!!.apply {
            put(start, color.red)
            put(start + 1, color.green)
            put(start + 2, color.blue)
        }
    }

    /**
     * The 600,000-float capacity is a multiple of 6, so checking before each record means a record
     * is never split across the wrap.
     */
    private fun putPointToBuffer(point: Point) {
        if (vertexBuffer!!.position() == vertexBuffer!!.capacity()) {
            // 或达到buffer最大长度时，循环利用buffer
            Log.i(TAG, "mPointBuffer is full !!")
            Log.i(TAG, "checkCapacity start")
            vertexBuffer!!.rewind()
            isBufferCycle = true
            Log.i(TAG, "checkCapacity end")
            Log.i(TAG, "mPointBuffer:${vertexBuffer!!.position()} capacity :${vertexBuffer!!.capacity()}")
        }

        // x, y, z
        vertexBuffer!!.put(point.x)
        vertexBuffer!!.put(point.y)
        vertexBuffer!!.put(point.z)

        // r, g, b
        putColorToBuffer(point)
    }

    /**
     * The point 700 places behind the newest one. For example, a length of 701 gives index 0.
     * After a wrap, a length of 1 gives 1+99,300-1 = 99,300, which is 700 slots behind index 0
     * counting around the ring. With neither case, -1 means nothing to recolour yet.
     */
    private fun getFirstScanPointIndex(): Int {
        return if (getPointBufferLength() > SCAN_POINT_LIMIT) {
            getPointBufferLength() - SCAN_POINT_LIMIT - 1
        } else if (isBufferCycle) {
            getPointBufferLength() + (DRAW_POINT_LIMIT - SCAN_POINT_LIMIT) - 1
        } else {
            -1
        }
    }

    /**
     * Uses absolute gets at the record start, so the write position is not moved.
     */
    private fun getPointFromBuffer(index: Int): Point {
        return Point(vertexBuffer!!.get(index * VERTEX_STRIDE), vertexBuffer!!.get(index * VERTEX_STRIDE + 1), vertexBuffer!!.get(index * VERTEX_STRIDE + 2))
    }

    /**
     * Resetting positions and wrap flags makes every draw count zero, while the old floats stay in
     * memory until overwritten.
     */
    override fun clear() {
        synchronized(mutex) {
            vertexBuffer?.clear()
            isBufferCycle = false
            pathBuffer?.clear()
            isPathBufferCycle = false
            markBuffer?.clear()
        }
    }

    /**
     * released is set first, so the draw methods skip their GL work. Each buffer is then returned
     * to the pool and nulled, so draw's null checks skip it.
     */
    override fun release() {
        synchronized(mutex) {
            Log.i(TAG, "release")
            released = true
            vertexBuffer?.clear()
            vertexBuffer?.also {
                ByteBufferPool.releaseBuffer(it)
                vertexBuffer = null
            }
            pathBuffer?.clear()
            pathBuffer?.also {
                ByteBufferPool.releaseBuffer(it)
                pathBuffer = null
            }
            markBuffer?.clear()
            markBuffer?.also {
                ByteBufferPool.releaseBuffer(it)
                markBuffer = null
            }
        }
    }

    override fun onScanPointUpdate(x: Float, y: Float, z: Float): Boolean {
        // Always returns false, and does nothing after release. The lock keeps release and clear
        // from running between the check and the writes.
        synchronized(mutex) {
            if (released) return false

            putPointToBuffer(Point(x, y, z))
        }
        return false
    }

    /**
     * Only the position is used; id, timestamp and the quaternion are ignored, and the result is
     * always false.
     */
    override fun onOdometryUpdate(id: Int, timestamp: Double, posX: Float, posY: Float, posZ: Float, qX: Float, qY: Float, qZ: Float, qW: Float): Boolean {
        synchronized(mutex) {
            if (released) return false

            updatePathPointBuff(posX, posY, posZ)
        }
        return false
    }

    /**
     * Takes effect on the next odometry update, which stores that position as a single mark.
     */
    fun markControlPoint() {
        this.isMarkPoint = true
    }

    /**
     * The bounds are stored as given and sent unchanged to the depthDisplayRange uniform on the
     * next draw.
     */
    fun setDisplayRange(start: Float, end: Float) {
        synchronized(mutex) {
            displayRange = start..end
        }
    }
}
