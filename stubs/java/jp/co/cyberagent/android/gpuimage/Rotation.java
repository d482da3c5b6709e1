// Stand-in for the modified GPUImage library: the texture rotation in steps of 90 degrees.
package jp.co.cyberagent.android.gpuimage;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    public int asInt() {
        return ordinal() * 90;
    }

    public Rotation getNext() {
        return values()[(ordinal() + 1) % 4];
    }
}
