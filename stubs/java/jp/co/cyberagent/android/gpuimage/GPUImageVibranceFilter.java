// Stand-in for the modified GPUImage library: the vibrance filter; keeps its value, renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageVibranceFilter extends GPUImageFilter {
    private float vibrance;

    public void setVibrance(float vibrance) {
        this.vibrance = vibrance;
    }
}
