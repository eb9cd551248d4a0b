// Stand-in for the ROS Android visualization library (not served): the buffers it frees are direct
// JVM buffers, which the collector reclaims, so freeing one only empties it.
package org.ros.android.view.visualization;

import java.nio.Buffer;

public final class JniUtil {
    private JniUtil() {
    }

    public static void barFreeNative(Buffer buffer) {
        buffer.clear();
    }
}
