// Stand-in for the Tango device service (a device, not rebuilt): a pose, translation x, y, z and rotation x, y, z, w.
package com.google.atap.tangoservice;

public class TangoPoseData {
    public static final int POSE_VALID = 1;

    public double[] translation = {0, 0, 0};
    public double[] rotation = {0, 0, 0, 1};
    public int statusCode = POSE_VALID;

    public float[] getTranslationAsFloats() { return toFloats(translation); }

    public float[] getRotationAsFloats() { return toFloats(rotation); }

    private static float[] toFloats(double[] values) {
        final float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (float) values[i];
        }
        return result;
    }
}
