package com.bridarex.chair.widget.videoline;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.bridarex.chair.R;

/**
 * The meal a playback event belongs to. VideoEvent sorts each event into one of these by its time
 * of day; convertType reads the same names back from a record's title, and any other name is a
 * snack (dessert), as a meal outside the three meal times is on the chair's home page.
 */
public enum EventType {
    BREAKFAST("breakfast", R.string.chair_meal_type_breakfast, R.drawable.chair_event_breakfast, R.color.chair_event_breakfast),
    LUNCH("lunch", R.string.chair_meal_type_lunch, R.drawable.chair_event_lunch, R.color.chair_event_lunch),
    DINNER("dinner", R.string.chair_meal_type_supper, R.drawable.chair_event_dinner, R.color.chair_event_dinner),
    DESSERT("dessert", R.string.chair_meal_type_snack, R.drawable.chair_event_dessert, R.color.chair_event_dessert);

    private final String eventTypeValue;
    private final int nameRes;
    private final int logoRes;
    private final int colorRes;

    EventType(String eventTypeValue, int nameRes, int logoRes, int colorRes) {
        this.eventTypeValue = eventTypeValue;
        this.nameRes = nameRes;
        this.logoRes = logoRes;
        this.colorRes = colorRes;
    }

    public static EventType convertType(String value) {
        for (EventType type : values()) {
            if (type.eventTypeValue.equals(value)) {
                return type;
            }
        }
        return DESSERT;
    }

    public String getEventTypeStr(Context context) {
        return context.getString(nameRes);
    }

    public int getEventLogo(Context context) {
        return logoRes;
    }

    public int getEventTextColor(Context context) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** The row background: the selected state (the row being played) is filled in the meal's colour. */
    public Drawable getEventDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.chair_event_item_bg);
    }
}
