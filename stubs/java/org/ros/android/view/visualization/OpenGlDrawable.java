// Stand-in for the ROS Android visualization library (not served): something drawn with a GL program.
package org.ros.android.view.visualization;

public interface OpenGlDrawable {
    void draw(int program);
}
