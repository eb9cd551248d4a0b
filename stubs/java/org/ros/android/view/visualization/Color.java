// Stand-in for the ROS Android visualization library (not served): an RGBA colour, channels 0..1.
package org.ros.android.view.visualization;

public class Color {
    private final float red;
    private final float green;
    private final float blue;
    private final float alpha;

    private Color(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /** hex is "RRGGBB". */
    public static Color fromHexAndAlpha(String hex, float alpha) {
        int rgb = Integer.parseInt(hex, 16);
        // Alpha is rounded to 255 steps here, so 0.5 gives 128/255 ≈ 0.502; the ROS library keeps
        // alpha as given.
        return fromHexAndAlpha(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, Math.round(alpha * 255));
    }

    /** Channels 0..255. */
    public static Color fromHexAndAlpha(int red, int green, int blue, int alpha) {
        return new Color(red / 255f, green / 255f, blue / 255f, alpha / 255f);
    }

    public float getRed() {
        return red;
    }

    public float getGreen() {
        return green;
    }

    public float getBlue() {
        return blue;
    }

    public float getAlpha() {
        return alpha;
    }
}
