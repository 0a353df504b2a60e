package app.chair.adapter;

import com.bridarex.chair.R;

import java.util.List;

import v5.b_2;
import v5.c_2;

/**
 * One dot per Boolean. True draws white; false or null draws black50.
 */
public class PlaybackPointAdapter extends b_2<Boolean, c_2> {
    public int selectedPoint = 0;

    public PlaybackPointAdapter(List<Boolean> booleans) {
        super(R.layout.chair_playback_view_point_item, booleans);
    }

    @Override
    public void Q(c_2 holder, Boolean item) {
        if (item != null && item) {
            holder.V(R.id.point, y.getResources().getColor(R.color.white));
        } else {
            holder.V(R.id.point, y.getResources().getColor(R.color.black50));
        }
    }

    /**
     * An index at or past the list size is ignored. A negative index is not checked.
     */
    public void selectPoint(int index) {
        if (B.size() <= index) return;
        z0(selectedPoint, false);
        z0(index, true);
        selectedPoint = index;
    }
}
