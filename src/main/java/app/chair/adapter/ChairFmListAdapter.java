/*
 * Binds FM list entries into rows with a title, details, a cover and a play or pause icon.
 * updatePlayState sets playType and playStatus and rebinds all rows. Those two fields decide which
 * row gets the app_color title and which icon it shows. The cover path is stored in the
 * ImageView's tag so that rebinding the same entry does not request it again. Clicks on both the
 * icon and the whole row are reported as child clicks.
 */
package app.chair.adapter;

import kotlin.Unit;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChairFMListBean;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class ChairFmListAdapter extends BaseQuickAdapter<ChairFMListBean.FMListDetailBean, BaseViewHolder> {
    public final List<ChairFMListBean.FMListDetailBean> fmList;
    /**
     * The start value of 100000 matches no position in a list shorter than that, so no row is
     * highlighted before updatePlayState.
     */
    public int playType = 100000;
    /**
     * "1" shows the play drawable on the current row. Any other value, including null, shows the
     * pause drawable.
     */
    public String playStatus;
    public ChairFmListAdapter(List<ChairFMListBean.FMListDetailBean> fmListDetailBeans) {
        super(R.layout.chair_fm_item, fmListDetailBeans);
        this.fmList = fmListDetailBeans;
    }

    /**
     * Every index below getItemCount() is passed with the "payload" marker, not only the old and new playing
     * rows.
     */
    public void updatePlayState(int type, String playState) {
        this.playType = type;
        this.playStatus = playState;
        for (int i = 0; i < getItemCount(); i++) {
            notifyItemChanged(i, "payload");
        }
    }

    @Override
    public void convert(BaseViewHolder helper, ChairFMListBean.FMListDetailBean item) {
        TextView fmTitle = helper.getView(R.id.tv_music_title);
        TextView fmDetail = helper.getView(R.id.tv_music_detail);
        ImageView imageView = helper.getView(R.id.iv_cover);
        ImageView playState = helper.getView(R.id.iv_play_status);
        // Visibility is forced back on for every bind, so only the drawable differs between rows.
        playState.setVisibility(View.VISIBLE);
        fmTitle.setText(item.getVoiceName());
        fmDetail.setText(item.getVoiceDetails());
        // The path is kept in the tag, so rebinding with the same path skips the URL lookup and
        // reload. An empty path clears the tag and shows the default cover.
        if (!TextUtils.isEmpty(item.getVoiceImgPath())) {
            // A null tag, on a fresh view or after an empty path, never equals the path, so the
            // cover is always requested in that case.
            if (!item.getVoiceImgPath().equals(imageView.getTag())) {
                imageView.setTag(null);
                OssUtils.downloadHeadCover(item.getVoiceImgPath(), s -> {
                    GlideImageLoader.loadImage(mContext, s, R.drawable.iv_fm_bg, imageView);
                    return Unit.INSTANCE;
                });
                imageView.setTag(item.getVoiceImgPath());
            }
        } else {
            imageView.setTag(null);
            imageView.setImageResource(R.drawable.iv_fm_bg);
        }
        // The matching row gets the app_color title whether it is playing or paused. For example,
        // updatePlayState(2, "0") keeps row 2 coloured but shows the pause drawable, the same one
        // every other row shows.
        if (playType == helper.getAdapterPosition()) {
            if ("1".equals(playStatus)) {
                playState.setImageResource(R.drawable.chair_fm_play_music);
            } else {
                playState.setImageResource(R.drawable.chair_fm_pause_music);
            }
            fmTitle.setTextColor(mContext.getResources().getColor(R.color.app_color));
        } else {
            fmTitle.setTextColor(mContext.getResources().getColor(R.color.basis_black));
            playState.setImageResource(R.drawable.chair_fm_pause_music);
        }
        helper.addOnClickListener(R.id.iv_play_status);
        // The icon and the whole row both report child clicks, so the listener must tell them
        // apart by view id.
        helper.addOnClickListener(R.id.parentLayout);
    }
}
