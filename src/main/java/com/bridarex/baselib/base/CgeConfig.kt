package com.bridarex.baselib.base

/**
 * The picture-edit effects, by filter position (FilterNames.NAMES), as CGE effect configs: none,
 * brighter, more contrast, more colourful, and the three together.
 */
val CGE_CONFIG = arrayOf(
    "",
    "@adjust brightness 0.1",
    "@adjust contrast 1.2",
    "@adjust saturation 1.3",
    "@adjust brightness 0.05 @adjust contrast 1.1 @adjust saturation 1.15"
)
