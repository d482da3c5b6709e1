// Stand-in for the modified GPUImage library: the view; shows the picture unfiltered in an ImageView, keeps the filter and paints the erase mask on touch.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Renders nothing itself: the filter is stored and handed to the GPUImage object, but the
 * ImageView only ever shows the raw bitmap, so filter changes and erasing never change what is
 * displayed, unlike the real view, which draws the filtered picture.
 */
public class GPUImageView extends FrameLayout {
    private static final int DEFAULT_MAX_TEXTURE_SIZE = 4096;
    private final GPUImage gpuImage;
    private final ImageView imageView;
    private GPUImageFilter filter = new GPUImageFilter();
    private GPUImage.ScaleType scaleType = GPUImage.ScaleType.CENTER_INSIDE;
    private Bitmap image;
    private Bitmap eraseMask;
    private boolean eraseEnabled;
    private float eraserSize = 0.5f;
    private float eraserHardness = 0.5f;

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gpuImage = new GPUImage(context);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        gpuImage.setFilter(filter);
        requestRender();
    }

    public void setImage(Bitmap bitmap, boolean clearEraseMask) {
        image = bitmap;
        gpuImage.setImage(bitmap);
        if (clearEraseMask) {
            clearEraseMask();
        }
        requestRender();
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        // Only stored here; the real view also passes the scale type on to its GPUImage, while
        // this ImageView keeps its own default scaling.
        this.scaleType = scaleType;
    }

    public void requestRender() {
        imageView.setImageBitmap(image);
    }

    public int getMaxTextureSizeOrDefault() {
        int size = gpuImage.getRenderer().getMaxTextureSize();
        return size > 0 ? size : DEFAULT_MAX_TEXTURE_SIZE;
    }

    public boolean isEraseEnabled() {
        return eraseEnabled;
    }

    public void setEraseEnabled(boolean eraseEnabled) {
        this.eraseEnabled = eraseEnabled;
    }

    public void setEraserSize(float eraserSize) {
        this.eraserSize = eraserSize;
    }

    public void setEraserHardness(float eraserHardness) {
        this.eraserHardness = eraserHardness;
    }

    public void clearEraseMask() {
        eraseMask = null;
        updateErase();
    }

    public void updateErase() {
        filter.setEraseBitmap(eraseMask);
        requestRender();
    }

    // While erasing, a touch paints a soft dot (radius from the size, solid core from the hardness) into the
    // image-sized mask at the touched image pixel.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!eraseEnabled || image == null) {
            return super.onTouchEvent(event);
        }
        if (eraseMask == null) {
            eraseMask = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        }
        float[] point = {event.getX() - imageView.getLeft(), event.getY() - imageView.getTop()};
        Matrix toImage = new Matrix();
        imageView.getImageMatrix().invert(toImage);
        toImage.mapPoints(point);
        float radius = 1f + eraserSize * 0.1f * Math.max(image.getWidth(), image.getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new RadialGradient(point[0], point[1], radius, new int[]{Color.WHITE, Color.WHITE, Color.TRANSPARENT},
                new float[]{0f, eraserHardness, 1f}, Shader.TileMode.CLAMP));
        new Canvas(eraseMask).drawCircle(point[0], point[1], radius, paint);
        updateErase();
        return true;
    }
}
