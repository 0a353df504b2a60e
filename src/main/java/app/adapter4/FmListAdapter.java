/*
 * Binds FMListBean detail entries into rows that show a voice name, a cover and a play/pause icon
 * that stays visible. The row at layout position currentId gets an app-color title and an icon
 * chosen by playType, and every other row shows the pause icon with a black title. updatePlaying
 * sets both values and rebinds every row. Clicks on the whole row and on the icon both go through
 * the base adapter's child-click callback, so the listener tells them apart by view id.
 */
package app.adapter4;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.FMListBean;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.util.GlideImageLoader;

import kotlin.Unit;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class FmListAdapter extends BaseQuickAdapter<FMListBean.FMListDetailBean, BaseViewHolder> {

    public List<FMListBean.FMListDetailBean> items;
    public String playType;

    /**
     * Compared with each row's layout position; only an equal position counts as the current row.
     */
    public int currentId = 100000;

    public FmListAdapter(List<FMListBean.FMListDetailBean> data) {
        super(R.layout.babypro_item_fm_list, data);
        this.items = data;
    }

    @Override
    public void convert(BaseViewHolder helper, FMListBean.FMListDetailBean item) {
        TextView tvMusicTitle = (TextView) helper.getView(R.id.tv_music_title);
        TextView tvMusicDetail = (TextView) helper.getView(R.id.tv_music_detail);
        ImageView ivCover = (ImageView) helper.getView(R.id.iv_cover);
        ImageView ivPlayStatus = (ImageView) helper.getView(R.id.item_play_status_pro);
        ConstraintLayout parentLayout = (ConstraintLayout) helper.getView(R.id.parentLayout);

        // Made visible on each bind, so a row in this list never hides the icon.
        ivPlayStatus.setVisibility(View.VISIBLE);
        tvMusicTitle.setText(item.getVoiceName());
        OssUtils.downloadHeadCover(item.getVoiceImgPath(), path -> {
            GlideImageLoader.loadImage(mContext, path, R.drawable.iv_fm_bg, ivCover);
            return Unit.INSTANCE;
        });
        // The current row keeps the app-color title whether it is playing or stopped; only its
        // icon follows playType, and "1" selects the play image.
        if (currentId == helper.getLayoutPosition()) {
            // 正在播放的条目
            if ("1".equals(playType)) {// 播放
                ivPlayStatus.setImageResource(R.drawable.iv_fm_item_play);
            } else {// 停止播放
                ivPlayStatus.setImageResource(R.drawable.iv_fm_item_pause);
            }
            tvMusicTitle.setTextColor(mContext.getResources().getColor(R.color.app_color));
        } else {
            tvMusicTitle.setTextColor(mContext.getResources().getColor(R.color.basis_black));
            ivPlayStatus.setImageResource(R.drawable.iv_fm_item_pause);
        }
        // The row and its icon are registered separately, and each click reports its own view id.
        helper.addOnClickListener(R.id.parentLayout);
        helper.addOnClickListener(R.id.item_play_status_pro);
    }

    /**
     * Calls notifyDataSetChanged so that the old and new current rows both redraw.
     */
    public void updatePlaying(int currentID, String playType) {
        currentId = currentID;
        this.playType = playType;
        notifyDataSetChanged();
    }
}
