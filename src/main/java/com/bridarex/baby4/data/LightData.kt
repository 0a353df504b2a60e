package com.bridarex.baby4.data

/**
 * The night light's state as the camera's GET_PWM_LED / SET_PWM_LED reply carries it: enable (1 on),
 * mode (0 manual), color (the colour-temperature colour, see light.ColorTempTable) and light (brightness, 0-100).
 */
data class LightData(
    var enable: Int = 0,
    var mode: Int = 0,
    var color: Int = 0,
    var light: Int = 0
)
