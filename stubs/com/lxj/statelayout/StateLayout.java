// Stand-in for StateLayout (com.lxj.statelayout), which no registry serves. Plain form: a frame
// whose first child is the content; the loading, empty and error views are inflated from the
// layouts named by the XML attributes sl_loadingLayoutId / sl_emptyLayoutId / sl_errorLayoutId
// (a plain progress bar or text when none is named), and show...() makes one of them visible.
package com.lxj.statelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StateLayout extends FrameLayout {

    private int loadingLayoutId;
    private int emptyLayoutId;
    private int errorLayoutId;
    private View contentView;
    private View loadingView;
    private View emptyView;
    private View errorView;

    public StateLayout(Context context) {
        this(context, null);
    }

    public StateLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                // Only the three layout attributes are read, matched by name in any namespace;
                // StateLayout's other sl_ attributes have no effect in this stub.
                if ("sl_loadingLayoutId".equals(name)) loadingLayoutId = attrs.getAttributeResourceValue(i, 0);
                if ("sl_emptyLayoutId".equals(name)) emptyLayoutId = attrs.getAttributeResourceValue(i, 0);
                if ("sl_errorLayoutId".equals(name)) errorLayoutId = attrs.getAttributeResourceValue(i, 0);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) contentView = getChildAt(0);
        loadingView = addStateView(loadingLayoutId, null);
        emptyView = addStateView(emptyLayoutId, "No data");
        errorView = addStateView(errorLayoutId, "Load failed");
        show(contentView);
    }

    private View addStateView(int layoutId, String text) {
        View view;
        if (layoutId != 0) {
            view = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        } else if (text == null) {
            view = new ProgressBar(getContext());
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return view;
        } else {
            TextView textView = new TextView(getContext());
            textView.setText(text);
            textView.setGravity(Gravity.CENTER);
            view = textView;
        }
        addView(view);
        return view;
    }

    private void show(View shown) {
        for (View view : new View[]{contentView, loadingView, emptyView, errorView}) {
            if (view != null) view.setVisibility(view == shown ? VISIBLE : GONE);
        }
    }

    public StateLayout showLoading() {
        show(loadingView);
        return this;
    }

    public StateLayout showContent() {
        show(contentView);
        return this;
    }

    public StateLayout showEmpty() {
        show(emptyView);
        return this;
    }

    public StateLayout showError() {
        show(errorView);
        return this;
    }

    public View getEmptyView() {
        return emptyView;
    }

    public View getErrorView() {
        return errorView;
    }
}
