/*
 * Maps each adjustment mode to a GPUImage filter and to a small adjuster that turns a 0–100 slider
 * value into that filter's parameter. The constructor picks the adjuster subclass matching the
 * mode and binds it to the filter object held by the enum constant. Callers then check canAdjust
 * or isCurves, call adjust with a percentage, and apply getFilter to the image. Because the
 * filters live in enum constants, every FilterAdjuster built for the same mode shares and mutates
 * one filter object. Percentages outside 0–100 are not clamped and extrapolate linearly.
 */
package com.welrovik.filterloop.models;

import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.GPUImageBeautyFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowTintFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSkinToneFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVibranceFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.GpuImageChromaticFilterV3;

public class FilterAdjuster {
    private final Adjuster<? extends GPUImageFilter> adjuster;

    /**
     * Every AdjustMode constant has a branch, so the adjuster stays null only when adjustType
     * itself is null.
     */
    public FilterAdjuster(AdjustMode adjustType) {
        if (adjustType == AdjustMode.Sharpen) {
            adjuster = new SharpnessAdjuster().filter(adjustType.filter);
        } else if (adjustType == AdjustMode.Contrast) {
            adjuster = new ContrastAdjuster().filter(adjustType.filter);
        } else if (adjustType == AdjustMode.Brightness) {
            adjuster = new BrightnessAdjuster().filter(adjustType.filter);
        } else if (adjustType == AdjustMode.Hue) {
            adjuster = new HueAdjuster().filter(adjustType.filter);
        } else if (adjustType == AdjustMode.Saturation) {
            adjuster = new SaturationAdjuster().filter(adjustType.filter);
        } else if (adjustType == AdjustMode.Exposure) {
            adjuster = new ExposureAdjuster().filter(adjustType.filter);
        } else if (adjustType == AdjustMode.Vignette) {
            adjuster = new VignetteAdjuster().filter(adjustType.filter);
        } else if (adjustType == AdjustMode.Temperature) {
            adjuster = new WhiteBalanceAdjuster().filter(adjustType.filter);
        } else if (adjustType == AdjustMode.Vibrance) {
            adjuster = new VibranceAdjuster().filter(adjustType.filter);
        } else if (adjustType == AdjustMode.Shadows) {
            adjuster = new ShadowAdjuster().filter(adjustType.filter);
        } else if (adjustType == AdjustMode.Highlights) {
            adjuster = new HighlightAdjuster().filter(adjustType.filter);
        } else if (adjustType == AdjustMode.Curves) {
            adjuster = new CurvesAdjuster().filter(adjustType.filter);
        } else if (adjustType == AdjustMode.Tone) {
            adjuster = new ToneAdjuster().filter(adjustType.filter);
        } else if (adjustType == AdjustMode.SkinTone) {
            adjuster = new SkinToneAdjuster().filter(adjustType.filter);
        } else if (adjustType == AdjustMode.Beautify) {
            adjuster = new BeautifyAdjuster().filter(adjustType.filter);
        } else if (adjustType == AdjustMode.Chromatic) {
            adjuster = new ChromaticAdjuster().filter(adjustType.filter);
        } else {
            adjuster = null;
        }
    }

    /**
     * Unlike the other accessors, this has no null guard, so it needs a FilterAdjuster built with
     * a non-null mode.
     */
    public GPUImageFilter getFilter() {
        return adjuster.getFilter();
    }

    public boolean isCurves() {
        return adjuster != null && adjuster.isCurves();
    }

    public boolean canAdjust() {
        return adjuster != null && adjuster.canAdjust();
    }

    public void adjust(int intensity) {
        if (adjuster != null) {
            adjuster.adjust(intensity);
        }
    }

    public Adjuster<? extends GPUImageFilter> getAdjuster() {
        return adjuster;
    }

    /**
     * Each constant creates its filter once, when the enum is initialized. Highlights and Shadows
     * use the same filter class but get separate instances, so their settings do not mix.
     */
    public enum AdjustMode {
        Chromatic(new GpuImageChromaticFilterV3()),
        Beautify(new GPUImageBeautyFilter()),

        Brightness(new GPUImageBrightnessFilter()),
        Contrast(new GPUImageContrastFilter()),
        Exposure(new GPUImageExposureFilter()),
        Hue(new GPUImageHueFilter()),
        Saturation(new GPUImageSaturationFilter()),
        Sharpen(new GPUImageSharpenFilter()),
        Temperature(new GPUImageWhiteBalanceFilter()),
        Vibrance(new GPUImageVibranceFilter()),
        /**
         * Vignette centred at (0.5, 0.5) with a black colour, start 0.3 and end 0.75.
         * VignetteAdjuster later overrides only the start.
         */
        Vignette(new GPUImageVignetteFilter(new PointF(.5f, .5f), new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f)),

        SkinTone(new GPUImageSkinToneFilter()),
        Highlights(new GPUImageHighlightShadowTintFilter()),
        Shadows(new GPUImageHighlightShadowTintFilter()),
        Curves(new GPUImageToneCurveFilter()),
        Tone(new GPUImageHighlightShadowFilter());

        private GPUImageFilter filter;

        AdjustMode(GPUImageFilter filter) {
            this.filter = filter;
        }

        @Override
        public String toString() {
            return name();
        }
    }

    /**
     * The private constructor and inner-class form mean only the adjusters nested in
     * FilterAdjuster can extend this.
     */
    public abstract class Adjuster<T extends GPUImageFilter> {
        private T filter;

        private Adjuster() {
        }

        /**
         * The cast is unchecked. A filter of the wrong class passes here and fails only when a
         * subclass uses getFilter as T, which is why the constructor pairs each mode's filter with
         * its matching subclass.
         */
        public Adjuster<T> filter(GPUImageFilter filter) {
            this.filter = (T) filter;
            return this;
        }

        public T getFilter() {
            return this.filter;
        }

        public abstract void adjust(int percentage);

        /**
         * Linear from start at 0 to end at 100. For example, SkinToneAdjuster's range(50, 1.0f,
         * -1.0f) is (-2) * 50 / 100 + 1 = 0.
         */
        protected float range(final int percentage, final float start, final float end) {
            return (end - start) * percentage / 100.0f + start;
        }

        /**
         * Reversed direction: gives end at 0 and start at 100. Calls that pass an int percentage
         * with double bounds land here, so VibranceAdjuster's range(p, 2.0, -2.0) is -2 + 4 * p /
         * 100, running from -2 at 0 to 0 at 50 to 2 at 100.
         */
        protected float range(final float percentage, final double start, final double end) {
            return (float) (end - (end - start) * percentage / 100.0f);
        }

        /**
         * Integer division truncates, so range(33, 0, 10) is 330 / 100 = 3.
         */
        protected int range(final int percentage, final int start, final int end) {
            return (end - start) * percentage / 100 + start;
        }

        public boolean canAdjust() {
            return true;
        }

        public boolean isCurves() {
            return false;
        }

    }

    /**
     * canAdjust is false, so callers can tell there is no slider to drive. The filter is applied
     * as created, and adjust changes nothing.
     */
    private class ChromaticAdjuster extends Adjuster<GpuImageChromaticFilterV3> {
        @Override
        public void adjust(int percentage) {
        }

        @Override
        public boolean canAdjust() {
            return false;
        }
    }

    private class SkinToneAdjuster extends Adjuster<GPUImageSkinToneFilter> {
        @Override
        public void adjust(int percentage) {
            // Runs from 1 at 0% to -1 at 100%, which is the reverse direction of the slider.
            float skinToneAdjust = range(percentage, 1.0f, -1.0f);
            getFilter().setSkinToneAdjust(skinToneAdjust);
        }
    }

    private class ToneAdjuster extends Adjuster<GPUImageHighlightShadowFilter> {
        @Override
        public void adjust(int percentage) {
            // Drives only the shadows setting of the highlight/shadow filter, from 0 to 1.
            float shadow = range(percentage, 0.0f, 1.0f);
            getFilter().setShadows(shadow);
        }
    }

    /**
     * Public so callers can cast getAdjuster() when isCurves() is true. Curves are shaped through
     * the control-point setters, not through adjust.
     */
    public class CurvesAdjuster extends Adjuster<GPUImageToneCurveFilter> {
        @Override
        public void adjust(int percentage) {
        }

        public void setRgbCompositeControlPoints(PointF[] points) {
            getFilter().setRgbCompositeControlPoints(points);
        }

        public void setRedControlPoints(PointF[] points) {
            getFilter().setRedControlPoints(points);
        }

        public void setGreenControlPoints(PointF[] points) {
            getFilter().setGreenControlPoints(points);
        }

        public void setBlueControlPoints(PointF[] points) {
            getFilter().setBlueControlPoints(points);
        }

        @Override
        public boolean isCurves() {
            return true;
        }
    }

    private class ShadowAdjuster extends Adjuster<GPUImageHighlightShadowTintFilter> {
        @Override
        public void adjust(int percentage) {
            // Only the shadow tint intensity changes here. The Highlights mode has its own filter
            // instance, so moving this slider leaves the highlight tint as it was.
            float shadow = range(percentage, 0.0f, 1.0f);
            getFilter().setShadowTintIntensity(shadow);
        }
    }

    private class HighlightAdjuster extends Adjuster<GPUImageHighlightShadowTintFilter> {
        @Override
        public void adjust(int percentage) {
            float highlightTintIntensity = range(percentage, 0.0f, 1.0f);
            getFilter().setHighlightTintIntensity(highlightTintIntensity);
        }
    }

    private class VibranceAdjuster extends Adjuster<GPUImageVibranceFilter> {
        @Override
        public void adjust(final int percentage) {
            // Uses the reversed double overload: 0% gives -2 and 100% gives 2.
            getFilter().setVibrance(range(percentage, 2.0, -2.0));
        }
    }

    private class BeautifyAdjuster extends Adjuster<GPUImageBeautyFilter> {
        @Override
        public void adjust(final int percentage) {
            getFilter().setBeautyLevel(range(percentage, 0.0f, 1.0f));
        }
    }

    private class WhiteBalanceAdjuster extends Adjuster<GPUImageWhiteBalanceFilter> {
        @Override
        public void adjust(int percentage) {
            // Maps 0–100 to a temperature of 2000–8000, so 50% gives 5000.
            float temp = range(percentage, 2000.0f, 8000.0f);
            getFilter().setTemperature(temp);
        }
    }

    private class VignetteAdjuster extends Adjuster<GPUImageVignetteFilter> {
        @Override
        public void adjust(final int percentage) {
            // Moves the start from 0.75 at 0% down to 0 at 100%, while the end stays at the 0.75
            // set in the enum.
            getFilter().setVignetteStart(range(percentage, 0.75f, 0.0f));
        }
    }

    private class ExposureAdjuster extends Adjuster<GPUImageExposureFilter> {
        @Override
        public void adjust(final int percentage) {
            // Spans -5 to 5, so 50% gives exposure 0.
            getFilter().setExposure(range(percentage, -5f, 5.0f));
        }
    }

    private class SaturationAdjuster extends Adjuster<GPUImageSaturationFilter> {
        @Override
        public void adjust(final int percentage) {
            // Spans 0 to 2, so 50% gives saturation 1.
            getFilter().setSaturation(range(percentage, 0.0f, 2.0f));
        }
    }

    private class BrightnessAdjuster extends Adjuster<GPUImageBrightnessFilter> {
        @Override
        public void adjust(final int percentage) {
            // Spans -1 to 1, so 50% gives brightness 0.
            getFilter().setBrightness(range(percentage, -1f, 1.0f));
        }
    }

    private class ContrastAdjuster extends Adjuster<GPUImageContrastFilter> {
        @Override
        public void adjust(final int percentage) {
            // Spans 0.5 to 1.5, so 50% gives contrast 1.0.
            getFilter().setContrast(range(percentage, 0.5f, 1.5f));
        }
    }

    private class HueAdjuster extends Adjuster<GPUImageHueFilter> {
        @Override
        public void adjust(final int percentage) {
            // Spans the full 0 to 360 hue circle, so 25% gives 90.
            getFilter().setHue(range(percentage, 0.0f, 360.0f));
        }
    }

    private class SharpnessAdjuster extends Adjuster<GPUImageSharpenFilter> {
        @Override
        public void adjust(final int percentage) {
            // Spans -4 to 4, so 50% gives sharpness 0.
            getFilter().setSharpness(range(percentage, -4.0f, 4.0f));
        }
    }
}
