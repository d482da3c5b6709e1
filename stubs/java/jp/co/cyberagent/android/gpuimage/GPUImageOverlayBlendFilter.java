// Stand-in for the modified GPUImage library: the overlay blend of a texture; renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageOverlayBlendFilter extends GPUImageTwoInputFilter {
}
