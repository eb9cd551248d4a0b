/*
 * A SurfaceView that lets the native engine render into its surface: each constructor registers
 * the view as its own holder callback, so surface creation hands the Surface to PCViewEngine and
 * destruction clears it, while touches go straight to the engine.
 */
package com.ralnelio.fmpc

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView

class PointCloudView : SurfaceView, SurfaceHolder.Callback {

    constructor(context: Context) : super(context) {
        holder.addCallback(this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        holder.addCallback(this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        holder.addCallback(this)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The engine's Boolean decides whether the touch counts as handled.
        return PCViewEngine.callTouchEvent(event)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        PCViewEngine.setSurface(holder.surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        PCViewEngine.clearSurface()
    }

    fun clearView() {
        // lockCanvas returns null when the surface is not valid; the apply block then does
        // nothing.
        var canvas = holder.lockCanvas()
        canvas?.apply {
            drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            holder.unlockCanvasAndPost(this)
        }
    }
}
