package feedback

import android.app.Activity
import com.bridarex.device.x5web.X5WebLauncher

/**
 * The user's feedback to the vendor (the connection check's "feedback" link): its page, opened in
 * the in-app web view. The address is not in the tree: one on the vendor's site stands in.
 */
class FeedbackHelper private constructor(private val activity: Activity) {

    fun open() = X5WebLauncher.openUrl(activity, FEEDBACK_URL)

    companion object {
        private const val FEEDBACK_URL = "https://www.vendor.example/app-guide/feedback.html"

        @JvmStatic
        fun create(activity: Activity) = FeedbackHelper(activity)
    }
}
