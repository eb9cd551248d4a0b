/*
 * Tests the point colour mapping and the fixed-size vertex, path and mark buffers of the laser and
 * preview layers. Buffers come from `ByteBufferPool` by tag. `freshBuffers` clears the pool first,
 * and `pooled` returns the same buffer a layer writes to, letting tests read positions and floats
 * directly. Each vertex takes six floats, x, y, z then r, g, b, which is why indices step by six.
 * `PreviewLayer` writes its points later, so its tests sleep or poll with `await`.
 */
package com.ralnelio.slamgo

import com.ralnelio.slamgo.ros.LaserLayer
import com.ralnelio.slamgo.ros.PreviewLayer
import com.ralnelio.slamgo.ros.util.ShaderUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.ros.android.view.visualization.Color

@RunWith(RobolectricTestRunner::class)
class LayerTest {

    private fun rgb(color: Color) = floatArrayOf(color.red, color.green, color.blue)

    /**
     * Turns 0–255 channel values into the 0–1 floats a `Color` holds; 127 gives 127/255, not 0.5.
     */
    private fun rgb(r: Int, g: Int, b: Int) = floatArrayOf(r / 255f, g / 255f, b / 255f)

    /**
     * Reads the r, g, b floats after the three coordinates of a vertex: vertex 700 starts at float
     * 4200, so its colour is at 4203.
     */
    private fun colourAt(index: Int) = pooled("LaserLayer_vertexBuffer").let { buffer -> FloatArray(3) { buffer.get(index * 6 + 3 + it) } }

    @Test
    fun pointColourRunsBlueGreenRedOverTwoSectionsAndClamps() {
        // Heights at or beyond either end clamp to pure blue or pure red, and 9 gives pure green.
        // 3.5 and 14.5 each give a half mix of neighbouring colours, so they sit mid-way in the
        // two sections that meet at 9.
        assertArrayEquals(rgb(0, 0, 255), rgb(ShaderUtil.calculatePointColor(-40f)), 1e-6f)
        assertArrayEquals(rgb(0, 127, 127), rgb(ShaderUtil.calculatePointColor(3.5f)), 1e-6f)
        assertArrayEquals(rgb(0, 255, 0), rgb(ShaderUtil.calculatePointColor(9f)), 1e-6f)
        assertArrayEquals(rgb(127, 127, 0), rgb(ShaderUtil.calculatePointColor(14.5f)), 1e-6f)
        assertArrayEquals(rgb(255, 0, 0), rgb(ShaderUtil.calculatePointColor(99f)), 1e-6f)
    }

    @Test
    fun laserLayerColoursByHeightAfter700PointsAndWrapsItsBuffers() {
        freshBuffers()
        val layer = LaserLayer()
        val vertices = pooled("LaserLayer_vertexBuffer")
        // The first point is written red and stays red through the first 700 points.
        layer.onScanPointUpdate(0f, 0f, 0f)
        assertArrayEquals(rgb(255, 0, 0), colourAt(0), 0f)
        for (i in 1 until 700) layer.onScanPointUpdate(i.toFloat(), 0f, 9f)
        assertArrayEquals(rgb(255, 0, 0), colourAt(0), 0f)
        // The 701st point recolours earlier points by height: point 0 now matches
        // `calculatePointColor(0)`, while the new point 700 is written white.
        layer.onScanPointUpdate(700f, 0f, 9f)
        assertArrayEquals(rgb(ShaderUtil.calculatePointColor(0f)), colourAt(0), 0f)
        assertArrayEquals(rgb(255, 255, 255), colourAt(700), 0f)

        // Points 0 through `DRAW_POINT_LIMIT` make one more than the limit. The last one wraps to
        // slot 0, overwriting point 0 with x = `DRAW_POINT_LIMIT` and leaving the position at 6.
        for (i in 701..LaserLayer.DRAW_POINT_LIMIT) layer.onScanPointUpdate(i.toFloat(), 0f, 9f)
        assertEquals(6, vertices.position())
        assertEquals(LaserLayer.DRAW_POINT_LIMIT.toFloat(), vertices.get(0), 0f)

        val path = pooled("LaserLayer_pathBuffer")
        val marks = pooled("LaserLayer_markBuffer")
        // `markControlPoint` before the next odometry update makes that pose, (7, 8, 9), the
        // stored mark.
        layer.markControlPoint()
        layer.onOdometryUpdate(0, 0.0, 7f, 8f, 9f, 0f, 0f, 0f, 1f)
        // `PATH_POINT_LIMIT + 1` poses in all: the last wraps the path buffer to one point
        // (position 3) and sets `isPathBufferCycle`.
        for (i in 1..LaserLayer.PATH_POINT_LIMIT) layer.onOdometryUpdate(i, 0.0, 1f, 1f, 1f, 0f, 0f, 0f, 1f)
        assertEquals(3, path.position())
        assertEquals(true, ReflectionHelpers.getField<Boolean>(layer, "isPathBufferCycle"))
        // Only one mark of three floats was stored, holding the pose that followed
        // `markControlPoint`.
        assertEquals(3, marks.position())
        assertArrayEquals(floatArrayOf(7f, 8f, 9f), FloatArray(3) { marks.get(it) }, 0f)

        // `clear` rewinds all three buffers and resets the wrap flag.
        layer.clear()
        assertEquals(listOf(0, 0, 0), listOf(vertices.position(), path.position(), marks.position()))
        assertEquals(false, ReflectionHelpers.getField<Boolean>(layer, "isPathBufferCycle"))
    }

    @Test
    fun previewLayerFlushesEvery5000PointsAndThinsByVoxelWhenFull() {
        freshBuffers()
        // A limit of 6000 points; the counts below (5000 written, then 1000 more before the buffer
        // is full) depend on it.
        val layer = PreviewLayer(6000)
        Thread.sleep(300) // the limit's setter queues a clear
        val vertices = pooled("PreviewLayer_vertexBuffer")
        // 100 points, none at the origin, where the unused slots lie. Pairs such as (1/64, 0, 0)
        // and (0, 1.5625, 0) lie far apart, though their scaled terms add up to the same 15625.
        val point = { i: Int -> (i % 100).let { if (it < 50) floatArrayOf((it + 1) / 64f, 0f) else floatArrayOf(0f, 1.5625f * (it - 49)) } }
        val feed = { i: Int -> point(i).let { layer.onScanPointUpdate(it[0], it[1], 0f) } }
        // Indices repeat every 100, so 5000 feeds give 50 copies of each of the 100 points.
        for (i in 0 until 4999) feed(i)
        Thread.sleep(100)
        // Points are held back and written 5000 at a time, so 4999 leave the buffer untouched.
        assertEquals(0, vertices.position())
        feed(4999)
        await { vertices.position() == 5000 * 6 }

        // The 6001st point finds the buffer full: its 100 distinct voxels are averaged, then the
        // remaining 4000 points follow.
        for (i in 0 until 5000) feed(i)
        await { vertices.position() == (100 + 4000) * 6 }
        // Compares the x, y pairs of the first 100 vertices as a set: each averaged voxel must
        // equal one of the 100 original points, so no two distant points with equal scaled sums
        // were merged.
        assertEquals((0 until 100).map { point(it).toList() }.toSet(), List(100) { listOf(vertices.get(it * 6), vertices.get(it * 6 + 1)) }.toSet())
    }

    @Test
    fun previewLayerKeepsEachPointOfABurstOnce() {
        freshBuffers()
        val layer = PreviewLayer()
        Thread.sleep(300) // the limit's setter queues a clear
        val vertices = pooled("PreviewLayer_vertexBuffer")
        // A burst of three times `REAL_TIME_POINT_LIMIT`, each point with x equal to its index. A
        // point dropped or written twice shows as a position short of count × 6 or as fewer
        // distinct x values.
        val count = 3 * PreviewLayer.REAL_TIME_POINT_LIMIT
        for (i in 0 until count) layer.onScanPointUpdate(i.toFloat(), 0f, 0f)
        await { vertices.position() == count * 6 }
        assertEquals(count, List(count) { vertices.get(it * 6) }.distinct().size) // every x is distinct
    }
}
