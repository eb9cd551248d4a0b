/*
 * Exposes the native point cloud engine as static Kotlin calls: the init block loads the
 * fmpc-ui-android library when the object is first touched, so no external function can run before
 * the library is bound. Callers set up the engine, give it a Surface to draw on, push byte-array
 * frames of point clouds, poses, track joins and cached paths, adjust modes, sizes and marked
 * points, forward touches, and finally clear the surface and destroy the engine; all of that state
 * lives on the native side.
 */
package com.ralnelio.fmpc

import android.view.MotionEvent
import android.view.Surface

object PCViewEngine {
    init {
        // If loading fails, the object cannot initialize, and every later access to it fails as
        // well.
        System.loadLibrary("fmpc-ui-android")
    }

    // 核心引擎底层逻辑初始化
    @JvmStatic
    external fun initEngine()

    // 销毁引擎
    @JvmStatic
    external fun destroyEngine()

    // ****************************相机状态、操作****************************

    @JvmStatic
    external fun getRenderMode(): Int

    /**
     * Mode values are plain Int codes handed to native code with no range check on this side.
     */
    @JvmStatic
    external fun setRenderMode(mode: Int)

    @JvmStatic
    external fun getViewMode(): Int

    @JvmStatic
    external fun setViewMode(mode: Int)

    @JvmStatic
    external fun getRoamingMode(): Int

    @JvmStatic
    external fun setRoamingMode(mode: Int)

    // *****************************尺寸控制***************************************
    @JvmStatic
    external fun getControlPointSize(): Float

    @JvmStatic
    external fun setControlPointSize(size: Float)

    @JvmStatic
    external fun getPointSize(): Float

    @JvmStatic
    external fun setPointSize(size: Float)

    // ***************************************传输数据***************************************

    // 传输点云数据，注意传过来的是byte数组
    @JvmStatic
    external fun pushPointCloudData(data: ByteArray)

    // 传输位姿信息
    @JvmStatic
    external fun pushPoseData(data: ByteArray)

    // 传输轨迹拼接信息
    @JvmStatic
    external fun pushComposeData(data: ByteArray)

    // 传输缓存的路径数据
    @JvmStatic
    external fun pushCachePath(data: ByteArray)

    // 推送测试位姿
    @JvmStatic
    external fun pushTestPose()

    // ****************************特征点******************************************
    // 手动标记控制点
    @JvmStatic
    external fun markControlPoint(index: Long)

    @JvmStatic
    external fun removeControlPoint(index: Long)

    /**
     * The list is built and returned by native code.
     */
    @JvmStatic
    external fun getMarkPointList(): List<Long>

    @JvmStatic
    external fun highLightMarkPoint(index: Long): Boolean

    @JvmStatic
    external fun renameMarkPoint(index: Long, name: String): Boolean

    // 获取模型分辨率
    @JvmStatic
    external fun getModelResolution(): Float

    // 获取搜索精度
    @JvmStatic
    external fun getSearchResolution(): Float

    // 设置搜索精度
    @JvmStatic
    external fun setSearchResolution(resolution: Float)

    // 设置模型分辨率
    @JvmStatic
    external fun setModelResolution(resolution: Float)

    // *****************************Clear all point clouds*****************************
    @JvmStatic
    external fun clearAllCloud()

    // *****************************Clear the screen*****************************
    @JvmStatic
    external fun clearSurface()

    // *****************************设置渲染目标*****************************
    @JvmStatic
    external fun setSurface(surface: Surface)

    /// 引擎内的界面响应事件
    /// @param event 界面Touch事件
    @JvmStatic
    external fun callTouchEvent(event: MotionEvent?): Boolean
}
