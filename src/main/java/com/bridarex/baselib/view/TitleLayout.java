/*
 * Builds a title bar from a left, middle and right slot, each holding an image and a text child
 * inflated from a layout. init reads the custom XML attributes to set the background, drawables,
 * texts, sizes and colors, and the runtime setters apply the same choices later. showExclusively
 * makes a slot show either its text or its image. Registering a left or right listener makes this
 * view the click handler for both children of that slot, and onClick routes each click by view id
 * to the stored listener.
 */
package com.bridarex.baselib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridarex.baselib.R;

/**
 * 标题栏控件
 */

public class TitleLayout extends RelativeLayout implements View.OnClickListener {

    //定义接口
    public interface OnLeftViewClickListener {
        /**
         * Receives whichever left child was clicked, image or text, so the receiver can tell them
         * apart by id.
         */
        void onLeftViewClick(View leftView);
    }

    /**
     * Declares no callback method, so clicks on middle children reach onClick but are never passed
     * on.
     */
    public interface OnMiddleViewClickListener {
    }

    public interface OnRightViewClickListener {
        void onRightViewClick(View rightView);
    }

    /**
     * Assigned in init from the inflated layout, so they are non-null once any constructor
     * returns.
     */
    public ImageView leftImageView;
    public TextView leftTextView;

    public ImageView middleImageView;
    public TextView middleTextView;

    public ImageView rightImageView;
    public TextView rightTextView;

    /**
     * Set only through the setOnXxxViewClickListener methods; while null, onClick drops clicks for
     * that slot.
     */
    public OnLeftViewClickListener leftClickListener;
    public OnRightViewClickListener rightClickListener;

    /**
     * Each constructor chains down to the three-argument one, so init runs exactly once per
     * instance.
     */
    public TitleLayout(Context context) {
        this(context, null);
    }

    public TitleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * 将sp值转换为px值
     */
    public static int spToPx(Context context, float spValue) {
        // scaledDensity already includes the user's font scale. Adding 0.5 before the int cast
        // rounds positive values to nearest, e.g. 16sp at 3.0 gives 48.5, stored as 48.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    @SuppressLint("ResourceType")
    public final void init(Context context, AttributeSet attrs) {
        // Passing this as the root attaches the children straight to this RelativeLayout; it must
        // run before any findViewById below.
        LayoutInflater.from(context).inflate(R.layout.title_layout, this);

        // 获取默认颜色为黑色
        int defaultTextColor = context.getResources().getColor(R.color.basis_black);

        // 获取子View
        leftImageView = findViewById(R.id.iv_title_left);
        leftTextView = findViewById(R.id.tv_title_left);

        middleTextView = findViewById(R.id.tv_title_middle);
        middleImageView = findViewById(R.id.iv_title_middle);

        rightImageView = findViewById(R.id.iv_title_right);
        rightTextView = findViewById(R.id.tv_title_right);


        // 获取属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleLayout);

        // Read through the styleable so android:background set in XML is honored; when absent the
        // bar falls back to white.
        Drawable background = typedArray.getDrawable(R.styleable.TitleLayout_android_background);
        if (background == null) {
            // 若未设置背景颜色默认为白色
            setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            setBackground(background);
        }


        //左图
        Drawable LeftImageSrc = typedArray.getDrawable(R.styleable.TitleLayout_leftImageSrc);
        // The image is made visible only when a drawable is given; otherwise it keeps whatever
        // visibility the layout gave it.
        if (LeftImageSrc != null) {
            leftImageView.setImageDrawable(LeftImageSrc);
            leftImageView.setVisibility(View.VISIBLE);
        }

        //左文
        CharSequence leftTextViewText = typedArray.getText(R.styleable.TitleLayout_leftText);
        // Text is read after the image, so if XML sets both, the text wins: the image is first
        // made VISIBLE at the line above and then set GONE here.
        if (leftTextViewText != null) {
            leftTextView.setText(leftTextViewText);
            // 若左文本存在, 显示左文本并隐藏左图
            showExclusively(leftTextView, leftImageView);
        }

        // 左文字大小,默认16sp
        int leftTextSize = typedArray.getDimensionPixelSize(R.styleable.TitleLayout_leftTextSize, spToPx(context, 16));
        // getDimensionPixelSize already returns pixels, so the size is applied in PX to avoid
        // scaling it twice; with no attribute, 16sp at scaledDensity 2.0 gives 32px.
        leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize);

        // 若未设置左文字颜色, 默认为黑色
        ColorStateList leftTextColor = typedArray.getColorStateList(R.styleable.TitleLayout_leftTextColor);
        // A missing attribute yields null, so the black default is wrapped in a single-color state
        // list to share one setTextColor call.
        if (leftTextColor == null) {
            leftTextColor = ColorStateList.valueOf(defaultTextColor);
        }
        leftTextView.setTextColor(leftTextColor);


        //中图
        Drawable middleImageSrc = typedArray.getDrawable(R.styleable.TitleLayout_middleImageSrc);
        if (middleImageSrc != null) {
            middleImageView.setImageDrawable(middleImageSrc);
            middleImageView.setVisibility(View.VISIBLE);
        }

        //中文
        CharSequence middleTextText = typedArray.getText(R.styleable.TitleLayout_middleText);
        if (middleTextText != null) {
            middleTextView.setText(middleTextText);
            // 若中文本存在, 显示中文本并隐藏中图
            showExclusively(middleTextView, middleImageView);
        }

        // 中文字大小,默认18sp
        int middleTextSize = typedArray.getDimensionPixelSize(R.styleable.TitleLayout_middleTextSize,
                spToPx(context, 18));
        // The middle title defaults to 18sp rather than the 16sp used for the sides.
        middleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, middleTextSize);

        // 若未设置中文字颜色, 默认为黑色
        ColorStateList middleTextColor = typedArray.getColorStateList(R.styleable.TitleLayout_middleTextColor);
        if (middleTextColor == null) {
            middleTextColor = ColorStateList.valueOf(defaultTextColor);
        }
        middleTextView.setTextColor(middleTextColor);


        //右图
        Drawable rightImageSrc = typedArray.getDrawable(R.styleable.TitleLayout_rightImageSrc);
        if (rightImageSrc != null) {
            rightImageView.setImageDrawable(rightImageSrc);
            rightImageView.setVisibility(View.VISIBLE);
        }

        //右文
        CharSequence rightTextViewText = typedArray.getText(R.styleable.TitleLayout_rightText);
        if (rightTextViewText != null) {
            rightTextView.setText(rightTextViewText);
            // 若右文本存在, 显示右文本并隐藏右图
            showExclusively(rightTextView, rightImageView);
        }

        // 右文字大小,默认16sp
        int rightTextSize = typedArray.getDimensionPixelSize(R.styleable.TitleLayout_rightTextSize,
                spToPx(context, 16));
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightTextSize);

        // 若未设置右文字颜色, 默认为黑色
        ColorStateList rightTextColor = typedArray.getColorStateList(R.styleable.TitleLayout_rightTextColor);
        if (rightTextColor == null) {
            rightTextColor = ColorStateList.valueOf(defaultTextColor);
        }
        rightTextView.setTextColor(rightTextColor);
        // Recycled only after the last attribute read, since the array must not be used
        // afterwards.
        typedArray.recycle();///回收合理利用资源
    }

    /**
     * Always shows showView, but hides hideView with GONE only when it is VISIBLE. An INVISIBLE
     * hideView stays INVISIBLE and keeps its space in the layout.
     */
    public final void showExclusively(View showView, View hideView) {
        showView.setVisibility(View.VISIBLE);
        if (hideView.getVisibility() == View.VISIBLE) {
            hideView.setVisibility(View.GONE);
        }
    }

    public ImageView getLeftImageView() {
        return leftImageView;
    }

    public TextView getLeftTextView() {
        return leftTextView;
    }

    public ImageView getMiddleImageView() {
        return middleImageView;
    }

    public TextView getMiddleTextView() {
        return middleTextView;
    }

    public ImageView getRightImageView() {
        return rightImageView;
    }

    public TextView getRightTextView() {
        return rightTextView;
    }

    @Override
    public void onClick(View view) {
        // Children get this listener only through the setOnXxxViewClickListener methods, so only
        // those views' ids arrive here.
        int viewId = view.getId();
        // Either left child goes to the left listener; middle ids are excluded in the next branch
        // and fall through with no action.
        if (viewId == R.id.iv_title_left || viewId == R.id.tv_title_left) {
            if (null != leftClickListener) {
                leftClickListener.onLeftViewClick(view);
            }
        } else if (viewId != R.id.iv_title_middle && viewId != R.id.tv_title_middle
                && (viewId == R.id.iv_title_right || viewId == R.id.tv_title_right)) {
            // 中间控件没有点击回调
            if (null != rightClickListener) {
                // Like the left callback, passes the exact child that was clicked.
                rightClickListener.onRightViewClick(view);
            }
        }
    }

    /**
     * 左图设置图片资源并显示左图，隐藏左文
     *
     * @param resId 资源Id
     */
    public void setLeftImageResource(int resId) {
        // After setting the drawable, the image is shown and the left text set GONE, so a slot
        // never shows both through this setter.
        leftImageView.setImageResource(resId);
        // 显示左图相片并隐藏左文本
        showExclusively(leftImageView, leftTextView);
    }

    /**
     * 设置左文本并显示左文本，隐藏左图
     *
     * @param resId 资源Id
     */
    public void setLeftText(int resId) {
        // Resolves the string resource, then shows the text and hides the left image.
        leftTextView.setText(resId);
        // 显示左文本并隐藏左图像
        showExclusively(leftTextView, leftImageView);
    }

    public void setLeftText(CharSequence text) {
        leftTextView.setText(text);
        // 显示左文本并隐藏左图像
        showExclusively(leftTextView, leftImageView);
    }

    /**
     * 设置左标题栏文本颜色
     *
     * @param color 颜色
     */
    public void setLeftTextColor(int color) {
        // Replaces any color state list from XML with a single color.
        leftTextView.setTextColor(color);
    }

    /**
     * 设置左标题栏文本大小
     *
     * @param textSize 大小
     */
    public void setLeftTextSize(float textSize) {
        // The one-argument TextView form treats the value as sp, unlike init, which applies
        // pixels.
        leftTextView.setTextSize(textSize);
    }

    /**
     * 设置左标题栏文本大小
     *
     * @param unit     {@link TypedValue#COMPLEX_UNIT_DIP}
     * @param textSize 大小
     */
    public void setLeftTextSize(int unit, float textSize) {
        // unit may be any TypedValue COMPLEX_UNIT constant, e.g. COMPLEX_UNIT_PX to match how init
        // sizes the text.
        leftTextView.setTextSize(unit, textSize);
    }

    /**
     * 中图设置图片资源并显示中图，隐藏中文
     *
     * @param resId 资源Id
     */
    public void setMiddleImageResource(int resId) {
        // Shows the middle image and sets the middle text GONE if it was visible.
        middleImageView.setImageResource(resId);
        // 显示中图相片并隐藏中文本
        showExclusively(middleImageView, middleTextView);
    }

    /**
     * 设置中文本并显示中文本，隐藏中图
     *
     * @param resId 资源Id
     */
    public void setMiddleText(int resId) {
        middleTextView.setText(resId);
        // 显示中文本并隐藏中图像
        showExclusively(middleTextView, middleImageView);
    }

    public void setMiddleText(CharSequence text) {
        middleTextView.setText(text);
        // 显示中文本并隐藏中图像
        showExclusively(middleTextView, middleImageView);
    }

    /**
     * 设置中标题栏文本颜色
     *
     * @param color 颜色
     */
    public void setMiddleTextColor(int color) {
        middleTextView.setTextColor(color);
    }

    /**
     * 设置中标题栏文本大小
     *
     * @param textSize 大小
     */
    public void setMiddleTextSize(float textSize) {
        middleTextView.setTextSize(textSize);
    }

    /**
     * 设置中标题栏文本大小
     *
     * @param unit     {@link TypedValue#COMPLEX_UNIT_DIP}
     * @param textSize 大小
     */
    public void setMiddleTextSize(int unit, float textSize) {
        middleTextView.setTextSize(unit, textSize);
    }

    /**
     * Stores the listener and routes both left children to onClick; passing null leaves them
     * clickable but their clicks are dropped.
     */
    public void setOnLeftViewClickListener(OnLeftViewClickListener listener) {
        this.leftClickListener = listener;
        leftImageView.setOnClickListener(this);
        leftTextView.setOnClickListener(this);
    }

    /**
     * The listener argument is not kept. Both middle children are routed to onClick, which takes
     * no action for their ids.
     */
    public void setOnMiddleViewClickListener(OnMiddleViewClickListener listener) {
        middleImageView.setOnClickListener(this);
        middleTextView.setOnClickListener(this);
    }

    /**
     * Same pattern as the left slot: stores the listener, then makes this view the click handler
     * of both right children.
     */
    public void setOnRightViewClickListener(OnRightViewClickListener listener) {
        this.rightClickListener = listener;
        rightImageView.setOnClickListener(this);
        rightTextView.setOnClickListener(this);
    }

    /**
     * 设置右图并设为显示
     *
     * @param resId 资源Id
     */
    public void setRightImageResource(int resId) {
        // Shows the right image and sets the right text GONE if it was visible.
        rightImageView.setImageResource(resId);
        // 显示右图并隐藏右文本
        showExclusively(rightImageView, rightTextView);
    }

    /**
     * 设置右文本
     *
     * @param resId 资源Id
     */
    public void setRightText(int resId) {
        // Shows the right text and hides the right image, like the left and middle text setters.
        rightTextView.setText(resId);
        // 显示右文本并隐藏右图像
        showExclusively(rightTextView, rightImageView);
    }

    public void setRightText(CharSequence text) {
        rightTextView.setText(text);
        // 显示右文本并隐藏右图像
        showExclusively(rightTextView, rightImageView);
    }

    /**
     * 设置右标题栏文本颜色
     *
     * @param color 颜色
     */
    public void setRightTextColor(int color) {
        // Replaces any color state list set from XML with this single color.
        rightTextView.setTextColor(color);
    }

    /**
     * 设置右标题栏文本大小
     *
     * @param textSize 大小
     */
    public void setRightTextSize(float textSize) {
        // Interpreted as sp by TextView, not as the pixels init applies.
        this.rightTextView.setTextSize(textSize);
    }

    /**
     * 设置右标题栏文本大小
     *
     * @param unit     {@link TypedValue#COMPLEX_UNIT_DIP}
     * @param textSize 大小
     */
    public void setRightTextSize(int unit, float textSize) {
        // Passes the unit through unchanged, so COMPLEX_UNIT_PX gives the same sizing as init.
        this.rightTextView.setTextSize(unit, textSize);
    }
}
