/*
 * Binds FMBean rows into a list of title, detail text, cover image and play-status icon, and
 * highlights the row whose layout position equals currentId. A caller sets the current row and its
 * play state through updatePlaying, which stores both and rebinds every row, so convert reads them
 * again on each bind. The cover path arrives through a callback from OssUtils, and only then is
 * the image loaded with Glide.
 */
package app.adapter4;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.FMBean;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.util.GlideImageLoader;

import kotlin.Unit;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class FmAdapter extends BaseQuickAdapter<FMBean, BaseViewHolder> {
    /**
     * Holds the same list reference passed to the constructor.
     */
    public List<FMBean> items;
    /**
     * Compared against "1": that value marks the current row as playing, and any other value, null
     * included, shows it as stopped.
     */
    public String playType;

    /**
     * Compared with each row's layout position; only an equal position is treated as the current
     * row.
     */
    public int currentId = 10000;

    public FmAdapter(List<FMBean> data) {
        super(R.layout.babypro_item_fm, data);
        this.items = data;
    }

    @Override
    public void convert(BaseViewHolder helper, FMBean item) {
        TextView tvMusicTitle = (TextView) helper.getView(R.id.tv_music_title);
        TextView tvMusicDetail = (TextView) helper.getView(R.id.tv_music_detail);
        ImageView ivCover = (ImageView) helper.getView(R.id.iv_cover);
        ImageView ivPlayStatus = (ImageView) helper.getView(R.id.iv_play_status);

        // Empty details clear the text view, so a recycled row shows no stale text.
        if (!TextUtils.isEmpty(item.getDetails())) {
            tvMusicDetail.setText(item.getDetails());
        } else {
            tvMusicDetail.setText("");
        }
        tvMusicTitle.setText(item.getTitle());
        // The image load runs inside the callback, after the cover path is resolved; iv_fm_bg is
        // the placeholder shown until then.
        OssUtils.downloadHeadCover(item.getImgPath(), path -> {
            GlideImageLoader.loadImage(mContext, path, R.drawable.iv_fm_bg, ivCover);
            return Unit.INSTANCE;
        });

        // Every branch sets both the icon visibility and the title color, so a recycled row never
        // keeps the look of the row it showed before.
        if (currentId == helper.getLayoutPosition()) {
            // 正在播放的条目
            if ("1".equals(playType)) {// 播放
                ivPlayStatus.setVisibility(View.VISIBLE);
                tvMusicTitle.setTextColor(mContext.getResources().getColor(R.color.app_color));
            } else {// 停止播放
                tvMusicTitle.setTextColor(mContext.getResources().getColor(R.color.basis_black));
                ivPlayStatus.setVisibility(View.GONE);
            }
        } else {
            ivPlayStatus.setVisibility(View.GONE);
            tvMusicTitle.setTextColor(mContext.getResources().getColor(R.color.basis_black));
        }
        // Registers the play icon with the base adapter's child-click callback.
        helper.addOnClickListener(R.id.iv_play_status);
    }

    /**
     * Rebinds the whole list because both the previously current row and the new one must redraw.
     */
    public void updatePlaying(int currentID, String playType) {
        currentId = currentID;
        this.playType = playType;
        notifyDataSetChanged();
    }
}
