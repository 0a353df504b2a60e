/*
 * Draws a row of dots from a list of Booleans. True is white and false or null is black50.
 * selectPoint moves the single true value.
 */
package app.chair.adapter;

import com.bridarex.chair.R;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class PlaybackPointAdapter extends BaseQuickAdapter<Boolean, BaseViewHolder> {
    public int selectedPoint = 0;

    public PlaybackPointAdapter(List<Boolean> booleans) {
        super(R.layout.chair_playback_view_point_item, booleans);
    }

    @Override
    public void convert(BaseViewHolder holder, Boolean item) {
        if (item != null && item) {
            holder.setBackgroundColor(R.id.point, mContext.getResources().getColor(R.color.white));
        } else {
            holder.setBackgroundColor(R.id.point, mContext.getResources().getColor(R.color.black50));
        }
    }

    public void selectPoint(int index) {
        // An index at or past the end is ignored and the current point stays selected.
        if (mData.size() <= index) return;
        // The old point is cleared before the new one is set. For example, with the selection at
        // 0, selectPoint(3) sets index 0 to false and index 3 to true. Selecting the same index
        // ends with it still true.
        setData(selectedPoint, false);
        setData(index, true);
        selectedPoint = index;
    }
}
