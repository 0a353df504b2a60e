package app.chair.adapter;

import android.widget.TextView;

import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.view.CircleImageView;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChiarUserInfo;

import java.util.List;

import v5.b_2;
import v5.c_2;

public class ChairAudienceAdapter extends b_2<ChiarUserInfo.List_UserInfo, c_2> {

    public ChairAudienceAdapter(List<ChiarUserInfo.List_UserInfo> data) {
        super(R.layout.chair_audience_item_view , data);
    }

    @Override
    public void Q(c_2 holder, ChiarUserInfo.List_UserInfo item) {
        CircleImageView iconIV = holder.T(R.id.chairAudienceIv);
        TextView ageTV = holder.T(R.id.chairAudienceTv);
        // The avatar is loaded inside the callback with the resolved URL, not with the stored
        // path.
        OssUtils.downloadHeadCover(item.getUrl(), s -> {
            loadHeadImage(iconIV, s);
            return dh.o_2.a;
        });
        // The text view named for age shows the user's name.
        ageTV.setText(item.getName());
    }

    /**
     * The callback above returns its own value, so the value returned here is not used there.
     */
    public final Object loadHeadImage(CircleImageView iconIV, String url) {
        GlideImageLoader.loadImage(y , url , R.drawable.default_head , iconIV);
        return dh.o_2.a;
    }
}
