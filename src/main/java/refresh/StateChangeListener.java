package refresh;

import com.scwang.smartrefresh.layout.constant.RefreshState;

import n8.RefreshEventArg;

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
    void onStateChanged(RefreshEventArg refreshEventArg, RefreshState oldState, RefreshState newState);

}
