// Stand-in for TitleBar (com.hjq.bar), which no registry serves. Plain form: a bar with a left
// view, a centred title and a right view (TextViews that may carry an icon), set from the XML
// attributes title, leftTitle, rightTitle, leftIcon and rightIcon or by code; clicks go to the
// OnTitleBarListener.
package com.hjq.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TitleBar extends FrameLayout {

    private final TextView leftView;
    private final TextView titleView;
    private final TextView rightView;
    private OnTitleBarListener listener;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
        // The left view starts empty in this stub; TitleBar shows a back arrow there by default
        // until leftIcon is set to null.
        leftView = addTextView(Gravity.START | Gravity.CENTER_VERTICAL, padding);
        titleView = addTextView(Gravity.CENTER, padding);
        titleView.setTextSize(16);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        rightView = addTextView(Gravity.END | Gravity.CENTER_VERTICAL, padding);
        leftView.setOnClickListener(v -> {
            if (listener != null) listener.onLeftClick(this);
        });
        titleView.setOnClickListener(v -> {
            if (listener != null) listener.onTitleClick(this);
        });
        rightView.setOnClickListener(v -> {
            if (listener != null) listener.onRightClick(this);
        });
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            int attrId = attrs.getAttributeNameResource(i);
            if (attrId == 0) continue;
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attrId});
            // Only these five attributes are read; TitleBar also takes text colours and sizes, a
            // bottom line and a bar style from XML, and this stub ignores them.
            switch (attrs.getAttributeName(i)) {
                case "title": setTitle(a.getText(0)); break;
                case "leftTitle": leftView.setText(a.getText(0)); break;
                case "rightTitle": rightView.setText(a.getText(0)); break;
                case "leftIcon": setLeftIcon(a.getDrawable(0)); break;
                case "rightIcon": setRightIcon(a.getDrawable(0)); break;
                default: break;
            }
            a.recycle();
        }
    }

    private TextView addTextView(int gravity, int padding) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding, 0, padding, 0);
        view.setCompoundDrawablePadding(padding / 2);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity));
        return view;
    }

    public TitleBar setOnTitleBarListener(OnTitleBarListener listener) {
        this.listener = listener;
        return this;
    }

    public TitleBar setTitle(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    public TitleBar setTitle(int id) {
        return setTitle(getResources().getString(id));
    }

    public TitleBar setLeftIcon(Drawable drawable) {
        leftView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        return this;
    }

    public TitleBar setRightIcon(Drawable drawable) {
        rightView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
        return this;
    }

    public TitleBar setRightIcon(int id) {
        return setRightIcon(id == 0 ? null : getContext().getDrawable(id));
    }

    public TextView getLeftView() {
        return leftView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getRightView() {
        return rightView;
    }
}
