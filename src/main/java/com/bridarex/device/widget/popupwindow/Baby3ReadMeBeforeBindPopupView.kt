/*
 * Shows a bottom sheet whose text view is filled with a long styled notice, plus one confirm
 * button. The notice is built in onCreate() as a single SpanUtils chain, and only the four
 * bracketed section headings are bold and black. Tapping confirm closes the sheet first and then
 * notifies the optional callback.
 */
package com.bridarex.device.widget.popupwindow

import com.blankj.utilcode.util.ColorUtils

import android.content.Context
import android.view.View
import android.widget.TextView
import callback.ResultCallback
import com.blankj.utilcode.util.SpanUtils
import com.lxj.xpopup.core.BottomPopupView
import com.bridarex.device.R

class Baby3ReadMeBeforeBindPopupView : BottomPopupView {

    constructor(context: Context) : super(context)

    /**
     * A null callback is allowed; confirming then runs dismiss() and reports nothing.
     */
    constructor(context: Context, resultCallback: ResultCallback?): this(context) {
        this.resultCallback = resultCallback
    }

    /**
     * The callback is read when confirm is tapped, not when onCreate() runs. Assigning it any time
     * before the tap is enough.
     */
    var resultCallback: ResultCallback? = null

    /**
     * implement this method to override the layout resource id
     */
    override fun getImplLayoutId(): Int {
        return R.layout.popup_baby3_readme_before_bind
    }

    override fun onCreate() {
        super.onCreate()
        // super.onCreate() runs first, and the lookups search the layout named by
        // getImplLayoutId().
        val tv_content = findViewById<TextView>(R.id.tv_content)
        val spanUtils = SpanUtils.with(tv_content)
        // Each setForegroundColor()/setBold() styles the segment from the appendLine() just before
        // it. So only the four bracketed headings are black and bold, and body lines, blank
        // appendLine() gaps, "重要提示：" and "免责声明：" keep the text view's own style. The final
        // create() puts the built text into tv_content; without it the text view stays as the
        // layout left it.
        spanUtils.appendLine("尊敬的用户，")
            .appendLine("感谢您选择星云宝贝婴儿看护器设备。为了确保您能够正确理解和使用本产品，我们在此提供详细的功能描述、风险提示、使用指南以及反馈渠道。请您仔细阅读以下信息：")
            .appendLine().appendLine("【功能介绍与限制】").setForegroundColor(ColorUtils.getColor(R.color.basis_black)).setBold().appendLine()
            .appendLine("1、吐奶提醒功能：本设备配备有热红外传感器，旨在辅助检测婴儿吐奶的情况。请注意，此功能的准确性可能受到婴儿姿势、衣物厚度以及传感器与婴儿之间距离的影响。请注意，我们建议您将此功能作为辅助工具，同时保持对婴儿的直接观察和护理。")
            .appendLine("2、遮脸提醒功能：此功能通过摄像头和图像识别技术监控婴儿面部是否被遮挡。请注意，如果摄像头无法看清婴儿的面部或摄像头视线受阻，该功能可能无法正常工作。我们建议您定期检查摄像头的清晰度和位置，以确保其能够有效监测。")
            .appendLine("3、体温监测功能：本设备采用非接触式红外传感器测量婴儿体表温度。请注意，环境温度变化、婴儿测温距离改变、婴儿活动水平以及其他外部因素均可能影响读数的准确性。我们建议您将此功能作为初步参考，并在必要时使用医用级测温设备进行确认。")
            .appendLine().appendLine("【风险提示与免责声明】").setForegroundColor(ColorUtils.getColor(R.color.basis_black)).setBold().appendLine()
            .appendLine("我们深知婴儿安全的重要性，并致力于通过技术手段辅助您更好地监护婴儿。然而，我们必须明确指出，星云宝贝婴儿看护器设备所提供的功能，包括但不限于吐奶提醒、遮脸提醒和体温监测，均存在一定的局限性。这些功能依赖于传感器、摄像头和软件算法，其准确性可能会受到多种因素的影响，包括但不限于婴儿的姿势、衣物、环境光线、温度变化、设备位置和软件版本等。")
            .appendLine().appendLine("重要提示：")
            .appendLine("1、本设备的设计初衷是作为辅助工具，以提醒和辅助您关注婴儿的安全和健康。它不应被视为婴儿监护的唯一手段，也不应替代您的直接监护和医学判断。")
            .appendLine("2、由于技术限制和不可预见的因素，我们无法保证设备功能的绝对准确性和及时性。因此，我们强烈建议您始终保持对婴儿的直接观察，并在任何情况下都以您的判断为准。")
            .appendLine("3、我们不承担因设备故障、软件错误、用户操作不当、环境因素或其他任何原因导致的任何形式的责任，包括但不限于因设备未能及时提醒或误报而引发的任何直接、间接、特殊、偶然或后果性的损害。")
            .appendLine().appendLine("免责声明：")
            .appendLine("使用本设备即表示您已阅读、理解并同意上述风险提示和免责声明。")
            .appendLine("我们感谢您对我们产品的信任，并承诺将持续努力提升产品性能和服务质量。同时，我们也希望您能够理解并接受，尽管我们尽最大努力，但技术限制和不可预见因素可能导致设备功能无法达到您的期望。")
            .appendLine().appendLine("【使用指南与注意事项】").setForegroundColor(ColorUtils.getColor(R.color.basis_black)).setBold().appendLine()
            .appendLine("在首次使用前，请按照说明书指引完成设备安装与调试。")
            .appendLine("定期检查设备是否正常工作，并确保其远离电磁干扰源。")
            .appendLine("请及时关注官方发布的软件更新通知，以获取最新的功能优化与安全补丁。")
            .appendLine("如遇异常情况，请立即停止使用并联系客服寻求帮助。")
            .appendLine().appendLine("【用户反馈与持续改进】").setForegroundColor(ColorUtils.getColor(R.color.basis_black)).setBold().appendLine()
            .appendLine("我们非常重视每一位用户的体验感受。若您在使用过程中有任何意见或建议，欢迎通过以下联系方式向我们反馈：")
            .appendLine()
            .appendLine("1、星云宝贝APP内“我的”-“联系客服”")
            .appendLine("2、星云宝贝天猫旗舰店客服")
            .appendLine("3、客服电话：400-0000-000")
            .appendLine("我们将根据收集到的信息不断改进产品设计，努力为您带来更佳的使用体验。")
            .appendLine()
            .appendLine("再次感谢您对我们产品的信任与支持！")
            .appendLine("祝您生活愉快！").create()
        val tv_confirm = findViewById<TextView>(R.id.tv_confirm)
        // dismiss() runs before the callback, and the callback always receives null, so callers learn
        // only that confirm was tapped.
        tv_confirm.setOnClickListener { _: View? ->
            dismiss()
            resultCallback?.onResult(null)
        }
    }
}
