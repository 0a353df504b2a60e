package app.adapter;

import android.widget.TextView;

import com.landador.obvera.R;
import v5.b_2;
import v5.c_2;

import java.util.List;

public class FmMusicAdapter extends b_2<String, c_2> {

    public List<String> items;
    /**
     * Only compared with helper.k(); rows whose k() differs stay basis_black.
     */
    public int selectedId = 10000;
    public String currentPlayId;

    public FmMusicAdapter(List<String> list) {
        super(R.layout.baby_item_fm_music, list);
        this.items =list;
    }

    @Override
    public void Q(c_2 helper, String item) {
        TextView tvMusicTitle = helper.T(R.id.tv_music_title);
        tvMusicTitle.setText(item);

        // The highlight depends on selectedId alone.
        if (selectedId == helper.k()) {
                tvMusicTitle.setTextColor(y.getResources().getColor(R.color.app_color));
        }else {
            tvMusicTitle.setTextColor(y.getResources().getColor(R.color.basis_black));

        }
    }

    /**
     * Rebinds every row, so both the old and the new selected rows are recoloured.
     */
    public void setPlayingState(int selectedId,String isPlaying) {
        this.selectedId = selectedId;
        this. currentPlayId = isPlaying;
        notifyDataSetChanged();
    }
}
