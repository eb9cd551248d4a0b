// Stand-in for Sceneform math (not served): a column-major 4x4 matrix and its decomposition.
package com.google.ar.sceneform.math;

public class Matrix {
    public final float[] data = new float[16];

    public Matrix(float[] data) {
        System.arraycopy(data, 0, this.data, 0, 16);
    }

    public void decomposeTranslation(Vector3 destTranslation) {
        destTranslation.x = data[12];
        destTranslation.y = data[13];
        destTranslation.z = data[14];
    }

    public void decomposeScale(Vector3 destScale) {
        destScale.x = length(0);
        destScale.y = length(4);
        destScale.z = length(8);
    }

    private float length(int column) {
        float x = data[column], y = data[column + 1], z = data[column + 2];
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
}
