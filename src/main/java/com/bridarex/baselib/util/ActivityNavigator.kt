package com.bridarex.baselib.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bridarex.baselib.R

/**
 * Opens and closes screens: a screen opens with its extras from the left, and closes to the right
 * unless told not to animate. The screens call it by several names.
 */
object ActivityNavigator {

    @JvmStatic
    fun startActivity(context: Context?, target: Class<*>, bundle: Bundle?) {
        startActivity(context, target, bundle, 0)
    }

    private fun startActivity(context: Context?, target: Class<*>, bundle: Bundle?, flags: Int) {
        if (context == null) return
        val intent = Intent(context, target).addFlags(flags)
        if (bundle != null) intent.putExtras(bundle)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        (context as? Activity)?.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
    }

    /** Opens target for a result when context is an Activity; from any other context it opens it plainly. */
    @JvmStatic
    fun startActivityForResult(context: Context?, target: Class<*>, bundle: Bundle?, requestCode: Int) {
        if (context !is Activity) {
            startActivity(context, target, bundle)
            return
        }
        val intent = Intent(context, target)
        if (bundle != null) intent.putExtras(bundle)
        context.startActivityForResult(intent, requestCode)
        context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
    }

    @JvmStatic
    fun start(context: Context?, target: Class<*>, bundle: Bundle?) = startActivity(context, target, bundle)

    @JvmStatic
    fun navigate(context: Context?, target: Class<*>, bundle: Bundle?) = startActivity(context, target, bundle)

    @JvmStatic
    fun launch(context: Context?, target: Class<*>, bundle: Bundle?) = startActivity(context, target, bundle)

    @JvmStatic
    fun openActivity(context: Context?, target: Class<*>, bundle: Bundle?) = startActivity(context, target, bundle)

    @JvmStatic
    fun startWithContext(context: Context?, target: Class<*>, bundle: Bundle?) = startActivity(context, target, bundle)

    /** Opens target over the screens below it, closing those above it when it is open already. */
    @JvmStatic
    fun startActivityClearTop(context: Context?, target: Class<*>, bundle: Bundle?) =
        startActivity(context, target, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

    @JvmStatic
    @JvmOverloads
    fun finishActivity(activity: Activity?, animated: Boolean = true) {
        if (activity == null || activity.isFinishing) return
        activity.finish()
        if (animated) {
            activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out)
        } else {
            activity.overridePendingTransition(0, 0)
        }
    }

    /** The closing slide alone, for a screen that finishes itself (as super.onBackPressed does). */
    @JvmStatic
    fun applyExitAnimation(activity: Activity?) {
        activity?.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out)
    }

    @JvmStatic
    fun finishActivityAnimated(activity: Activity?, animated: Boolean) = finishActivity(activity, animated)

    @JvmStatic
    fun finish(activity: Activity?) = finishActivity(activity)

    @JvmStatic
    fun close(activity: Activity?) = finishActivity(activity)

    /** Closes every open screen of the app. */
    @JvmStatic
    fun finishAll(activity: Activity?) {
        AppManager.getInstance().finishAll()
    }

    /** Forgets the signed-in user, as a sign-out does. */
    @JvmStatic
    fun clearSession(context: Context?) {
        if (context == null) return
        for (key in arrayOf("HEAD", "USERNAME", "ACCOUNT", "USERUID", "TOKEN")) {
            SpUtils.remove(context, key)
        }
    }
}
