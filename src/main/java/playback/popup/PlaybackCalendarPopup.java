/*
 * Keeps one shared popup that anchors a BabyPlaybackCalendarPopupView to a view and passes it the
 * selection listener and the popup state callback. show() builds the popup view without making it
 * appear. dismissPopup() shows a built but hidden popup when destroyOnDismiss is false, either
 * directly or after a delay through dismissDelayed(). dismiss() destroys a visible popup and
 * clears the shared instance.
 */
package playback.popup;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import popup.PopupConfig;

import com.lxj.xpopup.core.BasePopupView;
import com.landador.obvera.view.popup.BabyPlaybackCalendarPopupView;

import com.lxj.xpopup.interfaces.SimpleCallback;

import java.util.List;

public class PlaybackCalendarPopup {
    public static PlaybackCalendarPopup instance;
    public BasePopupView popupView;

    public Context context;
    public boolean destroyOnDismiss;

    public PlaybackCalendarPopup(Context context) {
        this.context = context;
        // popupView is still null here, so this only clears the static instance before getInstance
        // assigns it.
        dismiss();
    }

    /**
     * 获取该类的实例
     */
    public static PlaybackCalendarPopup getInstance(Context context) {
        if (instance == null) {
            synchronized (PlaybackCalendarPopup.class) {
                if (instance == null) {
                    instance = new PlaybackCalendarPopup(context);
                }
            }
        }
        return instance;
    }

    /**
     * popup销毁
     */
    public void dismiss() {
        // A popup that is built but not visible is not destroyed here; only the reference is
        // dropped.
        if (popupView != null && popupView.isShow()) {
            popupView.destroy();
        }
        popupView = null;
        instance = null;
    }

    /**
     * Popup是否正在显示
     * @return true-正在显示
     */
    public boolean isShowing() {
        return popupView != null && popupView.isShow();
    }


    /**
     * 创建Popup
     */
    public PlaybackCalendarPopup show(View atView, int[] selectedDate, List<String> markedDates, CalendarSelectListener listener, SimpleCallback stateListener) {
        BabyPlaybackCalendarPopupView calendarPopupView = new BabyPlaybackCalendarPopupView(context, false, selectedDate, markedDates, listener);
        popupView = new PopupConfig.PopupBuilder(context)
                .shadowBackground(false)
                .destroyOnDismiss(false)
                .atView(atView)
                .setPopupCallback(stateListener)
                .asCustom(calendarPopupView);
        return this;
    }

    /**
     * Popup未显示时，根据destroyOnDismiss决定是否销毁
     */
    public void dismissPopup() {
        // Acts only while the popup is not visible. With destroyOnDismiss set, it destroys the
        // popup and clears both references; otherwise it shows the popup.
        if (popupView != null && !popupView.isShow()) {
            if (destroyOnDismiss) {
                popupView.destroy();
                popupView = null;
                instance = null;
            } else {
                popupView.show();
            }
        }
    }

    /**
     * 延迟一段时间之后执行dismissPopup
     */
    public void dismissDelayed(long delayTime) {
        // With destroyOnDismiss set, nothing is scheduled. The no-argument Handler binds to the
        // calling thread's Looper, so the caller's thread needs one; e.g. 500 runs dismissPopup
        // about half a second later.
        if (destroyOnDismiss) {
            return;
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissPopup();
            }
        }, delayTime);
    }

}
