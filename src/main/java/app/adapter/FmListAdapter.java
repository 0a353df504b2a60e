/*
 * Binds FMListBean.FMListDetailBean rows with a voice name, a cover downloaded through OssUtils
 * and loaded by Glide's placeholder loader, and a play-status icon that stays visible and only
 * swaps its drawable. The row at layout position selectedId gets an app_color title, with the play
 * drawable when currentPlayId is "1" and the pause drawable otherwise. setPlayingState stores both
 * values and sends notifyItemChanged with the same payload to each position.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.oss.OssUtils;
import com.landador.obvera.R;
import com.landador.obvera.bean.FMListBean;
import kotlin.Unit;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class FmListAdapter extends BaseQuickAdapter<FMListBean.FMListDetailBean, BaseViewHolder> {

    public List<FMListBean.FMListDetailBean> items;
    /**
     * Only compared with helper.getLayoutPosition(); rows at another position get the default look.
     */
    public int selectedId = 100000;
    public String currentPlayId;

    public FmListAdapter(List<FMListBean.FMListDetailBean> list) {
        super(R.layout.baby_item_fm_list, list);
        this.items =list;
    }

    private Object loadCover(ImageView ivCover, String bitmapPath) {
        GlideImageLoader.loadGifWithPlaceholder(mContext, bitmapPath,  R.drawable.iv_fm_bg, ivCover);
        return Unit.INSTANCE;
    }

    @Override
    public void convert(BaseViewHolder helper, FMListBean.FMListDetailBean item) {
        TextView tvMusicTitle = helper.getView(R.id.tv_music_title);
        ImageView ivCover = helper.getView(R.id.iv_cover);
        ImageView positionStatus = helper.getView(R.id.item_play_status);
        ConstraintLayout constraintLayout = helper.getView(R.id.parentLayout);
        // Set on every bind because the icon is never hidden in this adapter.
        positionStatus.setVisibility(View.VISIBLE);
        tvMusicTitle.setText(item.getVoiceName());
        ivCover.setTag(R.id.iv_cover, item);
        // The tag is keyed by R.id.iv_cover, so a download that finishes after the row is rebound
        // to another item is dropped.
        OssUtils.downloadHeadCover(item.getVoiceImgPath(), bitmapPath -> ivCover.getTag(R.id.iv_cover) == item ? loadCover(ivCover,bitmapPath) : Unit.INSTANCE);

        // Unlike the icon, the app_color title depends only on the position, so a paused selected
        // row still stands out.
        if (selectedId == helper.getLayoutPosition()) {
            if ("1".equals(currentPlayId)) {
                positionStatus.setImageResource(R.drawable.iv_fm_item_play);
            }else {
                positionStatus.setImageResource(R.drawable.iv_fm_item_pause);}
            tvMusicTitle.setTextColor(mContext.getResources().getColor(R.color.app_color));
        }else {
            tvMusicTitle.setTextColor(mContext.getResources().getColor(R.color.basis_black));
            positionStatus.setImageResource(R.drawable.iv_fm_item_pause);
        }
        helper.addOnClickListener(R.id.parentLayout);
        helper.addOnClickListener(R.id.item_play_status);
    }

    public void setPlayingState(int selectedId,String isPlaying) {
        this.selectedId = selectedId;
        this. currentPlayId = isPlaying;
        // Visits positions 0 to getItemCount()-1; five rows give five calls.
        for (int i = 0; i < getItemCount(); i++) {
            notifyItemChanged(i, "payload");
        }
    }

}
