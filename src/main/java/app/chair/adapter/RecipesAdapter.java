/*
 * Shows recipe entries with an image, a title and a type. The image key is resolved through
 * OssUtils.downloadHeadCover. The callback draws the image only if the view's keyed tag still
 * holds that key, so a reused row does not show another entry's image.
 */
package app.chair.adapter;

import kotlin.Unit;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChairRecipesBean;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class RecipesAdapter extends BaseQuickAdapter<ChairRecipesBean.DataBean, BaseViewHolder> {

    public RecipesAdapter(List<ChairRecipesBean.DataBean> data) {
        super(R.layout.chair_recipes_item , data);
    }

    @Override
    public void convert(BaseViewHolder holder, ChairRecipesBean.DataBean item) {
        // A null item leaves the row's views as they were from their last bind.
        if (item != null) {
            ImageView recipesIv = holder.getView(R.id.recipesIv);
            TextView recipesTopTv = holder.getView(R.id.recipesTopTv);
            TextView recipesBottomTv = holder.getView(R.id.recipesBottomTv);

            // Stored under the R.id.recipesIv key, and compared in the callback with
            // TextUtils.equals, which treats two nulls as equal.
            recipesIv.setTag(R.id.recipesIv, item.getImg());
            OssUtils.downloadHeadCover(item.getImg(), imgPath -> {
                if (TextUtils.equals((CharSequence) recipesIv.getTag(R.id.recipesIv), item.getImg())) {
                    loadImage(recipesIv, imgPath);
                }
                return Unit.INSTANCE;
            });
            // An empty title or type leaves the previous text and selected state on a reused view.
            if (!TextUtils.isEmpty(item.getTitle())) {
                recipesTopTv.setText(item.getTitle());
                recipesTopTv.setSelected(true);
            }
            if (!TextUtils.isEmpty(item.getType())) {
                recipesBottomTv.setText(item.getType());
                recipesBottomTv.setSelected(true);
            }
        }
    }

    /**
     * Loads imgPath with Glide, using mealduration as the fallback image. It returns Unit.INSTANCE
     * for the callback.
     */
    private Object loadImage(ImageView recipesIv, String imgPath) {
        GlideImageLoader.loadImage(mContext, imgPath, R.drawable.mealduration, recipesIv);
        return Unit.INSTANCE;
    }
}
