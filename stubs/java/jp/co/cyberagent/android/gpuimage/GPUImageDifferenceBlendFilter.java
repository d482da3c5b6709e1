// Stand-in for the modified GPUImage library: the difference blend of a texture; renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageDifferenceBlendFilter extends GPUImageTwoInputFilter {
}
