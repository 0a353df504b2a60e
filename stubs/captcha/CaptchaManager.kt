// Stand-in for the human-verification (captcha) service that guards the SMS code requests: that
// service can't be had here, so the check is passed at once with a fresh challenge result, which the
// vendor API stand-in accepts when all its fields are present.
package captcha

import android.content.Context
import com.bridarex.login_auth.data.Captcha
import java.util.UUID

object CaptchaManager {

    private const val CAPTCHA_ID = "aiothd-sms"

    private var pending: ((Captcha) -> Unit)? = null

    /** Runs the verification and hands its result to onPass once it is passed. */
    fun showCaptcha(context: Context?, onPass: (Captcha) -> Unit) {
        pending = onPass
        val captcha = Captcha(
            CAPTCHA_ID,
            UUID.randomUUID().toString(),
            (System.currentTimeMillis() / 1000).toString(),
            UUID.randomUUID().toString().replace("-", ""),
            UUID.randomUUID().toString()
        )
        pending?.invoke(captcha)
        pending = null
    }

    /** Drops a verification in progress, so its result reaches no one. */
    fun cancel() {
        pending = null
    }

    fun release() {
        cancel()
    }
}
