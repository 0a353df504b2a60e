/*
 * Shows short on-screen messages through the Toaster library, each with its own layout, gravity
 * and duration, and falls back to a platform Toast when a Toaster call throws. Most public methods
 * drop a null message, then launch a coroutine in GlobalScope on Dispatchers.Main that calls a
 * private helper, so callers return at once from any thread. Each helper sets both the view and
 * the gravity before showing, because these calls on the Toaster object carry over to later
 * toasts. Server error codes map to string resources, which are resolved through the given context
 * and shown at the bottom. initToaster hands the application to Toaster.init.
 */
package com.bridarex.baselib.util

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.widget.Toast
import androidx.annotation.StringRes
import com.blankj.utilcode.util.Utils
import com.hjq.toast.Toaster
import com.bridarex.baselib.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ToastUtil {

    /**
     * Shows the default layout at the bottom centre, with x offset 0 and y offset 230 passed to
     * setGravity; it is reached only through showDefault, and so runs on the main dispatcher.
     */
    private fun showBottom(context: Context?, message: String?) {
        try {
            Toaster.setView(R.layout.view_toast_default)
            Toaster.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 230)
            Toaster.show(message)
        } catch (ex: Exception) {
            // If Toaster throws and a context is given, this falls back to a plain platform toast
            // with the same text.
            context?.let {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A null message returns without launching anything; otherwise the toast is shown later, on
     * the main dispatcher.
     */
    @JvmStatic
    fun showCenter(context: Context?, message: String?) {
        message?.let {
            GlobalScope.launch(Dispatchers.Main) {
                showCenterGravity(context, it)
            }
        }
    }

    /**
     * Uses the same default layout as the bottom toast, but at Gravity.CENTER with no offsets; the
     * fallback is a short platform toast.
     */
    private fun showCenterGravity(context: Context?, message: String?) {
        try {
            Toaster.setView(R.layout.view_toast_default)
            Toaster.setGravity(Gravity.CENTER)
            Toaster.show(message)
        } catch (ex: Exception) {
            context?.let {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Maps each known code to one string resource and shows it at the bottom through showResource;
     * for example, 60013 shows service_device_is_bound and 0 shows service_exception. A known code
     * with a null context gives a null message, so nothing appears. Unknown codes still show,
     * because their text needs no context.
     */
    @JvmStatic
    fun showErrorCode(context: Context?, code: Int) {
        when (code) {
            0 -> {
                showResource(context, R.string.service_exception)
            }
            50079 -> {
                showResource(context, R.string.service_response_verify_error)
            }
            60013 -> {
                showResource(context, R.string.service_device_is_bound)
            }
            60014 -> {
                showResource(context, R.string.service_no_parameter_error)
            }
            60015 -> {
                showResource(context, R.string.service_no_TUTKId_available)
            }
            60016 -> {
                showResource(context, R.string.service_bind_tips_no_bind)
            }
            60017 -> {
                showResource(context, R.string.service_order_amount_is_abnormal)
            }
            60018 -> {
                showResource(context, R.string.service_paypal_server_exception)
            }
            60019 -> {
                showResource(context, R.string.service_currency_type_exception)
            }
            60020 -> {
                showResource(context, R.string.service_order_not_completed)
            }
            60021 -> {
                showResource(context, R.string.service_user_not_exist)
            }
            60022 -> {
                showResource(context, R.string.service_device_has_shared)
            }
            60023 -> {
                showResource(context, R.string.service_pay_repeat_tips)
            }
            60024 -> {
                showResource(context, R.string.service_response_time_out)
            }
            60067 -> {
                showResource(context, R.string.service_response_add_repeat)
            }
            100101 -> {
                showResource(context, R.string.service_parameter_check_exception)
            }
            404000 -> {
                showResource(context, R.string.service_membership_period_has_expired)
            }
            500082 -> {
                showResource(context, R.string.service_account_registered)
            }
            500085 -> {
                showResource(context, R.string.service_fail_send_emails)
            }
            500102 -> {
                showResource(context, R.string.service_llegal_request)
            }
            500505 -> {
                showResource(context, R.string.service_wrong_password)
            }
            500612 -> {
                showResource(context, R.string.service_account_not_registered)
            }
            500613 -> {
                showResource(context, R.string.service_cccount_password_error)
            }
            500614 -> {
                showResource(context, R.string.service_block_login)
            }
            500615 -> {
                showResource(context, R.string.service_account_not_activated)
            }
            500692 -> {
                showResource(context, R.string.service_cannot_share_yourselves)
            }
            500718 -> {
                showResource(context, R.string.service_response_redis_bind_key_null)
            }
            507692 -> {
                showResource(context, R.string.service_cannot_shared_repeatedly)
            }
            509614 -> {
                showResource(context, R.string.service_logout)
            }
            509688 -> {
                showResource(context, R.string.service_response_send_sms_ping)
            }
            509698 -> {
                showResource(context, R.string.service_sms_code_error)
            }
            700001 -> {
                showResource(context, R.string.service_no_related_information_found)
            }
            700002 -> {
                showResource(context, R.string.service_Fail_bind_with_facial)
            }
            700003 -> {
                showResource(context, R.string.service_Fail_modify_facial)
            }
            700004 -> {
                showResource(context, R.string.service_Fail_synchronize_voice)
            }
            700005 -> {
                showResource(context, R.string.service_Fail_unbind_face)
            }
            700006 -> {
                showResource(context, R.string.service_Fail_delete_face)
            }
            700007 -> {
                showResource(context, R.string.service_Fail_delete_voice)
            }
            700008 -> {
                showResource(context, R.string.service_response_special_char)
            }
            700009 -> {
                showResource(context, R.string.service_response_name_already_used)
            }
            700010 -> {
                showResource(context, R.string.service_response_db_save_fail)
            }
            700011 -> {
                showResource(context, R.string.service_response_not_found_data)
            }
            700012 -> {
                showResource(context, R.string.service_response_request_error)
            }
            404200 -> {
                showResource(context, R.string.service_nonactivated)
            }
            // Unknown codes are shown as the raw number
            else -> showDefault(context, code.toString())
        }
    }

    /**
     * A null application is skipped, so Toaster.init is not called.
     */
    fun initToaster(application: Application?) {
        application?.let {
            Toaster.init(application)
        }
    }

    /**
     * Resolves the text only when both the context and its resources are non-null; otherwise the
     * message is null, and showDefault drops it without showing anything.
     */
    fun showResource(context: Context?, @StringRes resId: Int) {
        val message: String? = if (context != null && context.resources != null) {
            context.resources.getString(resId)
        } else {
            null
        }
        showDefault(context, message)
    }

    /**
     * Long-duration centre toast: a null message is dropped, and otherwise showLong runs on the
     * main dispatcher.
     */
    @JvmStatic
    fun showLongCenter(context: Context?, message: String?) {
        message?.let {
            GlobalScope.launch(Dispatchers.Main) {
                showLong(context, it)
            }
        }
    }

    /**
     * Takes no context, so the fallback toast uses the context returned by Utils.getApp().
     */
    @JvmStatic
    fun showWithIconPrompt(message: String?) {
        message?.let {
            GlobalScope.launch(Dispatchers.Main) {
                showIconPrompt(message)
            }
        }
    }

    /**
     * Shows the icon layout at the centre; if Toaster throws, the fallback toast is long even
     * though Toaster.show is the short call.
     */
    @JvmStatic
    fun showWithIcon(context: Context?, message: String?) {
        message?.let {
            GlobalScope.launch(Dispatchers.Main) {
                showIcon(context, it)
            }
        }
    }

    /**
     * The title and content are joined with a newline, and spans style the two parts apart; both
     * parameters are non-null Strings, so there is no null check here.
     */
    @JvmStatic
    fun showMultiCenter(context: Context?, title: String, content: String) {
        GlobalScope.launch(Dispatchers.Main) {
            val sourceMessage = "${title}\n${content}"
            val ss = SpannableString(sourceMessage)
            // Worked example: title "Error" and content "Try again" give "Error\nTry again", 15
            // chars long. The title spans cover 0 to 5, at 18 dip (the true flag makes the size
            // dip) in white. The content spans cover 6 to 15, at 15 dip in light grey. Index 5,
            // the newline, is left unstyled.
            ss.setSpan(
                AbsoluteSizeSpan(18, true),
                0,
                title.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ss.setSpan(
                ForegroundColorSpan(Color.WHITE),
                0,
                title.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Starting at title.length + 1 skips the newline, so the content styling begins at its
            // first character.
            ss.setSpan(
                AbsoluteSizeSpan(15, true),
                title.length + 1,
                sourceMessage.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ss.setSpan(
                ForegroundColorSpan(Color.parseColor("#FFDFDFDF")),
                title.length + 1,
                sourceMessage.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            GlobalScope.launch(Dispatchers.Main) {
                showSpannable(context, ss)
            }
        }
    }

    /**
     * Shows the styled text at the centre. The fallback passes the SpannableString itself to
     * Toast.makeText, which accepts a CharSequence, so the spans reach the platform toast too.
     */
    private fun showSpannable(context: Context?, ss: SpannableString) {
        try {
            Toaster.setView(R.layout.view_toast_default)
            Toaster.setGravity(Gravity.CENTER)
            Toaster.show(ss)
        } catch (ex: Exception) {
            context?.let {
                Toast.makeText(context, ss, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Unlike the other public entry points, this does no null check and no dispatch, and it runs
     * on the caller's thread; showLongCenter adds both before calling it.
     */
    @JvmStatic
    fun showLong(context: Context?, message: String?) {
        try {
            Toaster.setView(R.layout.view_toast_default)
            Toaster.setGravity(Gravity.CENTER)
            // showLong is paired with a LENGTH_LONG fallback, so both paths keep the long
            // duration.
            Toaster.showLong(message)
        } catch (ex: Exception) {
            context?.let {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Uses view_toast_icon, the layout that showWithIcon and showSuccess rely on; its fallback is
     * a long toast.
     */
    private fun showIcon(context: Context?, message: String?) {
        try {
            Toaster.setView(R.layout.view_toast_icon)
            Toaster.setGravity(Gravity.CENTER)
            Toaster.show(message)
        } catch (ex: Exception) {
            context?.let {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Uses the prompt layout with an icon. The fallback has no null guard, because its context
     * comes from Utils.getApp() and not from the caller.
     */
    private fun showIconPrompt(message: String?) {
        try {
            Toaster.setView(R.layout.toast_icon_prompt)
            Toaster.setGravity(Gravity.CENTER)
            Toaster.show(message)
        } catch (ex: Exception) {
            Toast.makeText(Utils.getApp(), message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Top toast: a null message is dropped, and otherwise showTopGravity runs on the main
     * dispatcher.
     */
    @JvmStatic
    fun showTop(context: Context?, message: String?) {
        message?.let {
            GlobalScope.launch(Dispatchers.Main) {
                showTopGravity(context, it)
            }
        }
    }

    private fun showTopGravity(context: Context?, message: String?) {
        try {
            Toaster.setView(R.layout.view_toast_default)
            // TOP with y offset 600 places the toast at the top centre, moved down by that offset,
            // with no horizontal shift.
            Toaster.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 600)
            Toaster.show(message)
        } catch (ex: Exception) {
            context?.let {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shared route for bottom toasts: showResource and showErrorCode both end here, as do show and
     * showBottom2. A null message, including an unresolved resource, is dropped without any toast.
     */
    @JvmStatic
    fun showDefault(context: Context?, message: String?) {
        message?.let {
            GlobalScope.launch(Dispatchers.Main) {
                showBottom(context, it)
            }
        }
    }

    /** The bottom toast, for a caller with no context at hand. */
    @JvmStatic
    fun showDefault(message: String?) = showDefault(null, message)

    /** The bottom toast, under the names most screens call it by. */
    @JvmStatic
    fun show(context: Context?, message: String?) = showDefault(context, message)

    /**
     * Error messages use the plain default layout at the centre, not the icon layout.
     */
    @JvmStatic
    fun showError(context: Context?, message: String?) = showCenter(context, message)

    /**
     * Success messages use the icon layout at the centre, with a long fallback.
     */
    @JvmStatic
    fun showSuccess(context: Context?, message: String?) = showWithIcon(context, message)

    /**
     * Same bottom toast as showDefault, with the same null handling.
     */
    @JvmStatic
    fun showBottom2(context: Context?, message: String?) = showDefault(context, message)

}
