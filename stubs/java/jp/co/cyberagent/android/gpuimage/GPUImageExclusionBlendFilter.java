// Stand-in for the modified GPUImage library: the exclusion blend of a texture; renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExclusionBlendFilter extends GPUImageTwoInputFilter {
}
