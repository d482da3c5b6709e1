// Stand-in for the modified GPUImage library: the beauty filter; keeps its value, renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBeautyFilter extends GPUImageFilter {
    private float beautyLevel;

    public void setBeautyLevel(float beautyLevel) {
        this.beautyLevel = beautyLevel;
    }
}
