/*
 * Keeps the latest Context and passes it to registered OnContextAvailableListener instances.
 * dispatchContext stores the context and calls every listener. A listener added after a dispatch
 * is called at once with the stored value.
 */
package app

import android.content.Context
import androidx.activity.contextaware.OnContextAvailableListener
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 保存可用的上下文，并在上下文可用时通知已注册的监听器
 */
class ContextHolder {

    /**
     * The copy-on-write set ignores duplicate listeners and lets dispatch iterate over a snapshot,
     * so a listener can add or remove itself from inside its callback.
     */
    private val listeners = CopyOnWriteArraySet<OnContextAvailableListener>()

    /**
     * 上下文对象
     */
    @Volatile
    var context: Context? = null
        private set

    /**
     * 清除上下文
     */
    fun clearContext() {
        context = null
    }

    /**
     * 添加监听器
     * 若上下文已就绪则立即回调，并将监听器加入监听列表
     */
    fun addOnContextAvailableListener(listener: OnContextAvailableListener) {
        context?.let { listener.onContextAvailable(it) }
        listeners.add(listener)
    }

    /**
     * 分发上下文
     */
    fun dispatchContext(context: Context) {
        this.context = context
        listeners.forEach { it.onContextAvailable(context) }
    }

    /**
     * 移除监听器
     */
    fun removeOnContextAvailableListener(listener: OnContextAvailableListener) {
        listeners.remove(listener)
    }

}
