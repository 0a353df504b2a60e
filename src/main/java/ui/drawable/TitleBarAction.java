/*
 * Lets an implementer of OnTitleBarListener override only the TitleBar clicks it handles, since
 * the left, title and right callbacks all default to doing nothing.
 */
package ui.drawable;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;

/**
 * @Description TitleBar交互事件处理
 */
public interface TitleBarAction extends OnTitleBarListener {
    default void onLeftClick(TitleBar titleBar) {

    }

    default void onTitleClick(TitleBar titleBar) {

    }

    default void onRightClick(TitleBar titleBar) {

    }

}
