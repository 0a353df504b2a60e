/*
 * Binds FMBean rows: title and details text, a cover fetched through OssUtils.downloadHeadCover
 * and drawn by Glide, and a highlight for the row whose layout position equals selectedId.
 * setPlayingState stores that position and a play flag, then redraws every row with
 * notifyDataSetChanged, and convert reads both fields during that redraw. Only the flag value "1"
 * shows the play-status icon and the app_color title on the selected row; every other case gets a
 * hidden icon and a basis_black title.
 */
package app.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.oss.OssUtils;
import com.landador.obvera.R;
import com.landador.obvera.bean.FMBean;
import kotlin.Unit;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class FmAdapter extends BaseQuickAdapter<FMBean, BaseViewHolder> {

    /**
     * Holds the list reference given to the constructor, the same one passed to the superclass.
     */
    public List<FMBean> items;
    /**
     * Only compared with the row position in convert; other rows get the default look.
     */
    public int selectedId = 10000;
    /**
     * Compared as a string with "1" in convert; null or any other value takes the non-playing
     * branch.
     */
    public String currentPlayId;

    public FmAdapter(List<FMBean> list) {
        super(R.layout.baby_item_fm, list);
        this.items =list;
    }

    /**
     * Returns Unit.INSTANCE so it can share the callback's ternary with the skip branch.
     */
    private Object loadCover(ImageView ivCover, String bitmapPath) {
        GlideImageLoader.loadImage(mContext, bitmapPath,  R.drawable.iv_fm_bg, ivCover);
        return Unit.INSTANCE;
    }

    @Override
    public void convert(BaseViewHolder helper, FMBean item) {
        TextView tvMusicTitle = helper.getView(R.id.tv_music_title);
        TextView musicDetail = helper.getView(R.id.tv_music_detail);
        ImageView ivCover = helper.getView(R.id.iv_cover);
        ImageView positionStatus = helper.getView(R.id.iv_play_status);
        // An empty title or details value clears the view's earlier text.
        if (!TextUtils.isEmpty(item.getTitle())) {
            tvMusicTitle.setText(item.getTitle());
        } else {
            tvMusicTitle.setText("");
        }
       if (!TextUtils.isEmpty(item.getDetails())) {
            musicDetail.setText(item.getDetails());
        } else {
            musicDetail.setText("");
        }
        // The cover is loaded only from the callback, with iv_fm_bg as the placeholder, and only
        // while the row still shows this item.
        ivCover.setTag(R.id.iv_cover, item);
        OssUtils.downloadHeadCover(item.getImgPath(), bitmapPath -> ivCover.getTag(R.id.iv_cover) == item ? loadCover(ivCover, bitmapPath) : Unit.INSTANCE);

        // With setPlayingState(2, "1"), position 2 shows the icon and an app_color title and all
        // other positions are reset; the default 10000 matches no position of a shorter list.
        if (selectedId == helper.getLayoutPosition()) {
            if ("1".equals(currentPlayId)) {
                positionStatus.setVisibility(View.VISIBLE);
                tvMusicTitle.setTextColor(mContext.getResources().getColor(R.color.app_color));
            }else {
                tvMusicTitle.setTextColor(mContext.getResources().getColor(R.color.basis_black));
                positionStatus.setVisibility(View.GONE);}

        }else {
            positionStatus.setVisibility(View.GONE);
            tvMusicTitle.setTextColor(mContext.getResources().getColor(R.color.basis_black));
        }
        helper.addOnClickListener(R.id.iv_play_status);
    }

    public void setPlayingState(int selectedId,String isPlaying) {
        this.selectedId = selectedId;
        this.currentPlayId = isPlaying;
        notifyDataSetChanged();
    }

}
