@file:JvmName("PointCloudRendererKt")

package com.ralnelio.slamgo.view

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * The counterclockwise order makes this the front face under default culling.
 */
var triangleCoords = floatArrayOf( // in counterclockwise order:
    0.0f, 0.622008459f, 0.0f,  // top
    -0.5f, -0.311004243f, 0.0f,  // bottom left
    0.5f, -0.311004243f, 0.0f // bottom right
)
val COORDS_PER_VERTEX = 3
/**
 * Direct native-order storage lets GL read it. Nine floats take 36 bytes, and position 0 makes
 * reads start at the first vertex.
 */
val vertexTestBuffer: FloatBuffer = run {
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
