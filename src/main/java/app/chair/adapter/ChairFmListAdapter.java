package app.chair.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChairFMListBean;

import java.util.List;

import v5.b_2;
import v5.c_2;

public class ChairFmListAdapter extends b_2<ChairFMListBean.FMListDetailBean, c_2> {
    public final List<ChairFMListBean.FMListDetailBean> fmList;
    /**
     * Starts at 100000, so no row matches before updatePlayState is called.
     */
    public int playType = 100000;
    public String playStatus;
    public ChairFmListAdapter(List<ChairFMListBean.FMListDetailBean> fmListDetailBeans) {
        super(R.layout.chair_fm_item, fmListDetailBeans);
        this.fmList = fmListDetailBeans;
    }

    /**
     * Every index below g() is passed with the "payload" marker, not only the old and new playing
     * rows.
     */
    public void updatePlayState(int type, String playState) {
        this.playType = type;
        this.playStatus = playState;
        for (int i = 0; i < g(); i++) {
            n(i, "payload");
        }
    }

    @Override
    public void Q(c_2 helper, ChairFMListBean.FMListDetailBean item) {
        TextView fmTitle = helper.T(R.id.tv_music_title);
        TextView fmDetail = helper.T(R.id.tv_music_detail);
        ImageView imageView = helper.T(R.id.iv_cover);
        ImageView playState = helper.T(R.id.iv_play_status);
        // In this list the status icon is always visible. Play state only switches its drawable.
        playState.setVisibility(View.VISIBLE);
        fmTitle.setText(item.getVoiceName());
        fmDetail.setText(item.getVoiceDetails());
        // The path is kept in the tag, so rebinding with the same path skips the URL lookup and
        // reload. An empty path leaves the current image and tag as they are.
        if (!TextUtils.isEmpty(item.getVoiceImgPath())) {
            if (!item.getVoiceImgPath().equals(imageView.getTag())) {
                imageView.setTag(null);
                OssUtils.downloadHeadCover(item.getVoiceImgPath(), s -> {
                    GlideImageLoader.loadImage(y, s, R.drawable.iv_fm_bg, imageView);
                    return dh.o_2.a;
                });
                imageView.setTag(item.getVoiceImgPath());
            }
        }
        // The matching row always gets the app color. playStatus "1" picks the play drawable,
        // anything else the pause drawable.
        if (playType == helper.k()) {
            if ("1".equals(playStatus)) {
                playState.setImageResource(R.drawable.chair_fm_play_music);
            } else {
                playState.setImageResource(R.drawable.chair_fm_pause_music);
            }
            fmTitle.setTextColor(y.getResources().getColor(R.color.app_color));
        } else {
            fmTitle.setTextColor(y.getResources().getColor(R.color.basis_black));
            playState.setImageResource(R.drawable.chair_fm_pause_music);
        }
        helper.Q(R.id.iv_play_status);
        helper.Q(R.id.parentLayout);
    }
}
