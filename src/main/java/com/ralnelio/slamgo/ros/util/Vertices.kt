package com.ralnelio.slamgo.ros.util

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

object Vertices {

    /**
     * A direct buffer of size floats in native order, so GL can read it.
     */
    fun allocateFloatBuffer(size: Int): FloatBuffer? {
        return ByteBuffer.allocateDirect(size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer()
    }
}
