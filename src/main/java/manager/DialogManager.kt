package manager

import android.content.Context

/**
 * Hands the turn on to the prompts that wait while a help popup is up (the offline help calls
 * start() once it is closed). Nothing in this tree queues a prompt behind it, so start() finds
 * none to show.
 */
class DialogManager private constructor() {

    fun start() {}

    companion object {
        private val instance = DialogManager()

        @JvmStatic
        fun getInstance(context: Context?) = instance
    }
}
