// Stand-in for the modified GPUImage library: the highlight/shadow tint filter; keeps its values, renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageHighlightShadowTintFilter extends GPUImageFilter {
    private float shadowTintIntensity;
    private float highlightTintIntensity;

    public void setShadowTintIntensity(float shadowTintIntensity) {
        this.shadowTintIntensity = shadowTintIntensity;
    }

    public void setHighlightTintIntensity(float highlightTintIntensity) {
        this.highlightTintIntensity = highlightTintIntensity;
    }
}
