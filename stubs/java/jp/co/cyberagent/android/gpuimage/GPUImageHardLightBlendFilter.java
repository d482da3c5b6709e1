// Stand-in for the modified GPUImage library: the hard light blend of a texture; renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageHardLightBlendFilter extends GPUImageTwoInputFilter {
}
