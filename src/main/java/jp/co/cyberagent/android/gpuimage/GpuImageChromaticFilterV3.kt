/*
 * Applies a two-pass GPU effect that leaves a central disc sharp and alters the area outside it.
 * The first pass splits the colour channels by sampling red, green and blue at shifted
 * coordinates. The second pass box-blurs the first pass's result. Each pass blends its effect with
 * the unchanged pixel by distance from the image centre. The group's properties forward each
 * change to the matching uniform in the inner filters, and onInitialized pushes all of them again
 * once the shader programs exist.
 */
package jp.co.cyberagent.android.gpuimage

import android.graphics.Bitmap
import android.opengl.GLES20

class GpuImageChromaticFilterV3 : GPUImageFilterGroup() {
    private val rgb = ChromaticRGB()
    private val blur = ChromaticBlur()

    /**
     * Offsets are in texture coordinates and subtracted from both x and y. On a 1000-pixel-wide
     * output, 0.0078 moves blue sampling about 7.8 pixels along each axis.
     */
    var rOffset = -0.0016000001f
        set(value) {
            field = value
            rgb.rOffset = rOffset
        }

    var gOffset = 0.0024000006f
        set(value) {
            field = value
            rgb.gOffset = value
        }

    var bOffset = 0.0078f
        set(value) {
            field = value
            rgb.bOffset = value
        }

    /**
     * Shared by both passes so their blend regions coincide; this 0.42 replaces the inner filters'
     * 0.26 default during onInitialized.
     */
    var discRadius = 0.42f
        set(value) {
            field = value
            blur.discRadius = value
            rgb.discRadius = value
        }

    /**
     * The transition band spans discRadius ± 0.3·borderSize. With defaults that is 0.12 to 0.72
     * from centre, so a corner (distance about 0.707) gets t ≈ 0.998, almost the full effect.
     */
    var borderSize = 1.0f
        set(value) {
            field = value
            blur.borderSize = value
            rgb.borderSize = value
        }

    /**
     * Each blur step is blurIntensity·5 output pixels, so 0.37 gives 1.85 pixels per step and a
     * sample window from −7.4 to +5.55 pixels.
     */
    var blurIntensity = .37f
        set(value) {
            field = value
            blur.blurIntensity = value
        }

    /**
     * Insertion order fixes pass order: channel split first, then blur.
     */
    init {
        addFilter(rgb)
        addFilter(blur)
    }

    /**
     * Values assigned before the inner filters were initialized are re-sent here, after each inner
     * onInit has looked up its uniform locations.
     */
    override fun onInitialized() {
        super.onInitialized()

        rgb.rOffset = rOffset
        rgb.gOffset = gOffset
        rgb.bOffset = bOffset
        rgb.discRadius = discRadius
        rgb.borderSize = borderSize
        blur.discRadius = discRadius
        blur.borderSize = borderSize
        blur.blurIntensity = blurIntensity
    }

    /**
     * Builds a fresh group with its own inner filters and copies each public parameter through the
     * setters, which forward them again.
     */
    override fun newInstance(): GPUImageFilterGroup {
        return GpuImageChromaticFilterV3().apply {
            rOffset = this@GpuImageChromaticFilterV3.rOffset
            gOffset = this@GpuImageChromaticFilterV3.gOffset
            bOffset = this@GpuImageChromaticFilterV3.bOffset
            discRadius = this@GpuImageChromaticFilterV3.discRadius
            borderSize = this@GpuImageChromaticFilterV3.borderSize
            blurIntensity = this@GpuImageChromaticFilterV3.blurIntensity
        }
    }

    /**
     * Passes the bitmap to every inner filter rather than handling it at group level.
     */
    override fun setEraseBitmap(eraseBitmap: Bitmap?) {
        filters?.forEach {
            it.setEraseBitmap(eraseBitmap)
        }
    }

    override fun canBeAppliedByPart(): Boolean {
        return false
    }

    /**
     * Fragment pass that composes one output colour from three separately offset texture reads,
     * faded in outside the disc.
     */
    private class ChromaticRGB : GPUImageFilter() {
        private var rOffsetLoaction: Int = 0
        private var gOffsetLocatin: Int = 0
        private var bOffsetLocation: Int = 0

        // Disc parameter for calculating vignette
        private var discRadiusLocation: Int = 0
        private var borderSizeLocation: Int = 0

        var rOffset = 0f
            set(value) {
                field = value
                setFloat(rOffsetLoaction, rOffset)
            }

        var gOffset = 0f
            set(value) {
                field = value
                setFloat(gOffsetLocatin, gOffset)
            }

        var bOffset = 0f
            set(value) {
                field = value
                setFloat(bOffsetLocation, bOffset)
            }

        var discRadius = 0.26f
            set(value) {
                field = value
                setFloat(discRadiusLocation, discRadius)
            }

        var borderSize = 1.0f
            set(value) {
                field = value
                setFloat(borderSizeLocation, borderSize)
            }


        override fun newInstance(): GPUImageFilter {
            return ChromaticRGB().apply {
                bOffset = this@ChromaticRGB.bOffset
                borderSize = this@ChromaticRGB.borderSize
                discRadius = this@ChromaticRGB.discRadius
                gOffset = this@ChromaticRGB.gOffset
                rOffset = this@ChromaticRGB.rOffset
                intensity = this@ChromaticRGB.intensity
            }
        }

        override fun onInit() {
            super.onInit()

            // Names must match the uniforms declared in additionFragmentInitialization; an
            // unmatched name yields location −1.
            rOffsetLoaction = GLES20.glGetUniformLocation(program, "rOffset")
            gOffsetLocatin = GLES20.glGetUniformLocation(program, "gOffset")
            bOffsetLocation = GLES20.glGetUniformLocation(program, "bOffset")
            borderSizeLocation = GLES20.glGetUniformLocation(program, "borderSize")
            discRadiusLocation = GLES20.glGetUniformLocation(program, "discRadius")
        }

        /**
         * Uploads the current property values once the program is ready, covering values set
         * before the locations were known.
         */
        override fun onInitialized() {
            super.onInitialized()

            setFloat(rOffsetLoaction, rOffset)
            setFloat(gOffsetLocatin, gOffset)
            setFloat(bOffsetLocation, bOffset)
            setFloat(borderSizeLocation, borderSize)
            setFloat(discRadiusLocation, discRadius)
        }

        override fun additionFragmentInitialization(): String {
            return """ uniform float rOffset;
 uniform float gOffset;
 uniform float bOffset;
 uniform float discRadius;
 uniform float borderSize;
"""
        }

        /**
         * Because a float is subtracted from a vec2, each offset shifts both axes equally. The
         * result keeps alpha at 1.0. Example: at distance 0.1 from centre with the group defaults,
         * dist is below 0.12, so t is 0 and the original pixel is returned unchanged.
         */
        override fun fragmentTransformation(): String {
            return """vec4 transform()
{
    vec2 uv = textureCoordinate.xy;
    vec2 disc_center = vec2(0.5, 0.5);
    vec4 rValue = texture2D(inputImageTexture, uv - rOffset);
    vec4 gValue = texture2D(inputImageTexture, uv - gOffset);
    vec4 bValue = texture2D(inputImageTexture, uv - bOffset);
    vec4 outChr = vec4(rValue.r, gValue.g, bValue.b, 1.0);
    vec4 bkg_color=texture2D(inputImageTexture,uv);
    uv -= disc_center;

    float dist = sqrt(dot(uv, uv));
    float t = smoothstep(discRadius - borderSize * 0.3, discRadius + borderSize * 0.3, dist);
    return mix(bkg_color,outChr, t);
}"""
        }
    }

    /**
     * Fragment pass that averages a grid of neighbouring texels, shown only outside the disc with
     * the same smoothstep blend as the channel pass.
     */
    private class ChromaticBlur : GPUImageFilter() {
        var discRadius = 0.26f
            set(value) {
                field = value
                setFloat(discRadiusLocation, discRadius)
            }

        private var discRadiusLocation: Int = 0


        var borderSize = 1.0f
            set(value) {
                field = value
                setFloat(borderSizeLocation, borderSize)
            }

        private var borderSizeLocation: Int = 0

        var blurIntensity = .36f
            set(value) {
                field = value
                setFloat(blurIntensityLocation, blurIntensity)
            }

        private var blurIntensityLocation: Int = 0
        /**
         * Receives the output size in pixels. It is set only from onOutputSizeChanged, not from
         * onInitialized.
         */
        private var sizesLocation: Int = 0

        override fun newInstance(): GPUImageFilter {
            return ChromaticBlur().apply {
                intensity = this@ChromaticBlur.intensity
                borderSize = this@ChromaticBlur.borderSize
                discRadius = this@ChromaticBlur.discRadius
                blurIntensity = this@ChromaticBlur.blurIntensity
            }
        }

        /**
         * The shader divides by these sizes to turn pixel steps into texture-coordinate steps. For
         * example, a width of 1080 makes one step unit 1/1080.
         */
        override fun onOutputSizeChanged(width: Int, height: Int) {
            super.onOutputSizeChanged(width, height)

            setFloatVec2(
                sizesLocation, floatArrayOf(
                    width.toFloat(),
                    height.toFloat()
                )
            )
        }

        override fun onInit() {
            super.onInit()

            borderSizeLocation = GLES20.glGetUniformLocation(program, "borderSize")
            discRadiusLocation = GLES20.glGetUniformLocation(program, "discRadius")
            blurIntensityLocation = GLES20.glGetUniformLocation(program, "blurIntensity")
            sizesLocation = GLES20.glGetUniformLocation(program, "sizes")
        }

        override fun onInitialized() {
            super.onInitialized()

            setFloat(borderSizeLocation, borderSize)
            setFloat(discRadiusLocation, discRadius)
            setFloat(blurIntensityLocation, blurIntensity)
        }

        /**
         * With jump 1.0 and pointRange 4.0, each loop runs from −4 to 3, giving 8 values. That is
         * an 8×8 grid, at most 64 samples per pixel.
         */
        override fun additionFragmentInitialization(): String {
            return """ uniform float discRadius;
 uniform float borderSize;
 uniform float blurIntensity;
 uniform vec2 sizes;
 const float jump = 1.0;
 
// Number of points around the current point
const float pointRange = 4.0; 
varying highp vec2 blurCoordinates[9];
"""
        }

        /**
         * Samples falling outside [0, 1] are skipped and the sum is divided by the number actually
         * taken, so pixels near the image edges average fewer texels instead of darkening. The
         * count is never zero because the u = v = 0 sample is the pixel's own in-range coordinate.
         */
        override fun fragmentTransformation(): String {
            return """vec4 blur() {
    vec4 color = vec4(0, 0, 0, 0);
    vec2 point;
    int count = 0;
  
    // Calculate the total color intensity around the pixel
    // In this case we are calculating pixel intensity around 10 pixels
    for(float u = -pointRange; u < pointRange ; u+=jump) {
        for(float v = -pointRange ; v < pointRange ; v+=jump) {
            point.x = textureCoordinate.x  + u * (1.0 / sizes.x) * blurIntensity * 5.0;
            point.y = textureCoordinate.y  + v * (1.0 / sizes.y) * blurIntensity * 5.0;
             
            // If the point is within the range[0, 1]
            if (point.y >= 0.0 && point.x >= 0.0 &&
                point.y <= 1.0 && point.x <= 1.0 ) {
                ++count;
                color += texture2D(inputImageTexture, point.xy);
            }
        }
    }
     
    // Take the average intensity for the region
    color = color / float(count);
  
    return vec4(color.xyz, 1.0);
}
vec4 transform()
{
    vec2 uv = textureCoordinate.xy;
    vec2 disc_center = vec2(0.5, 0.5);
    vec4 outChr = blur();
    vec4 bkg_color=texture2D(inputImageTexture,uv);
    uv -= disc_center;

    float dist = sqrt(dot(uv, uv));
    float t = smoothstep(discRadius - borderSize * 0.3, discRadius + borderSize * 0.3, dist);
    return mix(bkg_color,outChr, t);
}"""
        }
    }
}
