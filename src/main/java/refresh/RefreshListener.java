package refresh;

import n8.RefreshEventArg;

/**
 * 刷新监听器
 */
public interface RefreshListener {

    /**
     * 刷新中
     * @param refreshEventArg        刷新布局
     */
    void onRefresh(RefreshEventArg refreshEventArg);

}
