package adapter;

import com.bridarex.clips.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * The share targets of a finished clip, one cell each, shown by their label.
 */
public class ShareOptionAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public ShareOptionAdapter(List<String> options) {
        super(R.layout.item_share_option, options);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.tv_share_option, item);
    }
}
