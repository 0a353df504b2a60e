/*
 * Declares, as abstract methods only, the settings a styled text component reads: text metrics,
 * colours and truncation, icons and their size, container size, corners, elevation and background,
 * title, summary and hint text, factories for text and custom views, typefaces, and divider and
 * status heights. Each takes a Context, so an implementation can read resources and theme at call
 * time. With no default methods, an implementing class must supply every one.
 */
package ui.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * @Description TextStyleProvider
 */
public interface TextStyleProvider {
    float getLineHeightScale(Context context);
    int getPaddingStart(Context context);
    int getPaddingEnd(Context context);
    int getPaddingTop(Context context);
    int getTextGravity(Context context);
    int getMinHeight(Context context);
    int getTextMarginStart(Context context);
    int getTextMarginEnd(Context context);
    int getMaxLines(Context context);
    boolean isSingleLine(Context context);
    /**
     * ViewUtils.toTruncateAt turns an int code into this type and yields null for codes it does
     * not know.
     */
    TextUtils.TruncateAt getEllipsizeMode(Context context);
    float getTextScale(Context context);
    int getLineSpacing(Context context);
    int getTextAlpha(Context context);
    ColorStateList getTextColor(Context context);
    ColorStateList getHintColor(Context context);
    float getLetterSpacing(Context context);
    int getTextStrokeWidth(Context context);

    ColorStateList getIconTint(Context context);
    int getIconSize(Context context);
    int getDrawablePadding(Context context);
    Drawable getLeftDrawable(Context context);
    Drawable getRightDrawable(Context context);

    int getCornerRadius(Context context);
    int getMinWidth(Context context);
    int getMaxWidth(Context context);
    int getElevation(Context context);
    int getShadowRadius(Context context);
    Drawable getBackground(Context context);

    Drawable getIndicatorDrawable(Context context);
    Drawable getNavigationIcon(Context context);
    Drawable getCloseIcon(Context context);
    Drawable getDefaultBackground(Context context);

    CharSequence getTitleText(Context context);
    CharSequence getSummaryText(Context context);
    CharSequence getHintText(Context context);

    TextView createTextView(Context context);
    TextView createSubtitleView(Context context);
    TextView createActionView(Context context);
    View createCustomView(Context context);

    TextUtils.TruncateAt getTitleEllipsize(Context context);
    TextUtils.TruncateAt getSubtitleEllipsize(Context context);

    Typeface getTypeface(Context context, int style);
    Typeface getBoldTypeface(Context context, int style);
    Typeface getItalicTypeface(Context context, int style);
    int getDividerHeight(Context context);

    int getStatusHeight(Context context);
}
