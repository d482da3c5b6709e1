/*
 * Screen-blends the primary and secondary textures with output alpha fixed at 1.0, appending its
 * shader code to the parent's; for example, channels of 0.5 and 0.5 give 1 − 0.5 × 0.5 = 0.75.
 */
package jp.co.cyberagent.android.gpuimage

class GPUImageColorEdgeFilter : GPUImageTwoInputFilter() {

    override fun additionFragmentInitialization() = super.additionFragmentInitialization() +
            "uniform lowp int blendType; \n"

    // Screen blend of the two input textures
    override fun fragmentTransformation() = super.fragmentTransformation() +
            "vec4 transform() \n{ \n    vec4 c1 = texture2D(inputImageTexture, textureCoordinate);\n    vec4 c2 = loadSecondaryTexture(inputImageTexture2, textureCoordinate2);\n\n        return vec4(vec3(1.0) - (vec3(1.0)-c2.rgb) * (vec3(1.0)-c1.rgb), 1.0) ;\n}"

    /**
     * Copies intensity, hue, invert and texture orientation so the duplicate renders the same as
     * this filter.
     */
    override fun newInstance(): GPUImageTwoInputFilter {
        val newInstance = GPUImageColorEdgeFilter()
        newInstance.intensity = intensity
        newInstance.hue = hue
        newInstance.invert = invert
        newInstance.configureTexture(rotation,isFlipHorizontal,isFlipVertical)
        return newInstance
    }



}
