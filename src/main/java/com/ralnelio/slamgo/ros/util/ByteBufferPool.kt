/*
 * Keeps one native float buffer per tag so callers can reuse it, and frees a returned buffer only
 * after a one-minute grace period. getFloatBuffer creates or returns the tagged buffer and cancels
 * any pending free. releaseBuffer marks the buffer as released and starts a delayed job that frees
 * it only if it is still marked. All map access goes through one shared lock.
 */
package com.ralnelio.slamgo.ros.util

import java.nio.FloatBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.ros.android.view.visualization.JniUtil

/**
 * 共同管理缓存的类
 * 它永远是单例的
 */
object ByteBufferPool {

    /**
     * Used only as the monitor object for synchronized blocks, so both maps are changed under one
     * JVM lock.
     */
    private val mutex = Mutex()
    private val bufferMap: MutableMap<String, FloatBuffer> = mutableMapOf()
    private val releasedBufferMap: MutableMap<String, FloatBuffer> = mutableMapOf()

    /**
     * 通过tag获取fb，如果没有创建过，则创建新的
     *
     * @param tag 用来标记这个fb的标签
     * @param size 如果没有创建过，创建的容量尺寸
     */
    fun getFloatBuffer(tag: String, size: Int): FloatBuffer =
        synchronized(mutex) {
            // size counts only on first creation; a later call with a larger size still gets the
            // existing buffer.
            val fb = bufferMap[tag] ?: Vertices.allocateFloatBuffer(size)!!.also {
                bufferMap[tag] = it
            }
            // Removing the mark is what cancels a pending free, because the delayed job frees only
            // tags still in this map.
            releasedBufferMap.remove(tag)
            return@synchronized fb
        }

    /**
     * 释放整个fb
     * 但是释放时并不立刻释放，而是延时一分钟，期间没有被重新获取才释放
     */
    fun releaseBuffer(buffer: FloatBuffer): Unit = synchronized(mutex) {
        val tagKeys: MutableMap<String, FloatBuffer> = mutableMapOf()

        // 过滤出key
        bufferMap.forEach {
            if (it.value == buffer) {
                tagKeys[it.key] = it.value
            }
        }

        // If the same buffer sits under several tags, only the first one found is scheduled.
        val tag = tagKeys.keys.firstOrNull()
        if (tag == null) {
            // A buffer the pool never handed out is freed at once.
            JniUtil.barFreeNative(buffer)
            return@synchronized
        }
        releasedBufferMap[tag] = buffer
        CoroutineScope(Dispatchers.Default).launch {
            delay(1000 * 60)
            synchronized(mutex) {
                // 延时时间内没有使用这个ByteBuffer，则释放
                val byteBuffer = releasedBufferMap[tag] ?: return@synchronized
                bufferMap.remove(tag)
                releasedBufferMap.remove(tag)
                JniUtil.barFreeNative(byteBuffer)
            }
        }
    }
}
