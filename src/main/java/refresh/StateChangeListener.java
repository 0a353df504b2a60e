package refresh;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

/**
 * Receives both states, so a listener can react to specific transitions.
 */
public interface StateChangeListener {

    /**
     * 状态改变
     * @param refreshEventArg        刷新布局
     * @param oldState             旧状态
     * @param newState             新状态
     */
    void onStateChanged(RefreshLayout refreshEventArg, RefreshState oldState, RefreshState newState);

}
