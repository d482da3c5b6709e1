// Stand-in for the modified GPUImage library: the highlight/shadow filter; keeps its value, renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageHighlightShadowFilter extends GPUImageFilter {
    private float shadows;

    public void setShadows(float shadows) {
        this.shadows = shadows;
    }
}
