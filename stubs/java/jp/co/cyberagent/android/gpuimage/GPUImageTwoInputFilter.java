// Stand-in for the modified GPUImage library: a filter with a second (texture) image; keeps its texture settings.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageTwoInputFilter extends GPUImageFilter {
    private Bitmap bitmap;
    private int hue = 360;
    private boolean invert;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * This only keeps the reference; the library also uploads the bitmap as the second GL texture.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getHue() {
        return hue;
    }

    public void setHue(int hue) {
        this.hue = hue;
    }

    public boolean getInvert() {
        return invert;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    public boolean isInverted() {
        return invert;
    }

    public void setInverted(boolean inverted) {
        invert = inverted;
    }

    public void configureTexture(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    public void setTextureRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    public void setTextureFlipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
    }

    public void setTextureFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
    }

    @Override
    public GPUImageTwoInputFilter newInstance() {
        GPUImageTwoInputFilter filter;
        try {
            filter = getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        filter.setIntensity(getIntensity());
        filter.setBitmap(bitmap);
        filter.setHue(hue);
        filter.setInvert(invert);
        filter.configureTexture(rotation, flipHorizontal, flipVertical);
        return filter;
    }

    @Override
    public String additionFragmentInitialization() {
        return super.additionFragmentInitialization()
                + "varying highp vec2 textureCoordinate2;\nuniform sampler2D inputImageTexture2;\n";
    }

    @Override
    public String fragmentTransformation() {
        return "vec4 loadSecondaryTexture(sampler2D t, vec2 c) { return texture2D(t, c); }\n";
    }
}
