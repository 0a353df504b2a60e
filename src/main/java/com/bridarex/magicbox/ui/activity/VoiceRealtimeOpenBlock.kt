/*
 * Refreshes the loading dialog's switch visibility and closes the print session.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.ui.dialog.LoadingDialogHelper

/** @brief 页面未关闭时更新对话框并关闭打印会话。 */
internal suspend fun MagicBoxVoiceToImageActivity.voiceRealtimeOpenBlock() {
                    // Returns early once the page is closed, so neither step runs.
                    if (isPageClosed) {
                        return
                    }
                    LoadingDialogHelper.updateSwitchVisibility(getCurrentContext())
                    closePrintSession()
            }
