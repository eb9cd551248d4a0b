/*
 * Registers two platform view types with a Flutter engine, each under its own view-type string, so
 * Dart can embed either point-cloud view. One generic factory builds the view from a Context. When
 * Flutter disposes the platform view, the factory runs the matching release step: release() for
 * one view and clearView() for the other.
 */
package com.ralnelio.slamgo.view

import android.content.Context
import android.view.View
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Registers the two point-cloud views with the engine, so Dart can show them.
 */
object FeimaPlatformViewFlutterPlugin {
    const val POINT_CLOUD_VIEW = "com.ralnelio.slamgo/point_cloud_view"
    const val FMPC_POINT_CLOUD_VIEW = "com.ralnelio.fmpc/point_cloud_view"

    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        val registry = flutterEngine.platformViewsController.registry
        registry.registerViewFactory(POINT_CLOUD_VIEW, ViewFactory({ PointCloudView(it) }, { it.release() }))
        registry.registerViewFactory(
            FMPC_POINT_CLOUD_VIEW,
            ViewFactory({ com.ralnelio.fmpc.PointCloudView(it) }, { it.clearView() })
        )
    }

    private class ViewFactory<V : View>(
        private val make: (Context) -> V,
        private val release: (V) -> Unit
    ) : PlatformViewFactory(StandardMessageCodec()) {

        /**
         * viewId and args are ignored. Each create makes a fresh view, and dispose releases that
         * same instance.
         */
        override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
            val view = make(context)
            return object : PlatformView {
                override fun getView(): View = view

                override fun dispose() = release(view)
            }
        }
    }
}
