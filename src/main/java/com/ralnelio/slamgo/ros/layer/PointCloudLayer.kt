package com.ralnelio.slamgo.ros.layer

/**
 * A layer that PointCloudView feeds with scan points and odometry poses.
 */
interface PointCloudLayer {

    /**
     * 清空已有数据
     */
    fun clear() {}

    fun onScanPointUpdate(x: Float, y: Float, z: Float): Boolean

    fun onOdometryUpdate(id: Int, timestamp: Double, posX: Float, posY: Float, posZ: Float, qX: Float, qY: Float, qZ: Float, qW: Float): Boolean
}
