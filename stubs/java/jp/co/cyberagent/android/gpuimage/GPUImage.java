// Stand-in for the modified GPUImage library: holds an image and a filter and returns the image unfiltered.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    private final GPUImageRenderer renderer = new GPUImageRenderer();
    private Bitmap image;
    private GPUImageFilter filter;

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void deleteImage() {
        image = null;
    }

    public Bitmap getBitmapWithFilterApplied() {
        return image.copy(image.getConfig(), true);
    }

    public GPUImageRenderer getRenderer() {
        return renderer;
    }

    public enum ScaleType { CENTER_INSIDE }
}
