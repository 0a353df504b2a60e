/*
 * Implements the guide-change listener with callbacks that do nothing when a guide is shown or
 * removed.
 */
package com.bridarex.magicbox.ui.activity

import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnGuideChangedListener

/**
 * 引导图监听器，空实现。
 */
class EmptyGuideListener : OnGuideChangedListener {
    override fun onShowed(controller: Controller) = Unit

    override fun onRemoved(controller: Controller) = Unit
}
