// Stand-in for the Flutter embedding (not served): holds the registered factories; createView does
// what a Dart widget's create request does.
package io.flutter.plugin.platform;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Context context;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final PlatformViewRegistry registry = (id, factory) -> factories.putIfAbsent(id, factory) == null;

    public PlatformViewsController(Context context) {
        this.context = context;
    }

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public PlatformView createView(String viewTypeId, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) {
            throw new IllegalStateException("No factory for view type " + viewTypeId);
        }
        // Ids are not tracked, so a repeated viewId makes another view; Flutter throws for one
        // already created.
        return factory.create(context, viewId, args);
    }

    public Map<String, PlatformViewFactory> getFactories() {
        return factories;
    }
}
