// Stand-in for the ROS Android visualization library (not served): the size of the drawing surface.
package org.ros.android.view.visualization;

public class Viewport {
    private final int width;
    private final int height;

    public Viewport(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
