/*
 * Shows a plain list of strings as titles. The title at layout position currentId gets the app
 * color, and every other title is black. updatePlaying stores the position and the play state and
 * then rebinds every row.
 */
package app.adapter4;

import android.widget.TextView;

import com.bridarex.babypro.R;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class FmMusicAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public List<String> items;
    public String playType;

    public int currentId = 10000;

    public FmMusicAdapter(List<String> data) {
        super(R.layout.babypro_item_fm_music, data);
        this.items = data;
    }

    @Override
    public void convert(BaseViewHolder helper, String item) {
        TextView tvMusicTitle = (TextView) helper.getView(R.id.tv_music_title);

        tvMusicTitle.setText(item);

        // Both branches set a color, so a recycled row loses any earlier highlight.
        if (currentId == helper.getLayoutPosition()) {
            // 正在播放的条目
            tvMusicTitle.setTextColor(mContext.getResources().getColor(R.color.app_color));
        } else {
            tvMusicTitle.setTextColor(mContext.getResources().getColor(R.color.basis_black));
        }
    }

    public void updatePlaying(int currentID, String playType) {
        currentId = currentID;
        this.playType = playType;
        notifyDataSetChanged();
    }

}
