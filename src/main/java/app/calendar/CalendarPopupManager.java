package app.calendar;

import android.content.Context;
import android.view.View;

import com.bridarex.chair.widget.xpopup.ChairPlaybackCalendarPopupView;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.XPopupCallback;

import java.util.List;

import playback.popup.CalendarSelectListener;
import popup.PopupConfig;

/**
 * The chair playback pages' date calendar: one popup at a time, dropped under the date bar, with
 * the days that have recordings selectable.
 */
public class CalendarPopupManager {

    private static CalendarPopupManager instance;

    private final Context context;
    private BasePopupView popupView;

    private CalendarPopupManager(Context context) {
        this.context = context;
    }

    /** One manager per page: a page that asks with another context gets a new one. */
    public static CalendarPopupManager getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new CalendarPopupManager(context);
        }
        return instance;
    }

    /**
     * Builds the calendar for the anchor with the selected date and the days that have
     * recordings. A calendar that is up stays as it is.
     */
    public CalendarPopupManager showCalendar(View anchor, int[] selectedDate, List<String> recordDates,
                                             CalendarSelectListener listener, XPopupCallback popupCallback) {
        if (isShowing()) {
            return this;
        }
        ChairPlaybackCalendarPopupView calendarView =
                new ChairPlaybackCalendarPopupView(context, false, selectedDate, recordDates, listener);
        popupView = new PopupConfig.PopupBuilder(context)
                .atView(anchor)
                .setPopupCallback(popupCallback)
                .asCustom(calendarView);
        return this;
    }

    /** The date bar's tap: closes the calendar when it is up, else shows the one just built. */
    public void dismissPopup() {
        if (popupView == null) {
            return;
        }
        if (popupView.isShow()) {
            reset();
        } else {
            popupView.show();
        }
    }

    /** Closes the calendar, if it is up, and forgets it. */
    public void reset() {
        if (isShowing()) {
            popupView.dismiss();
        }
        popupView = null;
    }

    public boolean isShowing() {
        return popupView != null && popupView.isShow();
    }
}
