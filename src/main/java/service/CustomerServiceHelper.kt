package service

import android.content.Context
import com.bridarex.device.x5web.X5WebLauncher

/**
 * Contact with the vendor's customer service (Me > contact customer service, the Wi-Fi tips'
 * link): its page, opened in the in-app web view. The address is not in the tree: one on the
 * vendor's site stands in, as for the setup guide.
 */
class CustomerServiceHelper private constructor(private val context: Context) {

    fun open() = X5WebLauncher.openUrl(context, SERVICE_URL)

    companion object {
        private const val SERVICE_URL = "https://www.vendor.example/app-guide/customer-service.html"

        @JvmStatic
        fun getInstance(context: Context) = CustomerServiceHelper(context)
    }
}
