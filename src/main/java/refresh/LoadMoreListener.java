package refresh;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

/**
 * 加载更多监听器
 */
public interface LoadMoreListener {

    /**
     * 加载更多中
     * @param refreshEventArg        刷新布局
     */
    void onLoadMore(RefreshLayout refreshEventArg);

}
