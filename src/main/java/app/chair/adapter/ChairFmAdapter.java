package app.chair.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChairFMBean;

import java.util.List;

import v5.b_2;
import v5.c_2;

/**
 * Lists FM items and highlights the row whose holder.k() equals playType.
 */
public class ChairFmAdapter extends b_2<ChairFMBean.FMBean , c_2> {
    public List<ChairFMBean.FMBean> fmList ;
    /**
     * Starts at 10000, so no row matches unless the list has that many items.
     */
    public int playType = 10000;
    public String playStatus;

    public ChairFmAdapter(List<ChairFMBean.FMBean> data) {
        super(R.layout.chair_fm_item , data);
    }

    public void setFmList(List<ChairFMBean.FMBean> list) {
        this.fmList = list;
        l();
    }

    /**
     * Only playState "1" shows the status icon and the app color. Any other value, including null,
     * gives the plain row.
     */
    public void setPlayState(int type , String playState) {
        playType = type;
        playStatus = playState;
        l();
    }

    @Override
    public void Q(c_2 holder, ChairFMBean.FMBean item) {
        TextView fmTitle = holder.T(R.id.tv_music_title);
        TextView fmDetail = holder.T(R.id.tv_music_detail);
        ImageView imageView = holder.T(R.id.iv_cover);
        ImageView playState = holder.T(R.id.iv_play_status);
        fmTitle.setText(item.getTitle());
        fmDetail.setText(item.getDetails());
        OssUtils.downloadHeadCover(item.getImgPath(), s -> {
            GlideImageLoader.loadImage(y , s , R.drawable.iv_fm_bg , imageView);
            return dh.o_2.a;
        });
        // Every branch sets both the icon visibility and the title color, so a row never keeps a
        // state from an earlier bind.
        if (playType == holder.k()) {
            if ("1".equals(playStatus)) {
                playState.setVisibility(View.VISIBLE);
                fmTitle.setTextColor(y.getResources().getColor(R.color.app_color));
            } else {
                fmTitle.setTextColor(y.getResources().getColor(R.color.basis_black));
                playState.setVisibility(View.GONE);
            }
        } else {
            playState.setVisibility(View.GONE);
            fmTitle.setTextColor(y.getResources().getColor(R.color.basis_black));
        }
        holder.Q(R.id.iv_play_status);
    }
}
