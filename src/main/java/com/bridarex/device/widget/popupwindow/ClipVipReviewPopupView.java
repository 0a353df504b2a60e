/*
 * Bottom popup that plays a PAG animation from filePath in an endless loop and reports a tap on
 * its confirm text to the listener. The layout is picked from the animation's shape: wider than
 * tall uses the baby layout, otherwise the chair layout.
 */
package com.bridarex.device.widget.popupwindow;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lxj.xpopup.core.BottomPopupView;
import com.bridarex.device.R;

import listener.ClickListener;

import org.libpag.PAGFile;
import org.libpag.PAGView;

public class ClipVipReviewPopupView extends BottomPopupView {
    public Context context;
    public final String filePath;
    public PAGView pagView;
    public final ClickListener listener;

    public ClipVipReviewPopupView(Context context, String filePath, ClickListener listener) {
        super(context);
        this.context = context;
        this.filePath = filePath;
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化点击事件
        TextView tv_confirm = findViewById(R.id.tv_confirm);

        pagView = findViewById(R.id.pagView);

        // Loads the file again here; getImplLayoutId has already loaded it once to choose the
        // layout.
        pagView.setComposition(PAGFile.Load(filePath));
        // 设置动画循环次数
        pagView.setRepeatCount(Integer.MAX_VALUE);
        // 开始播放
        if (!pagView.isPlaying()) {
            pagView.play();
        }

        // The confirm tap passes the view with 0 and null to the listener; the popup itself does
        // not close here.
        tv_confirm.setOnClickListener(this::onConfirmClick);
    }


    @Override
    public void onDismiss() {
        super.onDismiss();
    }

    private void onConfirmClick(View v) {
        if (listener != null) {
            listener.onViewClick(v,0,null);
        }
    }


    @Override
    public int getImplLayoutId() {
        // Width is compared with height, so a square animation counts as not wider and gets the
        // chair layout.
        PAGFile pagFile = PAGFile.Load(filePath);
        if (pagFile.width() > pagFile.height()) {
            return R.layout.popup_clip_vip_review_baby;
        } else {
            return R.layout.popup_clip_vip_review_chair;
        }
    }

    @Override
    public int getMaxHeight() {
        return super.getMaxHeight();
    }

    @Override
    public void beforeDismiss() {
        super.beforeDismiss();
        // pagView stays null until onCreate has assigned it, hence the check before stopping playback.
        if (pagView != null && pagView.isPlaying()) {
            pagView.stop();
        }
    }


}
