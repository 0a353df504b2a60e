/*
 * Binds each add-device list row. The row's product id is matched against a fixed set of ids to
 * pick an icon drawable and a name string. The name is then broken into short lines to fit the
 * tile, and the icon is loaded through the shared Glide request manager. convert binds each row on
 * its own, and no state is kept between rows.
 */
package app.adapter2

import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.AddDeviceResMsgBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * Rows use item_main_add_device, and the list passed in is handed to the base adapter as its data.
 */
class AddDeviceAdapter(list: List<AddDeviceResMsgBean?>?) :
    BaseQuickAdapter<AddDeviceResMsgBean, BaseViewHolder>(
        R.layout.item_main_add_device, list
    ) {
    override fun convert(helper: BaseViewHolder, resMsgBean: AddDeviceResMsgBean) {
        val deviceIcon = helper.getView<AppCompatImageView>(R.id.deviceIcon)
        val deviceNameView: TextView = helper.getView<AppCompatTextView>(R.id.deviceNameView)
        val productID = resMsgBean.productId
        // Both stay zero when the id is empty or matches no case, and a zero name later yields an
        // empty label.
        var drawable = 0
        var deviceName = 0
        if (productID.isNotEmpty()) {
            // Whitespace and control characters at either end (code point at or below space) are
            // dropped before matching, so padded ids still match; the match itself is exact and
            // case-sensitive.
            when (productID.trim { it <= ' ' }) {
                "5d9da380dabbcf8ea999" -> {
                    drawable = R.drawable.add_baby2
                    deviceName = R.string.baby_pro2
                }

                "5d9da380dabbcf2ea450a666" -> {
                    drawable = R.drawable.add_baby
                    deviceName = R.string.baby
                }

                "5d9da380dabbcf2ea451111" -> {
                    drawable = R.drawable.add_babypro
                    deviceName = R.string.baby_pro
                }

                "5d9da380dabbcf2ea450a99" -> {
                    drawable = R.drawable.add_reminder
                    deviceName = R.string.baby_remind
                }

                "5d9da380dabbcf8ea2hf3" -> {
                    drawable = R.drawable.add_baby3
                    deviceName = R.string.baby3
                }

                "5d9da380dabbcf8ea452222" -> {
                    drawable = R.drawable.add_screen_icon
                    deviceName = R.string.baby_screen
                }

                "5d9da380777bcf8ea45444" -> {
                    drawable = R.drawable.add_height
                    deviceName = R.string.baby_device_height
                }

                "5d9da380dabbcf8ea34343" -> {
                    drawable = R.drawable.add_baby2_new
                    deviceName = R.string.baby_pro2_new
                }

                "5d9da380dabbcf8e000000" -> {
                    drawable = R.drawable.add_chair
                    deviceName = R.string.chair
                }

                "5d9da380dabbcf8ea36115" -> {
                    drawable = R.drawable.add_baby4
                    deviceName = R.string.baby4
                }
                "5d9da380dabb2026051242" ->{
                    drawable = R.drawable.add_smart_frame
                    deviceName = R.string.smart_frame
                }
                "5d9da380dabb2026052531" ->{
                    drawable = R.drawable.add_magicbox
                    deviceName = R.string.magic_box
                }
                "5d9da380d69bcf8ea45333" -> {
                    drawable = R.drawable.add_weight
                    deviceName = R.string.baby_device_weight
                }
            }
        }

        var deviceName2 = if (deviceName != 0) mContext.resources.getString(deviceName) else ""
        // Names containing the uppercase text AI keep a single line; all other names are wrapped
        // by length.
        if(!deviceName2.contains("AI",ignoreCase = false)){
            if(deviceName2.length >= 9){
                // For a 10-character name, chunks of 6 give two lines of 6 and 4 characters.
                deviceName2 = deviceName2.chunked(6).joinToString(separator = "\n")

            }else if(deviceName2.length > 5){
                // Names of 6 to 8 characters split in fours, so 7 characters give lines of 4 and
                // 3; names of 5 or fewer stay whole.
                deviceName2 = deviceName2.chunked(4).joinToString(separator = "\n")
            }

        }
        deviceNameView.text = deviceName2


        // A null manager skips the load, and the same resource serves as placeholder, error image
        // and target.
        val requestManager = GlideProvider.getRequestManager(mContext)
        requestManager?.load(drawable)
            ?.placeholder(drawable)
            ?.error(drawable)
            ?.into(deviceIcon)

    }
}
