/*
 * Sets the font scale of the app's resources: applyLargeFont picks 1.5 when
 * AppConfig.isLargeFont() is true and 1.0 otherwise, and resetFontScale always targets 1.0. Both
 * methods work on a copy of the current configuration. They return early when the scale already
 * matches and otherwise push the new configuration with the existing display metrics.
 */
package fontscale

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics

import com.bridarex.baselib.base.AppConfig

object FontScaleHelper {

    fun applyLargeFont(context: Context) {
        try {
            var fontScale = 1.0f
            if (AppConfig.isLargeFont()) {
                fontScale = 1.5f
            }
            // The copy lets the new scale be set and compared without touching the live
            // configuration before updateConfiguration is called.
            val configuration = Configuration(context.resources.configuration)
            // Skips the resource update when nothing would change, for example when large font is
            // on and the scale is already 1.5.
            if (configuration.fontScale == fontScale) {
                return
            }
            configuration.fontScale = fontScale
            val metrics = context.resources.displayMetrics
            context.resources.updateConfiguration(configuration, metrics)
        } catch (e: Exception) {
            "setFontScale出现异常[${e.message}]"
        }
    }

    fun resetFontScale(context: Context) {
        try {
            val configuration = Configuration(context.resources.configuration)
            // When the scale is already 1.0, the update is skipped, so repeated resets cost
            // nothing.
            if (configuration.fontScale == 1.0f) {
                return
            }
            configuration.fontScale = 1.0f
            val metrics = context.resources.displayMetrics
            context.resources.updateConfiguration(configuration, metrics)
        } catch (e: Exception) {
            "setFontScale出现异常[${e.message}]"
        }

    }
}
