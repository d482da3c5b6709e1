// Stand-in for the modified GPUImage library: the colour lookup-table filter; the table is its second image.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageLookupFilter extends GPUImageTwoInputFilter {
}
