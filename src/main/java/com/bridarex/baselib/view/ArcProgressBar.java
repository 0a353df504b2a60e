/*
 * Draws a round gauge: a grey background arc and a colored foreground arc that share one start
 * angle, an optional ring of tick marks, and optional value, suffix, unit and title text, all
 * sized from half the screen width. Construction reads XML attributes, sets the value-to-angle
 * ratio from maxValue, then builds every Paint and the arc geometry once in initPaints.
 * setCurrentValues turns a reading into an angle and starts a ValueAnimator whose listener writes
 * animatedAngle. onDraw reads that field and calls invalidate at its end, so the view is redrawn
 * while the angle moves. setType chooses the colors and decides whether later readings are
 * converted.
 */
package com.bridarex.baselib.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.bridarex.baselib.R;
import com.bridarex.baselib.util.ScreenUtils;

public class ArcProgressBar extends View {

    /**
     * Hex color strings that initPaints parses with Color.parseColor; they are public, static and
     * mutable, so a change reaches only paints built afterwards.
     */
    public static final class ColorConstants {
        public static String grayColor = "#676767";
        public static String blueColor = "#4096FF";

        public static String getGrayColor() {
            return grayColor;
        }

        public static String getBlueColor() {
            return blueColor;
        }
    }

    /**
     * All false unless attributes set them; the one-argument constructor skips readAttributes, so
     * none of these optional parts draw.
     */
    public boolean needTitle, needContent, needUnit, needDial;
    public String title, unit;
    /**
     * Snapshot of animatedAngle taken when a new value arrives, used as the start of the next
     * animation.
     */
    public float previousAngle;

    public Paint backPaint;
    public Paint frontPaint;

    public RectF arcBounds;

    /**
     * Arc diameter in pixels; initPaints replaces this default with half the screen width.
     */
    public int diameter = 500;

    public int backColor;
    /**
     * Angles follow Canvas.drawArc, in degrees clockwise from 3 o'clock: 135 starts at the lower
     * left and a 270 sweep ends at the lower right, leaving the bottom quarter open.
     */
    public float startAngle = 135f;
    public float totalAngle = 270f;
    public float animatedAngle = 0f;
    public float maxValue = 100f;
    public float currentValue = 0f;
    /**
     * Degrees per unit of value, totalAngle / maxValue; 270 / 100 gives 2.7, so a value of 50
     * spans 135 degrees. Only setMaxValues sets it.
     */
    public float angleRatio;
    /**
     * Field initializers run after the View superclass constructor returns, so getContext()
     * already works inside dpToPx here.
     */
    public float backWidth = dpToPx(15);
    public float frontWidth = dpToPx(10);

    public Paint valuePaint;
    public float valueTextSize = dpToPx(50);

    public Paint degreePaint;
    public float degreeTextSize = dpToPx(15);

    public Paint unitPaint;
    public float hintTextSize = dpToPx(15);

    public Paint titlePaint;
    public float unitTextSize = dpToPx(13);

    public Paint dialPaint;
    public float dialPadding = dpToPx(13);
    public float tickLength = dpToPx(5);
    public final int padding = dpToPx(8);
    public float centerX;
    public float centerY;
    public PaintFlagsDrawFilter drawFilter;
    public Matrix matrix;
    /**
     * 0 marks Fahrenheit input and a °F suffix; any other value gives a ℃ suffix.
     */
    public int unitType;

    public ValueAnimator animator;
    /**
     * The number exactly as passed to setCurrentValues, shown as text; currentValue instead holds
     * the converted, offset value that drives the arc.
     */
    public float displayValue = 0.0f;
    public int aniSpeed = 1000;
    public boolean enabled = true;
    /**
     * Mode 1 draws a degree suffix and converts readings, mode 2 draws a percent suffix; any other
     * value draws no value text.
     */
    public int type = 1;


    /**
     * No attributes here, so maxValue keeps 100 and the ratio is set directly; animatedAngle stays
     * 0 until setCurrentValues is called.
     */
    public ArcProgressBar(Context paramContext) {
        super(paramContext, null);
        setMaxValues(maxValue);
        initPaints();
    }

    public ArcProgressBar(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet, 0);
        // Attributes must be read first because initPaints copies backWidth, frontWidth and
        // backColor into the paints and the arc bounds.
        readAttributes(paramContext, paramAttributeSet);
        initPaints();
    }

    public ArcProgressBar(Context paramContext, AttributeSet paramAttributeSet,
                          int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        readAttributes(paramContext, paramAttributeSet);
        initPaints();
    }

    /**
     * Rounds half away from zero: 15 dp at density 2.75 gives 41.25 + 0.5, truncated to 41.
     */
    public final int dpToPx(float dp) {
        return (int) (dp * (getContext().getResources().getDisplayMetrics()).density + ((dp >= 0) ? 0.5f : -0.5f));
    }

    public final void readAttributes(Context paramContext,
                                     AttributeSet paramAttributeSet) {
        TypedArray paramTypedArray = paramContext.obtainStyledAttributes(
                paramAttributeSet, R.styleable.ArcProgressBar);
        // Read before setMaxValues runs below, so the ratio uses the attribute's sweep rather than
        // the 270 default.
        totalAngle = paramTypedArray.getInteger(
                R.styleable.ArcProgressBar_total_engle, 270);
        backWidth = paramTypedArray.getDimension(
                R.styleable.ArcProgressBar_back_width,
                dpToPx(15));
        backColor = paramTypedArray.getColor(
                R.styleable.ArcProgressBar_back_color,
                Color.BLACK);
        frontWidth = paramTypedArray.getDimension(
                R.styleable.ArcProgressBar_front_width,
                dpToPx(15));

        needTitle = paramTypedArray.getBoolean(
                R.styleable.ArcProgressBar_is_need_title, false);
        needContent = paramTypedArray.getBoolean(
                R.styleable.ArcProgressBar_is_need_content, false);
        needUnit = paramTypedArray.getBoolean(R.styleable.ArcProgressBar_is_need_unit,
                false);
        needDial = paramTypedArray.getBoolean(R.styleable.ArcProgressBar_is_need_dial,
                false);

        unit = paramTypedArray.getString(R.styleable.ArcProgressBar_string_unit);
        title = paramTypedArray.getString(R.styleable.ArcProgressBar_string_title);
        currentValue = paramTypedArray.getFloat(
                R.styleable.ArcProgressBar_current_value, 0.0f);
        maxValue = paramTypedArray.getFloat(
                R.styleable.ArcProgressBar_max_value, 100.0f);
        aniSpeed = paramTypedArray.getInteger(
                R.styleable.ArcProgressBar_ani_speed, 1000);
        unitType = paramTypedArray.getInteger(
                R.styleable.ArcProgressBar_unit, 0);
        // setMaxValues must come first because setCurrentValues multiplies by angleRatio; at this
        // point type still holds its default 1, so the initial value goes through the temperature
        // conversion.
        setMaxValues(maxValue);
        setCurrentValues(currentValue, unitType);
        paramTypedArray.recycle();
    }

    private int getScreenWidth() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public final void initPaints() {
        // Integer math: a 1080 px wide screen gives 540.
        diameter = getScreenWidth() * 3 / 6;
        arcBounds = new RectF();
        // Each side is inset by the tick band (dialPadding), the gap (padding) and half the
        // stroke, since strokes are centered on the path. At density 3 on a 1080 px screen with
        // front_width unset: 39 + 22.5 + 24 = 85.5 on the left and 540 + 85.5 = 625.5 on the
        // right.
        arcBounds.top = dialPadding + frontWidth / 2 + padding;
        arcBounds.left = dialPadding + frontWidth / 2 + padding;
        arcBounds.right = diameter + dialPadding + frontWidth / 2 + padding;
        arcBounds.bottom = diameter + dialPadding + frontWidth / 2 + padding;
        // Half of the size onMeasure reports: (78 + 45 + 540 + 48) / 2 = 355.5 in the example
        // above, which is also the midpoint of arcBounds.
        centerX = (dialPadding * 2 + frontWidth + diameter + padding * 2) / 2f;
        centerY = (dialPadding * 2 + frontWidth + diameter + padding * 2) / 2f;

        dialPaint = new Paint();
        dialPaint.setColor(Color.parseColor(ColorConstants.getBlueColor()));

        backPaint = new Paint();
        backPaint.setAntiAlias(true);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(backWidth);
        backPaint.setColor(backColor);
        backPaint.setStrokeCap(Paint.Cap.ROUND);

        // No color is set here; until setType runs, this paint, valuePaint and degreePaint keep
        // Paint's default black.
        frontPaint = new Paint();
        frontPaint.setAntiAlias(true);
        frontPaint.setStyle(Paint.Style.STROKE);
        frontPaint.setStrokeCap(Paint.Cap.ROUND);
        frontPaint.setStrokeWidth(frontWidth);

        valuePaint = new Paint();
        valuePaint.setTextSize(valueTextSize);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setFakeBoldText(true);

        degreePaint = new Paint();
        degreePaint.setTextSize(degreeTextSize);
        degreePaint.setTextAlign(Paint.Align.CENTER);

        unitPaint = new Paint();
        // setHintSize only stores the size, so the paint must be given hintTextSize right after:
        // 15 dp for a Chinese locale and 12 dp otherwise.
        if (ScreenUtils.isChineseLocale(getContext())) {
            setHintSize(dpToPx(15));
            unitPaint.setTextSize(hintTextSize);
        } else {
            setHintSize(dpToPx(12));
            unitPaint.setTextSize(hintTextSize);
        }
        unitPaint.setFakeBoldText(true);
        unitPaint.setColor(getResources().getColor(R.color.basis_text_v2_gray));
        unitPaint.setTextAlign(Paint.Align.CENTER);

        titlePaint = new Paint();
        titlePaint.setTextSize(unitTextSize);
        titlePaint.setColor(Color.parseColor(ColorConstants.getGrayColor()));
        titlePaint.setTextAlign(Paint.Align.CENTER);

        drawFilter = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        matrix = new Matrix();
    }

    /**
     * Reverses the value-to-angle mapping so currentValue follows the animation in value units;
     * this only writes fields, and the redraw comes from the invalidate at the end of onDraw.
     */
    public final void updateAnimatedValue(ValueAnimator animation) {
        animatedAngle = (Float) animation.getAnimatedValue();
        currentValue = animatedAngle / angleRatio;
    }

    /**
     * Each call builds and starts a new animator from previous to current over speed milliseconds.
     */
    public final void animateValue(float previous, float current, int speed) {
        animator = ValueAnimator.ofFloat(previous, current);
        animator.setDuration(speed);
        animator.setTarget(animatedAngle);
        animator.addUpdateListener(animation -> updateAnimatedValue(animation));
        animator.start();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        // Forty steps of 9 degrees make exactly 360, so the canvas ends back at its starting
        // rotation before the arcs are drawn without save or restore.
        if (needDial) {
            for (int i = 0; i < 40; i++) {
                // Tick i sits 9 * i degrees clockwise from 12 o'clock; skipping 16 through 24
                // leaves the bottom gap, so ticks 15 (135°) and 25 (225°) meet the arc ends and 31
                // ticks are drawn.
                if (i <= 15 || i >= 25) {
                    dialPaint.setStrokeWidth(dpToPx(1));
                    // A vertical tick above the center that sits past the arc radius, half the
                    // stroke and the padding, centered within the dialPadding band: it is inset
                    // (dialPadding - tickLength) / 2 and is tickLength long.
                    canvas.drawLine(centerX,
                            centerY - diameter / 2 - frontWidth / 2 - padding - (dialPadding - tickLength) / 2,
                            centerX,
                            centerY - diameter / 2 - frontWidth / 2 - padding - (dialPadding - tickLength) / 2 - tickLength,
                            dialPaint);
                }
                canvas.rotate(9,
                        centerX,
                        centerY);
            }
        }
        // The full background sweep is drawn first so the progress arc, from the same start angle,
        // paints over it.
        canvas.drawArc(arcBounds, startAngle, totalAngle, false, backPaint);
        canvas.drawArc(arcBounds, startAngle, animatedAngle, false, frontPaint);
        if (needContent) {
            if (type == 1) {
                // String.valueOf of a float always has a decimal part, so 68 becomes "68.0".
                String value = String.valueOf(displayValue);
                canvas.drawText(value, centerX, centerY + valueTextSize / 3, valuePaint);
                if (unitType == 0) {
                    // The suffix moves right as the text grows: "68.0" (4 characters) puts it 60
                    // dp from center and "100.0" (5 characters) puts it 70 dp from center; the
                    // vertical offset of 25 is raw pixels.
                    if (value.length() == 1) {
                        canvas.drawText("°F", centerX + dpToPx(45), centerY - 25, degreePaint);
                    } else if (value.length() == 2) {
                        canvas.drawText("°F", centerX + dpToPx(50), centerY - 25, degreePaint);
                    } else if (value.length() == 3 || value.length() == 4) {
                        canvas.drawText("°F", centerX + dpToPx(60), centerY - 25, degreePaint);
                    } else {
                        canvas.drawText("°F", centerX + dpToPx(70), centerY - 25, degreePaint);
                    }
                } else {
                    if (value.length() == 1) {
                        canvas.drawText("℃", centerX + dpToPx(45), centerY - 25, degreePaint);
                    } else if (value.length() == 2) {
                        canvas.drawText("℃", centerX + dpToPx(50), centerY - 25, degreePaint);
                    } else if (value.length() == 3 || value.length() == 4) {
                        canvas.drawText("℃", centerX + dpToPx(60), centerY - 25, degreePaint);
                    } else {
                        canvas.drawText("℃", centerX + dpToPx(70), centerY - 25, degreePaint);
                    }
                }
            } else if (type == 2) {
                String value = String.valueOf(displayValue);
                canvas.drawText(value, centerX, centerY + valueTextSize / 3, valuePaint);
                if (value.length() == 1) {
                    canvas.drawText("%", centerX + dpToPx(45), centerY - 25, degreePaint);
                } else if (value.length() == 2) {
                    canvas.drawText("%", centerX + dpToPx(50), centerY - 25, degreePaint);
                } else if (value.length() == 3 || value.length() == 4) {
                    canvas.drawText("%", centerX + dpToPx(60), centerY - 25, degreePaint);
                } else {
                    canvas.drawText("%", centerX + dpToPx(70), centerY - 25, degreePaint);
                }
            }
        }
        // The unit sits 1.25 text heights below the center (2 / 1.6) and the title two thirds of a
        // text height above it.
        if (needUnit) {
            canvas.drawText(unit, centerX, centerY + valueTextSize * 2 / 1.6f, unitPaint);
        }
        if (needTitle) {
            canvas.drawText(title, centerX, centerY - valueTextSize * 2 / 3, titlePaint);
        }
        // Requests the next frame after every draw, which is what makes the animator's field
        // updates visible.
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always reports a square of the same size used for
        // centerX and centerY.
        setMeasuredDimension((int) (dialPadding * 2 + frontWidth + diameter + padding * 2),
                (int) (dialPadding * 2 + frontWidth + diameter + padding * 2));
    }

    public void setAniSpeed(int paramInt) {
        this.aniSpeed = paramInt;
    }

    public void setBgArcWidth(int paramInt) {
        this.backWidth = paramInt;
    }

    public void setCurrentValues(float paramFloat, int type) {
        displayValue = paramFloat;
        // this.type is the display mode and the parameter type is the unit; only mode 1 converts.
        // Example: 68 with unit 0 becomes (68 - 32) * 5/9 = 20, plus 20 gives 40, which at 2.7
        // degrees per unit sweeps 108 degrees while the text still shows 68.0.
        if (this.type == 1) {
            if (type == 0) {
                // Fahrenheit to Celsius
                paramFloat = (float) ((paramFloat - 32f) * 0.5555555555555556);
            }
            // The offset also applies to Celsius input: 25 with unit 1 becomes 45, or 121.5
            // degrees.
            paramFloat = paramFloat + 20f;
        }
        currentValue = paramFloat;
        unitType = type;
        previousAngle = animatedAngle;
        float currentAngle = currentValue * angleRatio;
        animateValue(previousAngle, currentAngle, aniSpeed);
    }

    /**
     * Only the field changes; arcBounds and the centers keep what initPaints computed, while
     * onMeasure and the tick positions read the new diameter.
     */
    public void setDiameter(int paramInt) {
        this.diameter = dpToPx(paramInt);
    }

    public void setHintSize(int paramInt) {
        this.hintTextSize = paramInt;
    }

    /**
     * Later values use the new ratio, but the angle already drawn is not rescaled until
     * setCurrentValues runs again.
     */
    public void setMaxValues(float paramFloat) {
        this.maxValue = paramFloat;
        angleRatio = (totalAngle / maxValue);
    }

    public void setProgressWidth(int paramInt) {
        this.frontWidth = paramInt;
    }

    public void setTextSize(int paramInt) {
        this.valueTextSize = paramInt;
    }

    /**
     * Call before setCurrentValues when mode 2 is wanted, because the conversion choice is made
     * when the value is set and is not redone here.
     */
    public void setType(int type) {
        this.type = type;
        if (type == 1) {
            frontPaint.setColor(getResources().getColor(R.color.calibration_tem_progress_color));
            dialPaint.setColor(getResources().getColor(R.color.progress_tem_degree_color));
            degreePaint.setColor(getResources().getColor(R.color.calibration_tem_progress_color));
            valuePaint.setColor(getResources().getColor(R.color.calibration_tem_progress_color));
        } else {
            frontPaint.setColor(getResources().getColor(R.color.calibration_hum_progress_color));
            dialPaint.setColor(getResources().getColor(R.color.progress_hum_degree_color));
            degreePaint.setColor(getResources().getColor(R.color.calibration_hum_progress_color));
            valuePaint.setColor(getResources().getColor(R.color.calibration_hum_progress_color));
        }
    }

    public void setUnit(String paramString) {
        this.unit = paramString;
        invalidate();
    }

    private void setIsNeedTitle(boolean paramBoolean) {
        this.needTitle = paramBoolean;
    }

    private void setIsNeedDial(boolean paramBoolean) {
        this.needDial = paramBoolean;
    }

    private void setIsNeedUnit(boolean paramBoolean) {
        this.needUnit = paramBoolean;
    }

    private void setTitle(String paramString) {
        this.title = paramString;
    }
}
