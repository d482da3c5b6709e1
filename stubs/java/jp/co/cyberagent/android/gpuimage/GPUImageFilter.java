// Stand-in for the modified GPUImage library: a filter that keeps the settings it is given; no GL, it renders nothing.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageFilter {
    private float intensity = 1f;
    private Bitmap eraseBitmap;

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public Bitmap getEraseBitmap() {
        return eraseBitmap;
    }

    public void setEraseBitmap(Bitmap eraseBitmap) {
        this.eraseBitmap = eraseBitmap;
    }

    public boolean canBeErased() {
        return true;
    }

    public boolean canBeAppliedByPart() {
        return true;
    }

    public GPUImageFilter newInstance() {
        GPUImageFilter filter = new GPUImageFilter();
        filter.setIntensity(intensity);
        return filter;
    }

    public void recycle() {
        eraseBitmap = null;
    }

    public String additionFragmentInitialization() {
        return "";
    }

    public String fragmentTransformation() {
        return "vec4 transform() { return texture2D(inputImageTexture, textureCoordinate); }\n";
    }

    protected void onInit() {
    }

    public void onInitialized() {
    }

    public void onOutputSizeChanged(int width, int height) {
    }

    /**
     * This is always 0 here; the library returns the linked GL program handle created at init.
     */
    public int getProgram() {
        return 0;
    }

    /**
     * This sets no uniform here, unlike the library.
     */
    protected void setFloat(int location, float value) {
    }

    protected void setFloatVec2(int location, float[] value) {
    }
}
