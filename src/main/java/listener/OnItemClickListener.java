package listener;

import android.view.View;

/**
 * A row or choice was tapped: the view (null when the dialog closed without one), the position or
 * choice code, and the row's item when there is one.
 */
public interface OnItemClickListener {
    void onItemClick(View view, int position, Object item);
}
