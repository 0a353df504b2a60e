package app.adapter4;

import android.widget.TextView;

import com.bridarex.babypro.R;

import java.util.List;

import v5.b_2;
import v5.c_2;

public class FmMusicAdapter extends b_2<String, c_2> {
    public List<String> items;
    public String playType;

    public int currentId = 10000;

    public FmMusicAdapter(List<String> data) {
        super(R.layout.babypro_item_fm_music, data);
        this.items = data;
    }

    @Override
    public void Q(c_2 helper, String item) {
        TextView tvMusicTitle = (TextView) helper.T(R.id.tv_music_title);

        tvMusicTitle.setText(item);

        // Title color alone marks the current row; both branches set it so recycled rows reset.
        if (currentId == helper.k()) {
            // 正在播放的条目
            tvMusicTitle.setTextColor(y.getResources().getColor(R.color.app_color));
        } else {
            tvMusicTitle.setTextColor(y.getResources().getColor(R.color.basis_black));
        }
    }

    /**
     * Rebinds all rows so the previous row loses its color.
     */
    public void updatePlaying(int currentID, String playType) {
        currentId = currentID;
        this.playType = playType;
        notifyDataSetChanged();
    }

}
