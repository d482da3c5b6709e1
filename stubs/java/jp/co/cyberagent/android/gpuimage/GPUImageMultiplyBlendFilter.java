// Stand-in for the modified GPUImage library: the multiply blend of a texture; renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageMultiplyBlendFilter extends GPUImageTwoInputFilter {
}
