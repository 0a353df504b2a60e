/*
 * Static helpers for TextView and Drawable styling. getAbsoluteGravity turns START or END into
 * LEFT or RIGHT for the view's layout direction before getCompoundDrawable and setCompoundDrawable
 * pick a side. setDrawableBounds must run before setCompoundDrawable, because the TextView call it
 * makes uses the drawable's existing bounds. toTruncateAt produces the modes that setEllipsizeMode
 * applies.
 */
package ui.drawable;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * @Description ViewUtils
 */
public final class ViewUtils {

    /**
     * True as soon as the text is non-empty or any of the four compound drawables is set; false
     * only when neither holds.
     */
    public static boolean hasTextOrDrawable(TextView textView) {
        if (!TextUtils.isEmpty(textView.getText())) {
            return true;
        }
        Drawable[] drawables = textView.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                return true;
            }
        }
        return false;
    }
    /**
     * Codes outside 1 to 4, such as 0, give null, which setEllipsizeMode passes on to turn
     * ellipsizing off.
     */
    public static TextUtils.TruncateAt toTruncateAt(int mode) {
        switch (mode) {
            case 1:
                return TextUtils.TruncateAt.START;
            case 2:
                return TextUtils.TruncateAt.MIDDLE;
            case 3:
                return TextUtils.TruncateAt.END;
            case 4:
                return TextUtils.TruncateAt.MARQUEE;
            default:
                // 默认不处理
                return null;
        }
    }

    /**
     * Example: START in a right-to-left layout resolves to RIGHT, in left-to-right to LEFT.
     */
    public static int getAbsoluteGravity(View view, int gravity) {
        return Gravity.getAbsoluteGravity(gravity, view.getResources().getConfiguration().getLayoutDirection());
    }

    public static Drawable getDrawable2(Context context, int drawableId) {
        return context.getResources().getDrawable(drawableId, context.getTheme());
    }

    /**
     * The switch matches the whole value, so a combined gravity such as LEFT|CENTER_VERTICAL falls
     * to the default and returns null; the array order is left, top, right, bottom.
     */
    public static Drawable getCompoundDrawable(TextView textView, int gravity) {
        Drawable[] drawables = textView.getCompoundDrawables();
        switch (getAbsoluteGravity(textView, gravity)) {
            case Gravity.LEFT:
                return drawables[0];
            case Gravity.RIGHT:
                return drawables[2];
            case Gravity.TOP:
                return drawables[1];
            case Gravity.BOTTOM:
                return drawables[3];
            default:
                return null;
        }
    }
    /**
     * BOLD maps to DEFAULT_BOLD, ITALIC and BOLD_ITALIC to the matching default style, and any
     * other value to DEFAULT.
     */
    public static Typeface getTypeface(int style) {
        switch (style) {
            case Typeface.BOLD:
                return Typeface.DEFAULT_BOLD;
            case Typeface.ITALIC:
                // fall through
            case Typeface.BOLD_ITALIC:
                return Typeface.defaultFromStyle(style);
            case Typeface.NORMAL:
            default:
                return Typeface.DEFAULT;
        }
    }


    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * 设置 Drawable 的边界
     *
     * @param drawable Drawable 资源
     * @param width    设置宽度，如果为负数或者为0时，则根据Drawable原有尺寸计算
     * @param height   设置高度，如果为负数或者为0时，则根据Drawable原有尺寸计算
     */
    public static void setDrawableBounds(Drawable drawable, int width, int height) {
        // 为空时直接返回
        if (drawable == null) {
            return;
        }
        if (width <= 0 && height <= 0) {
            // 防止宽高为负数的时候
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return;
        }
        if (width > 0 && height > 0) {
            drawable.setBounds(0, 0, width, height);
            return;
        }
        // Exactly one side is positive here. Example: width 48, height 0, intrinsic 24 by 12 gives
        // bounds 48 by 12*48/24 = 24; integer division truncates.
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth <= 0) {
            drawableWidth = width;
        }
        if (drawableHeight <= 0) {
            drawableHeight = height;
        }

        // 只给出一边时按原有宽高比计算另一边
        if (width > 0) {
            drawable.setBounds(0, 0, width, drawableHeight * width / drawableWidth);
        } else {
            drawable.setBounds(0, 0, drawableWidth * height / drawableHeight, height);
        }
    }

    /**
     * 设置着色
     *
     * @param drawable Drawable 资源
     * @param color    着色颜色,0表示不着色
     */
    public static void tintDrawable(Drawable drawable, int color) {
        // 为空时直接返回
        if (drawable == null) {
            return;
        }
        if (color == 0) {
            return;
        }
        // Mutating first keeps the filter on this drawable instead of reaching others loaded from
        // the same resource; SRC_IN keeps the drawable's alpha shape and fills it with the color.
        drawable.mutate();
        drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_IN));
    }
    /**
     * 设置前景
     */
    public static void setForegroundDrawable(View view, Drawable drawable) {
        view.setForeground(drawable);
    }

    /**
     * Sets the one resolved side and clears the other three; an unmatched gravity clears all four.
     */
    public static void setCompoundDrawable(TextView textView, Drawable drawable, int gravity) {
        switch (getAbsoluteGravity(textView, gravity)) {
            case Gravity.LEFT:
                textView.setCompoundDrawables(drawable, null, null, null);
                return;
            case Gravity.RIGHT:
                textView.setCompoundDrawables(null, null, drawable, null);
                return;
            case Gravity.TOP:
                textView.setCompoundDrawables(null, drawable, null, null);
                return;
            case Gravity.BOTTOM:
                textView.setCompoundDrawables(null, null, null, drawable);
                return;
            default:
                textView.setCompoundDrawables(null, null, null, null);
        }
    }

    public static void setEllipsizeMode(TextView textView, TextUtils.TruncateAt mode) {
        // Returns early when the mode is unchanged, including null to null.
        if (textView.getEllipsize() == mode) {
            return;
        }
        textView.setEllipsize(mode);
        // A marquee scrolls only while the view is selected or focused, hence both flags;
        // switching away from MARQUEE later leaves them set.
        if (mode == TextUtils.TruncateAt.MARQUEE) {
            if (!textView.isSelected()) {
                textView.setSelected(true);
            }
            if (!textView.isFocusable()) {
                textView.setFocusable(true);
            }
            // 无限滚动
            textView.setMarqueeRepeatLimit(-1);
        }
    }
}
