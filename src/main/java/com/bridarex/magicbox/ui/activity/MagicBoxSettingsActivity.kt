/*
 * Shows the settings screen for one device, which is handed in as a serialized DeviceData extra.
 * initData seeds the print style, card text style and language from that extra and paints the
 * selections, then getDeviceParams asks the server for the stored parameters and repaints with
 * them. Tapping a style option changes the field and the view first, then setupDeviceParams sends
 * both style ids, caches the updated device on success and fetches the parameters again. Both
 * coroutines and the click handlers share styleId, textStyleId, languageCode and deviceData.
 * Unbinding asks for confirmation, calls the server, sends an MQTT unbind command and returns to
 * the main screen.
 */
package com.bridarex.magicbox.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import cache.DeviceCache
import com.blankj.utilcode.util.GsonUtils
import com.hjq.bar.TitleBar
import com.hjq.shape.view.ShapeTextView
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.widget.SettingBar
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.app.bindView
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.DeviceParamsSettingsData
import com.bridarex.magicbox.data.PrintLanguage
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.ui.dialog.LanguagePickerDialog
import com.bridarex.magicbox.utils.IntentHelper
import com.bridarex.mqtt.aliyun.AliyunMqttApplication
import coroutine.CoroutineUtils
import app.dialog.ConfirmDialog
import response.ResponseChecker
import ext.TitleBarStyler
import kotlinx.coroutines.launch
import com.hjq.bar.OnTitleBarListener
import resource.ResourceUtils
import ext.ViewUtils

/**
 * MagicBox设备设置页面
 * 包含：设备名称、打印样式、语言设置
 */
class MagicBoxSettingsActivity : BaseMagicBoxActivity() {

    // 懒加载绑定UI组件
    private val titleBar: TitleBar? by bindView<TitleBar>(R.id.titleBar)
    /**
     * The device-name and print-language bars are bound here, but initView hides both, so their
     * click branches can only run if that hiding is removed.
     */
    private val settingBarDevName: SettingBar? by bindView<SettingBar>(R.id.settingBarDevName)

    private val printStyleLittleKidsCl: View? by bindView<View>(R.id.printStyleLittleKidsCl)
    private val printStyleLittleKidsIv: ImageView? by bindView<ImageView>(R.id.printStyleLittleKidsIv)
    private val printStyleLittleKidsTv: TextView? by bindView<TextView>(R.id.printStyleLittleKidsTv)
    private val printStyleBigKidsCl: View? by bindView<View>(R.id.printStyleBigKidsCl)
    private val printStyleBigKidsIv: ImageView? by bindView<ImageView>(R.id.printStyleBigKidsIv)
    private val printStyleBigKidsTv: TextView? by bindView<TextView>(R.id.printStyleBigKidsTv)
    private val printStylePictureTv: ShapeTextView? by bindView<ShapeTextView>(R.id.printStylePictureTv)
    private val printStyleCardZhEnTv: ShapeTextView? by bindView<ShapeTextView>(R.id.printStyleCardZhEnTv)
    private val printStyleCardZhTv: ShapeTextView? by bindView<ShapeTextView>(R.id.printStyleCardZhTv)
    private val printStyleCardEnTv: ShapeTextView? by bindView<ShapeTextView>(R.id.printStyleCardEnTv)
    private val settingBarPrintLanguage: SettingBar? by bindView<SettingBar>(R.id.settingBarPrintLanguage)

    private val settingBarFirmwareUpdate: View? by bindView<View>(R.id.settingBarFirmwareUpdate)
    private val unbindDeviceBtn: View? by bindView<View>(R.id.unbindDeviceBtn)

    /**
     * Only 1 (big kids highlighted) and 2 (little kids highlighted) are drawn by
     * updatePrintStyleView. Any other value leaves the style views as they are.
     */
    private var styleId: Int = 1
    /**
     * The onClick mapping is 4 for picture only, 3 for the Chinese-English card, 5 for the Chinese
     * card and 6 for the English card. initData replaces this default with 4 when the extra has no
     * device.
     */
    private var textStyleId: Int = 3 // 默认中英卡片文字样式
    /**
     * Only drives the label text shown by updateLanguageText; setupDeviceParams does not read it.
     */
    private var languageCode: String = PrintLanguage.AUTO.code // 默认自动

    companion object {
        /**
         * Stores the device under the "deviceData" key, which is the same key initData reads back.
         * A null device is allowed, and the screen then falls back to its defaults.
         */
        fun start(data: DeviceData?) {
            val bundle = Bundle()
            bundle.putSerializable("deviceData", data)
            IntentHelper.startActivityWithExtras(bundle, MagicBoxSettingsActivity::class.java)
        }
    }

    /**
     * Replaced by the name editor's result and changed in place by both network coroutines, so
     * later reads see those changes.
     */
    private var deviceData: DeviceData? = null
    private var deviceName: String = ""

    override fun getLayoutId(): Int = R.layout.magic_box_settings_activity

    override fun initData() {
        // The safe cast yields null when the extra is missing or has another type, and every later
        // use is null-tolerant.
        deviceData = getBundle()?.getSerializable("deviceData") as? DeviceData
        styleId = deviceData?.styleId ?: 1
        textStyleId = deviceData?.textStyleId ?: 4
        languageCode = deviceData?.language ?: languageCode
        // Paints the cached values at once, so the screen is filled before the network fetch on
        // the next lines returns.
        updatePrintStyleView(styleId)
        updateTextStyleView(textStyleId)
        updateLanguageText(languageCode)
        updateDeviceName(deviceData)
        getDeviceParams()
    }

    fun setupDeviceParams(setupSuccessTipsTxt: String) {
        showDialog()
        // The styles are read at the tap, so a parameter fetch still in flight cannot replace them.
        val styleId = styleId
        val textStyleId = textStyleId
        lifecycleScope.launch {
            CoroutineUtils.withIO {
                // Taken once, so the style update after a success is written into the same object
                // that was sent, even if the name editor replaces the field meanwhile.
                val deviceData = deviceData

                // With no device, the request goes out with printer type 0 and an empty device id.
                val response = MagicBoxHttpUtils.setupDeviceParams(
                    printerType = deviceData?.deviceType ?: 0,
                    deviceId = deviceData?.deviceId ?: "",
                    styleId = styleId.toString(),
                    textStyleId = textStyleId.toString(),
                )
                // Closed before the null check, so the loading dialog also goes away when the call
                // returns nothing.
                hideDialog()
                // A null response ends silently. The tapped value stays in the fields and on
                // screen without any rollback, and the same holds on the failure branch.
                if (response == null) {
                    return@withIO
                }
                // Example: after tapping the Chinese card, the ids 1 and 5 are written into
                // deviceData and saved through DeviceCache. The re-fetch can then override them
                // with whatever the server reports.
                if (ResponseChecker.isSuccess(response)) {
                   ToastUtil.showCenter(getContext(), setupSuccessTipsTxt)
                    // 设置成功后更新设备数据，并重新获取设备参数
                    deviceData?.let {
                        it.styleId = styleId
                        it.textStyleId = textStyleId
                        DeviceCache.save(it)
                    }
                    getDeviceParams()
                } else {
                    ToastUtil.showCenter(getContext(), response.message)
                }
            }
        }
    }

    /**
     * Runs the layout setup. The clicks registered here are all routed to onClick.
     */
    override fun initView() {
        getContentView()?.apply {
            ViewUtils.applyStatusBarPadding(this)
        }
        // 设置TitleBar样式
        titleBar?.let {
            TitleBarStyler.applyStyle(it)
        }
        // 设置TitleBar点击监听
        titleBar?.setOnTitleBarListener(object : OnTitleBarListener {
            // Only the left button is handled; it runs the default behaviour and then goBack.
            override fun onLeftClick(titleBar: TitleBar) {
                super.onLeftClick(titleBar)
                onTitleBarClick()
            }
        })
        // 设置点击事件
        setOnClickListener(
            R.id.settingBarDevName,
            R.id.printStyleLittleKidsCl,
            R.id.printStyleBigKidsCl,
            R.id.printStylePictureTv,
            R.id.printStyleCardZhEnTv,
            R.id.printStyleCardZhTv,
            R.id.printStyleCardEnTv,
            R.id.settingBarPrintLanguage,
            R.id.settingBarFirmwareUpdate,
            R.id.unbindDeviceBtn
        )
        // Both bars are hidden after they are registered, so their listeners stay attached but
        // cannot be tapped.
        settingBarDevName?.visibility = View.GONE
        settingBarPrintLanguage?.visibility = View.GONE
    }

    /**
     * 更新语言显示文本
     */
    private fun updateLanguageText(language: String) {
        // Whatever fromCode returns for the code supplies the label, including for an empty code
        // set by the language picker.
        val languageEnum = PrintLanguage.fromCode(language)
         settingBarPrintLanguage?.setRightText(languageEnum.displayName)
    }


    /**
     * 更新打印样式 View
     */
    private fun updatePrintStyleView(styleId: Int?) {
        // Example: styleId 2 puts the selected stroke on the little-kids image and the theme
        // colour on its text, and clears the big-kids stroke back to black text.
        when (styleId) {
            1 -> { // 大童塑造
                printStyleLittleKidsIv?.setBackgroundResource(0)
                printStyleLittleKidsTv?.setTextColor(getColor(R.color.basis_black))
                printStyleBigKidsIv?.setBackgroundResource(R.drawable.img_print_style_selected_stroke)
                printStyleBigKidsTv?.setTextColor(getColor(R.color.color_magic_box_theme))
            }
            2 -> { // 小童塑造
                printStyleLittleKidsIv?.setBackgroundResource(R.drawable.img_print_style_selected_stroke)
                printStyleLittleKidsTv?.setTextColor(getColor(R.color.color_magic_box_theme))
                printStyleBigKidsIv?.setBackgroundResource(0)
                printStyleBigKidsTv?.setTextColor(getColor(R.color.basis_black))
            }
        }
    }

    /**
     * Each branch gives exactly one of the four buttons the theme fill and white text and resets
     * the other three to the F7 fill and black text. Ids other than 3 to 6 change nothing.
     */
    private fun updateTextStyleView(textStyleId: Int?){
        when (textStyleId) {
            4 -> {
                printStylePictureTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_magic_box_theme)).intoBackground()
                    setTextColor(getColor(R.color.white))
                }
                printStyleCardZhEnTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_F7)).intoBackground()
                    setTextColor(getColor(R.color.basis_black))
                }
                printStyleCardZhTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_F7)).intoBackground()
                    setTextColor(getColor(R.color.basis_black))
                }
                printStyleCardEnTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_F7)).intoBackground()
                    setTextColor(getColor(R.color.basis_black))
                }
            }
            3 -> {
                printStylePictureTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_F7)).intoBackground()
                    setTextColor(getColor(R.color.basis_black))
                }
                printStyleCardZhEnTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_magic_box_theme)).intoBackground()
                    setTextColor(getColor(R.color.white))
                }
                printStyleCardZhTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_F7)).intoBackground()
                    setTextColor(getColor(R.color.basis_black))
                }
                printStyleCardEnTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_F7)).intoBackground()
                    setTextColor(getColor(R.color.basis_black))
                }
            }
            5 -> {
                printStylePictureTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_F7)).intoBackground()
                    setTextColor(getColor(R.color.basis_black))
                }
                printStyleCardZhEnTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_F7)).intoBackground()
                    setTextColor(getColor(R.color.basis_black))
                }
                printStyleCardZhTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_magic_box_theme)).intoBackground()
                    setTextColor(getColor(R.color.white))
                }
                printStyleCardEnTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_F7)).intoBackground()
                    setTextColor(getColor(R.color.basis_black))
                }
            }
            6 -> {
                printStylePictureTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_F7)).intoBackground()
                    setTextColor(getColor(R.color.basis_black))
                }
                printStyleCardZhEnTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_F7)).intoBackground()
                    setTextColor(getColor(R.color.basis_black))
                }
                printStyleCardZhTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_F7)).intoBackground()
                    setTextColor(getColor(R.color.basis_black))
                }
                printStyleCardEnTv?.apply {
                    shapeDrawableBuilder.setSolidColor(getColor(R.color.color_magic_box_theme)).intoBackground()
                    setTextColor(getColor(R.color.white))
                }
            }
        }

    }


    // 获取设备设置
    fun getDeviceParams() {
        // Uses an empty device id when no device was passed.
        lifecycleScope.launch {
            CoroutineUtils.withIO {
                val response = MagicBoxHttpUtils.getDeviceParams(deviceData?.deviceId ?: "")
                if (response == null) {
                    return@withIO
                }
                // Parses only when the call succeeded and the data passes the JSON check;
                // otherwise the fields and views keep their current values.
                if (ResponseChecker.isSuccess(response) && JsonUtil.isJsonString(response.data )) {
                    // The parsed style ids are strings, so they go through toIntOrNull. Example:
                    // "2" gives 2, while "" or "x" falls back to 1 for the print style and to 3
                    // for the text style.
                    val paramsData = GsonUtils.fromJson(response.data, DeviceParamsSettingsData::class.java)
                    // 更新样式
                    styleId = paramsData.styleId.toIntOrNull() ?: 1
                    textStyleId = paramsData.textStyleId.toIntOrNull() ?: 3

                    // Mirrors the fetched ids into the in-memory device but does not save it to
                    // DeviceCache; only setupDeviceParams does that.
                    deviceData?.styleId = styleId
                    deviceData?.textStyleId = textStyleId

                    // 更新UI
                    CoroutineUtils.withMain {
                        updatePrintStyleView(styleId = styleId)
                        updateTextStyleView(textStyleId = textStyleId)
                        updateLanguageText(languageCode)
                        updateDeviceName(deviceData)
                    }
                }
            }


        }
    }

    // 设备解绑
    fun unbindDevice() {
        // The dialog is shown before the coroutine starts, and hideDialog on the IO side closes it
        // on every path that returns a response or null.
        showDialog()
        lifecycleScope.launch {
            CoroutineUtils.withIO {
                // Read once so that the server call and the MQTT command use the same id, which is
                // empty when no device was passed.
                val deviceId = deviceData?.deviceId ?: ""
                // 调用解绑接口
                val response = MagicBoxHttpUtils.unbindDevice(
                    printerType = 201,
                    deviceId = deviceId
                )
                hideDialog()
                if (response == null) {
                    return@withIO
                }
                if (ResponseChecker.isSuccess(response)) {
                    ToastUtil.showCenter(getContext(), response.message)

                    // 发送MQTT解绑命令
                    val mqttManager = AliyunMqttApplication.getInstance().mqttClient
                    mqttManager?.sendUnbindCommand(deviceId)

                    // Navigation and finish run on the main context, clearing back to the main
                    // screen before this activity closes.
                    CoroutineUtils.withMain {
                        // 解绑成功后返回主页
                        Router.backToMain(/* isClearTop = */ true, /* isNewTask = */ false)
                        finish()
                    }


                } else {
                    ToastUtil.showCenter(getContext(), response.message)
                }

            }
        }
    }

    private fun onTitleBarClick() = goBack()

    fun updateDeviceName(deviceData: DeviceData?) {
        // Falls back to the default device name when there is no device or its name is null.
        deviceName = deviceData?.deviceName ?: this.getString(R.string.dev_default_name_magic_box)
        settingBarDevName?.setRightText(deviceName)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.settingBarDevName -> {
                // 跳转到设备名称编辑页面
                MagicBoxDeviceNameActivity.start(deviceData, this, object : BaseMagicBoxActivity.ActivityResultListener {
                    override fun onResult( resultCode: Int,  data: Intent?) {
                        if(resultCode == Activity.RESULT_OK){
                            deviceData = data?.getSerializableExtra("deviceData") as? DeviceData
                            updateDeviceName(deviceData )
                        }
                    }
                })

            }

            // The field is set before setupDeviceParams runs, because that method snapshots
            // styleId and textStyleId when it is called.
            R.id.printStyleLittleKidsCl -> {
                styleId = 2
                updatePrintStyleView(2)
                setupDeviceParams(ResourceUtils.formatString(R.string.device_setup_params_success_tips_print_style,
                    ResourceUtils.getString(R.string.device_print_style_little_kids)))
            }
            R.id.printStyleBigKidsCl    -> {
                styleId = 1
                updatePrintStyleView(1)
                setupDeviceParams(ResourceUtils.formatString(R.string.device_setup_params_success_tips_print_style,
                    ResourceUtils.getString(R.string.device_print_style_big_kids)))
            }
            // The same order applies to the text styles: set the field, repaint, then send both
            // ids with a success message that names the chosen option.
            R.id.printStylePictureTv    -> {
                textStyleId = 4
                updateTextStyleView(4)
                setupDeviceParams(ResourceUtils.formatString(R.string.device_setup_params_success_tips_card_text,
                    ResourceUtils.getString(R.string.device_print_style_picture_only)))
            }
            R.id.printStyleCardZhEnTv   -> {
                textStyleId = 3
                updateTextStyleView(3)
                setupDeviceParams(ResourceUtils.formatString(R.string.device_setup_params_success_tips_card_text,
                    ResourceUtils.getString(R.string.device_print_style_card_zh_en)))
            }
            R.id.printStyleCardZhTv     -> {
                textStyleId = 5
                updateTextStyleView(5)
                setupDeviceParams(ResourceUtils.formatString(R.string.device_setup_params_success_tips_card_text,
                    ResourceUtils.getString(R.string.device_print_style_card_zh)))
            }
            R.id.printStyleCardEnTv     -> {
                textStyleId = 6
                updateTextStyleView(6)
                setupDeviceParams(ResourceUtils.formatString(R.string.device_setup_params_success_tips_card_text,
                    ResourceUtils.getString(R.string.device_print_style_card_en)))
            }
            // A null selection stores an empty code. setupDeviceParams is then called with empty
            // tip text, so its success toast has no message.
            R.id.settingBarPrintLanguage -> {
                LanguagePickerDialog.show(
                    context = getContext(),
                    currentLanguage = PrintLanguage.fromCode(languageCode),
                    onLanguageSelected = { language ->
                        languageCode = language?.code ?: ""
                        setupDeviceParams("")
                    }
                )
            }

            // Passes the current device, which may be null, on to the firmware screen.
            R.id.settingBarFirmwareUpdate -> {
                // 跳转到固件更新页面
                MagicBoxFirmwareUpdateActivity.start(deviceData )
            }

            R.id.unbindDeviceBtn -> {
                // Unbinding starts only from onConfirm; cancelling the dialog leaves the device
                // bound.
                ConfirmDialog.show(
                    context = getContext(),
                    title = ResourceUtils.getString(R.string.device_unbind_dialog_title),
                    content = ResourceUtils.getString(R.string.device_unbind_dialog_content),
                    cancelText = ResourceUtils.getString(R.string.common_cancel),
                    confirmText = ResourceUtils.getString(R.string.device_unbind_dialog_confirm),
                    confirmTextColor = ResourceUtils.getColor(R.color.color_delete_red_bg),
                    onConfirm = { unbindDevice() }
                )
            }
        }


    }


}
