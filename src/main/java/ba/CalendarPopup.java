package ba;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.bridarex.babypro.view.popup.BabyProPlaybackCalendarPopupView;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.SimpleCallback;

import java.util.List;

import playback.popup.CalendarSelectListener;

/**
 * The compact playback calendar of the babypro pages: one popup at a time, attached under a view.
 * show builds it; setDelay shows it after the given delay.
 */
public class CalendarPopup {
    public static CalendarPopup instance;
    public BasePopupView popupView;
    public Context context;

    public CalendarPopup(Context context) {
        this.context = context;
    }

    public static CalendarPopup of(Context context) {
        if (instance == null) {
            instance = new CalendarPopup(context);
        }
        return instance;
    }

    public void dismiss() {
        if (popupView != null && popupView.isShow()) {
            popupView.dismiss();
        }
        popupView = null;
        instance = null;
    }

    public boolean isShowing() {
        return popupView != null && popupView.isShow();
    }

    public CalendarPopup show(View atView, int[] selectedDate, List<String> markedDates, CalendarSelectListener listener, SimpleCallback stateListener) {
        BabyProPlaybackCalendarPopupView calendarPopupView = new BabyProPlaybackCalendarPopupView(context, false, selectedDate, markedDates, listener);
        popupView = new XPopup.Builder(context)
                .hasShadowBg(false)
                .isDestroyOnDismiss(false)
                .atView(atView)
                .setPopupCallback(stateListener)
                .asCustom(calendarPopupView);
        return this;
    }

    /** Shows the built popup after delayMillis, unless it is showing by then. */
    public void setDelay(long delayMillis) {
        new Handler().postDelayed(() -> {
            if (popupView != null && !popupView.isShow()) {
                popupView.show();
            }
        }, delayMillis);
    }
}
