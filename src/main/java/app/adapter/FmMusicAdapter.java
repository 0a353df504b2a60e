/*
 * Shows plain strings as titles, colouring the row at layout position selectedId with app_color
 * and every other row basis_black. setPlayingState stores the position and flag and redraws all
 * rows; convert never reads currentPlayId.
 */
package app.adapter;

import android.widget.TextView;

import com.landador.obvera.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class FmMusicAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public List<String> items;
    /**
     * Only compared with helper.getLayoutPosition(); rows at another position stay basis_black.
     */
    public int selectedId = 10000;
    public String currentPlayId;

    public FmMusicAdapter(List<String> list) {
        super(R.layout.baby_item_fm_music, list);
        this.items =list;
    }

    @Override
    public void convert(BaseViewHolder helper, String item) {
        TextView tvMusicTitle = helper.getView(R.id.tv_music_title);
        tvMusicTitle.setText(item);

        // The default 10000 matches no row of a list shorter than that, so all titles start
        // basis_black.
        if (selectedId == helper.getLayoutPosition()) {
                tvMusicTitle.setTextColor(mContext.getResources().getColor(R.color.app_color));
        }else {
            tvMusicTitle.setTextColor(mContext.getResources().getColor(R.color.basis_black));

        }
    }

    public void setPlayingState(int selectedId,String isPlaying) {
        this.selectedId = selectedId;
        this. currentPlayId = isPlaying;
        notifyDataSetChanged();
    }
}
