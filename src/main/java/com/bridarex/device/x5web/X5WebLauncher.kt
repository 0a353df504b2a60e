package com.bridarex.device.x5web

import android.content.Context
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.device.tencent.BabyTencentAiSettingTipsActivity

/**
 * Opens the in-app web pages of the camera screens: a page by its address in WebActivity, and the
 * smart-care tips page.
 */
object X5WebLauncher {

    @JvmStatic
    @JvmOverloads
    fun openUrl(context: Context?, url: String? = null) {
        context ?: return
        WebActivity.start(context, url)
    }

    /** The device's setup guide page (its address is not in the tree: the vendor's guide index stands in). */
    @JvmStatic
    fun openGuidePage(context: Context?) = openUrl(context, GUIDE_URL)

    private const val GUIDE_URL = "https://www.vendor.example/app-guide/index.html"

    /** The help page that the report and set-up screens link to: the same guide index. */
    @JvmStatic
    fun openHelpPage(context: Context?) = openGuidePage(context)

    /** The Wi-Fi step's help of the high chair and of the baby camera (addresses not in the tree either). */
    @JvmStatic
    fun openChairPage(context: Context?) = openUrl(context, "https://www.vendor.example/app-guide/chair-wifi.html")

    @JvmStatic
    fun openBabyCamPage(context: Context?) = openUrl(context, "https://www.vendor.example/app-guide/babycam-wifi.html")

    /** The baby camera's Wi-Fi help under the names the Wi-Fi and QR code pages call. */
    fun open(context: Context?) = openBabyCamPage(context)

    fun openGalraRaPage(context: Context?) = openBabyCamPage(context)

    /** The Wi-Fi guide of the height and weight scales. */
    fun openHeightWeightPage(context: Context?) = openUrl(context, "https://www.vendor.example/app-guide/height-weight-wifi.html")

    @JvmStatic
    fun openSleepTips(context: Context?) {
        ActivityNavigator.start(context, BabyTencentAiSettingTipsActivity::class.java, null)
    }

    /** The app's user agreement, privacy policy and common problems pages (login, register, Me > usage). */
    @JvmStatic
    fun openAgreement(context: Context?) = openUrl(context, AGREEMENT_URL)

    @JvmStatic
    fun openPrivacy(context: Context?) = openUrl(context, PRIVACY_URL)

    @JvmStatic
    fun openUserAgreement(context: Context?) = openAgreement(context)

    @JvmStatic
    fun openPrivacyPolicy(context: Context?) = openPrivacy(context)

    @JvmStatic
    fun openCommonProblems(context: Context?) = openUrl(context, PROBLEMS_URL)

    private const val AGREEMENT_URL = "https://www.vendor.example/app-guide/user-agreement.html"
    private const val PRIVACY_URL = "https://www.vendor.example/app-guide/privacy-policy.html"
    private const val PROBLEMS_URL = "https://www.vendor.example/app-guide/common-problems.html"
}
