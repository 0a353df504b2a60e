package com.bridarex.magicbox.ui.activity

import com.app.hubert.guide.core.a
import s4.b

/**
 * 引导图监听器，空实现。
 */
class EmptyGuideListener : b {
    /**
     * Both callbacks ignore the controller, so guide events have no effect.
     */
    override fun a(controller: a) = Unit

    override fun b(controller: a) = Unit
}
