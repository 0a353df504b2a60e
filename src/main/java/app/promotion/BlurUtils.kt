/*
 * On Android 12 (API 31) and later, blurs an image view with radius 20 in both directions and
 * lowers its alpha; on older versions the view is left unchanged.
 */
package app.promotion

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

fun AppCompatImageView.applyBlur(alpha: Float = 0.9f) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // 开启硬件加速
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // 创建模糊效果
        val blurEffect = RenderEffect.createBlurEffect(20f, 20f, Shader.TileMode.CLAMP)
        setRenderEffect(blurEffect)
        // 设置透明度
        setAlpha(alpha)
    }
}
