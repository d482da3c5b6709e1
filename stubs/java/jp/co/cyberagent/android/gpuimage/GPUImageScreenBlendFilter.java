// Stand-in for the modified GPUImage library: the screen blend of a texture; renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageScreenBlendFilter extends GPUImageTwoInputFilter {
}
