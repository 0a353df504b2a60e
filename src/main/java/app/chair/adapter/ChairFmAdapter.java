/*
 * Lists FM entries with a title, details and a cover. The cover path is resolved through OssUtils
 * before Glide loads it. setPlayState stores which adapter position is current and whether it is
 * playing, then redraws every row so convert can restyle them. Clicks on each row's status icon go
 * to the adapter's child-click listener.
 */
package app.chair.adapter;

import kotlin.Unit;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChairFMBean;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * Lists FM items and highlights the row whose holder.getAdapterPosition() equals playType.
 */
public class ChairFmAdapter extends BaseQuickAdapter<ChairFMBean.FMBean , BaseViewHolder> {
    public List<ChairFMBean.FMBean> fmList ;
    /**
     * The start value of 10000 matches no position in a list of fewer than 10001 rows, so no row
     * is highlighted until setPlayState is called.
     */
    public int playType = 10000;
    public String playStatus;

    public ChairFmAdapter(List<ChairFMBean.FMBean> data) {
        super(R.layout.chair_fm_item , data);
    }

    /**
     * Stores the list and redraws all rows. convert binds from the adapter's own data, which is
     * not fmList.
     */
    public void setFmList(List<ChairFMBean.FMBean> list) {
        this.fmList = list;
        notifyDataSetChanged();
    }

    /**
     * playState "1" marks the row at type as playing. Any other value, including null, leaves it
     * styled like the other rows.
     */
    public void setPlayState(int type , String playState) {
        playType = type;
        playStatus = playState;
        notifyDataSetChanged();
    }

    @Override
    public void convert(BaseViewHolder holder, ChairFMBean.FMBean item) {
        TextView fmTitle = holder.getView(R.id.tv_music_title);
        TextView fmDetail = holder.getView(R.id.tv_music_detail);
        ImageView imageView = holder.getView(R.id.iv_cover);
        ImageView playState = holder.getView(R.id.iv_play_status);
        fmTitle.setText(item.getTitle());
        fmDetail.setText(item.getDetails());
        OssUtils.downloadHeadCover(item.getImgPath(), s -> {
            GlideImageLoader.loadImage(mContext , s , R.drawable.iv_fm_bg , imageView);
            return Unit.INSTANCE;
        });
        // The icon is shown and the title gets app_color only when both the position matches and
        // playStatus is "1". Every other case hides the icon and uses basis_black, which also
        // resets reused views.
        if (playType == holder.getAdapterPosition()) {
            if ("1".equals(playStatus)) {
                playState.setVisibility(View.VISIBLE);
                fmTitle.setTextColor(mContext.getResources().getColor(R.color.app_color));
            } else {
                fmTitle.setTextColor(mContext.getResources().getColor(R.color.basis_black));
                playState.setVisibility(View.GONE);
            }
        } else {
            playState.setVisibility(View.GONE);
            fmTitle.setTextColor(mContext.getResources().getColor(R.color.basis_black));
        }
        holder.addOnClickListener(R.id.iv_play_status);
    }
}
