package com.ralnelio.slamgo.ros.layer

import android.view.MotionEvent
import com.ralnelio.slamgo.view.PointCloudView

/**
 * Named after its class; takes no touch events unless a layer overrides onTouchEvent.
 */
abstract class DefaultLayer : Layer {

    override var name: String = javaClass.simpleName

    override fun onTouchEvent(panel: PointCloudView, motionEvent: MotionEvent): Boolean {
        return false
    }
}
