package refresh;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

/**
 * 刷新监听器
 */
public interface RefreshListener {

    /**
     * 刷新中
     * @param refreshEventArg        刷新布局
     */
    void onRefresh(RefreshLayout refreshEventArg);

}
