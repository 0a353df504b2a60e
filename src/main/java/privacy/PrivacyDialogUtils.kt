package privacy

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.bridarex.cn.aiothd.R

/**
 * The privacy consent dialog of the first launch.
 */
object PrivacyDialogUtils {

    /**
     * Shows the privacy policy with an agree and a disagree button. It can't be dismissed any other
     * way, so exactly one of the two callbacks runs.
     */
    @JvmStatic
    fun showPrivacyDialog(activity: Activity, onAgree: () -> Unit, onDisagree: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.privacy_dialog_title)
            .setMessage(R.string.privacy_dialog_content)
            .setCancelable(false)
            .setPositiveButton(R.string.privacy_dialog_agree) { dialog, _ ->
                dialog.dismiss()
                onAgree()
            }
            .setNegativeButton(R.string.privacy_dialog_disagree) { dialog, _ ->
                dialog.dismiss()
                onDisagree()
            }
            .show()
    }
}
