// Stand-in for the modified GPUImage library: the color dodge blend of a texture; renders nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageColorDodgeBlendFilter extends GPUImageTwoInputFilter {
}
