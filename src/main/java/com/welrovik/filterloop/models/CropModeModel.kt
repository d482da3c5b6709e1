/*
 * Holds one crop option's selection flag, its name and an aspect-ratio mode that prints as a ratio
 * label.
 */
package com.welrovik.filterloop.models

class CropModeModel(
        var isSelected: Boolean,
        var name: String?,
        var cropMode: CropMode?) {

    enum class CropMode private constructor(private val text: String) {
        ORIGINAL("Original"),
        RATIO_1_1("1:1"),
        RATIO_10_8("10:8"),
        RATIO_4_3("4:3"),
        RATIO_7_5("7:5"),
        RATIO_6_4("6:4"),
        RATIO_16_9("16:9"),
        RATIO_8_10("8:10"),
        RATIO_3_4("3:4"),
        RATIO_5_7("5:7"),
        RATIO_4_6("4:6"),
        RATIO_9_16("9:16");

        /**
         * Returns the label instead of the constant name, so RATIO_16_9 prints as 16:9, and the
         * model's toString shows that label too.
         */
        override fun toString(): String {
            return text
        }
    }

    override fun toString(): String {
        return "CropModeModel{" +
                "isSelected=" + isSelected +
                ", name='" + name + '\'' +
                ", cropMode=" + cropMode +
                '}'
    }
}
