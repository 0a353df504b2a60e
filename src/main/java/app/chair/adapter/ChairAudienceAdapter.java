/*
 * Shows each user entry as a row with a round avatar and the entry's name. The avatar path goes
 * through OssUtils.downloadHeadCover, and its callback passes the resulting string to
 * loadHeadImage.
 */
package app.chair.adapter;

import kotlin.Unit;

import android.widget.TextView;

import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.view.CircleImageView;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChiarUserInfo;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class ChairAudienceAdapter extends BaseQuickAdapter<ChiarUserInfo.List_UserInfo, BaseViewHolder> {

    public ChairAudienceAdapter(List<ChiarUserInfo.List_UserInfo> data) {
        super(R.layout.chair_audience_item_view , data);
    }

    @Override
    public void convert(BaseViewHolder holder, ChiarUserInfo.List_UserInfo item) {
        CircleImageView iconIV = holder.getView(R.id.chairAudienceIv);
        TextView ageTV = holder.getView(R.id.chairAudienceTv);
        OssUtils.downloadHeadCover(item.getUrl(), s -> {
            loadHeadImage(iconIV, s);
            return Unit.INSTANCE;
        });
        ageTV.setText(item.getName());
    }

    /**
     * Loads url into iconIV with Glide, using default_head as the fallback image. It returns
     * Unit.INSTANCE so the Kotlin-style callback in convert can return it.
     */
    public final Object loadHeadImage(CircleImageView iconIV, String url) {
        GlideImageLoader.loadImage(mContext , url , R.drawable.default_head , iconIV);
        return Unit.INSTANCE;
    }
}
