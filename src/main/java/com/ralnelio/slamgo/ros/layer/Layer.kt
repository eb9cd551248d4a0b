/*
 * Declares what a drawable layer of the point cloud view must do: carry a name, take GL surface
 * callbacks with a program id, free its resources, and claim or pass on touch events.
 */
package com.ralnelio.slamgo.ros.layer

import android.view.MotionEvent
import com.ralnelio.slamgo.view.PointCloudView
import javax.microedition.khronos.egl.EGLConfig
import org.ros.android.view.visualization.OpenGlDrawable

interface Layer : OpenGlDrawable {

    /**
     * Layer的名称
     */
    var name: String

    fun onSurfaceChanged(program: Int, width: Int, height: Int)

    fun onSurfaceCreated(program: Int, config: EGLConfig)

    /**
     * 释放资源
     */
    fun release()

    /**
     * 将屏幕触控传递给了Layer
     *
     * @return 代表处理了事件
     */
    fun onTouchEvent(panel: PointCloudView, motionEvent: MotionEvent): Boolean
}
