// Stand-in for the modified GPUImage library: the lighten blend of a texture; renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageLightenBlendFilter extends GPUImageTwoInputFilter {
}
