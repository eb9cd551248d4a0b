/*
 * Binds Kotlin to the native slam library. Callers use it to register or clear the scan-point and
 * odometry callbacks, to register for real-time 3D points and to start the coordinate service on a
 * port.
 */
package com.ralnelio.slamgo.view

/**
 * The native SLAM library: scan points and odometry poses come back through the callbacks.
 */
object SlamJni {
    init {
        // Runs on the first access to the object, so the library is loaded before any external
        // function can be called.
        System.loadLibrary("slam")
    }

    @JvmStatic
    external fun setPointCloudCallback(callback: PointCloudCallback?)

    @JvmStatic
    external fun setOdometryCallback(callback: OdometryCallback?)

    // 注册实时三维点云回调
    @JvmStatic
    external fun registReal3DPointCloud()

    @JvmStatic
    external fun getFeimaCoordVersion(): String

    @JvmStatic
    external fun startCoordService(port: Int)

    interface PointCloudCallback {
        fun callback(x: Float, y: Float, z: Float)
    }

    interface OdometryCallback {
        fun callback(id: Int, timestamp: Double, posX: Float, posY: Float, posZ: Float, qX: Float, qY: Float, qZ: Float, qW: Float)
    }
}
