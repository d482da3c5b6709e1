// Stand-in for the modified GPUImage library: the soft light blend of a texture; renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSoftLightBlendFilter extends GPUImageTwoInputFilter {
}
