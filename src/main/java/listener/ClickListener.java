package listener;

import android.view.View;

/**
 * A tap inside a popup or list: the view tapped, its position and the item it stands for, if any.
 */
public interface ClickListener {
    void onViewClick(View view, int position, Object data);
}
