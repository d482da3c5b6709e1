// Stand-in for the modified GPUImage library: the color burn blend of a texture; renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageColorBurnBlendFilter extends GPUImageTwoInputFilter {
}
