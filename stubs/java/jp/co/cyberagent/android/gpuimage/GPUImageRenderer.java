// Stand-in for the modified GPUImage library: the renderer; with no GL context the maximum texture size is unknown (0).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageRenderer {
    public int getMaxTextureSize() {
        return 0;
    }
}
