// Stand-in for the modified GPUImage library: the skin tone filter; keeps its value, renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSkinToneFilter extends GPUImageFilter {
    private float skinToneAdjust;

    public void setSkinToneAdjust(float skinToneAdjust) {
        this.skinToneAdjust = skinToneAdjust;
    }
}
