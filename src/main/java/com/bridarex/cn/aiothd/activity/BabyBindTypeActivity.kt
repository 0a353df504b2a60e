/*
 * Offers two ways to start binding a device, and opens the matching connect guide. initData reads
 * the FLAG_AROUT extra into bindType and, for some values, rewrites the tip texts and the image.
 * Both clickable areas branch on bindType, build a Bundle with buildArguments and open a guide
 * screen through ActivityNavigator. bindType is null until initData sets it, and a null or unknown
 * value matches no branch, so a click then opens nothing.
 */
package com.bridarex.cn.aiothd.activity

import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baby2plus.activity.Baby2PlusConnectGuideActivity
import com.bridarex.baby4.activity.Baby4ConnectGuideActivity
import com.bridarex.babypro.activity.BabyProConnectGuideActivity
import com.bridarex.babyprotencent.activity.BabyProTencentConnectGuideActivity
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cn.aiothd.R

class BabyBindTypeActivity : BaseActivity2() {
  var qrImageView: AppCompatImageView? = null
  var mainTipsView: TextView? = null
  var mainTextView: TextView? = null
  var bindTipsView: TextView? = null
  var supplementTextView: TextView? = null
  var supplementTipsView: TextView? = null

  /**
   * Set only from the launching intent's FLAG_AROUT extra in initData, and read by both click
   * handlers.
   */
  var bindType: String? = null

  override fun getLayoutId(): Int = R.layout.activity_baby_bind_type

  override fun initViews() {
    super.initViews()
    findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener { finish() }

    qrImageView = findViewById(R.id.qrIv)
    mainTipsView = findViewById(R.id.mainTipsView)
    mainTextView = findViewById(R.id.mainTextView)
    bindTipsView = findViewById(R.id.bindTips)
    supplementTextView = findViewById(R.id.supplementTextView)
    supplementTipsView = findViewById(R.id.supplementTipsView)


    // This is the main option. For the first three ids, the same id is passed on as the flag. The
    // last id instead passes BABYPRO with device type 5 to the BabyPro guide.
    findViewById<RelativeLayout>(R.id.tipsLayout).setOnClickListener {
      when (bindType) {
        "5d9da380dabbcf81130925" -> {
          val bundle = buildArguments("5d9da380dabbcf81130925", 31)
          startGuideActivity(Baby2PlusConnectGuideActivity::class.java, bundle)
        }
        "5d9da380dabbcf8ea34343" -> {
          // The third argument is qr, so this branch and the BABY4_TENCENT branch send
          // BLUETOOTH_TYPE true, while the first branch keeps the default of false.
          val bundle = buildArguments("5d9da380dabbcf8ea34343", 34, true)
          startGuideActivity(Baby2PlusConnectGuideActivity::class.java, bundle)
        }
        "BABY4_TENCENT" -> {
          val bundle = buildArguments("BABY4_TENCENT", 37, true)
          startGuideActivity(Baby4ConnectGuideActivity::class.java, bundle)
        }
        "5d9da380dabbcf2ea451111" -> {
          val bundle = buildArguments("BABYPRO", 5)
          startGuideActivity(BabyProConnectGuideActivity::class.java, bundle)
        }

      }
    }

    // This is the secondary option. For the first three ids it opens the same guide as the main
    // option, but with BLUETOOTH_TYPE flipped: the first id sends false from the main option and
    // true here. The last id switches to the Tencent BabyPro guide, with BABYPRO_TENCENT and
    // device type 32.
    findViewById<TextView>(R.id.supplementTextView).setOnClickListener {
      when (bindType) {
        "5d9da380dabbcf81130925" -> {
          val bundle = buildArguments("5d9da380dabbcf81130925", 31, qr = true)
          startGuideActivity(Baby2PlusConnectGuideActivity::class.java, bundle)
        }
        "5d9da380dabbcf8ea34343" -> {
          val bundle = buildArguments("5d9da380dabbcf8ea34343", 34, qr = false)
          startGuideActivity(Baby2PlusConnectGuideActivity::class.java, bundle)
        }
        "BABY4_TENCENT" -> {
          val bundle = buildArguments("BABY4_TENCENT", 37, qr = false)
          startGuideActivity(Baby4ConnectGuideActivity::class.java, bundle)
        }
        "5d9da380dabbcf2ea451111" -> {
          val bundle = buildArguments("BABYPRO_TENCENT", 32, qr = true)
          startGuideActivity(BabyProTencentConnectGuideActivity::class.java, bundle)
        }

      }
    }
  }

  /**
   * Builds the extras handed to each guide: a fixed smallImg entry, the flag string, the device
   * type, and the qr value under the BLUETOOTH_TYPE key, which defaults to false when the caller
   * omits it.
   */
  fun buildArguments(flag: String, deviceType: Int, qr: Boolean = false): Bundle {
    return Bundle().apply {
      putString("smallImg", "smallImg")
      putString("FLAG_AROUT", flag)
      putInt("deviceType", deviceType)
      putBoolean("BLUETOOTH_TYPE", qr)
    }
  }

  private fun startGuideActivity(activityClass: Class<*>, bundle: Bundle) {
    ActivityNavigator.startActivity(this, activityClass, bundle)
  }

  override fun initData() {
    super.initData()

    // With no extras, bindType stays null, the texts keep their layout defaults and neither click
    // handler does anything.
    val bundle = intent.extras ?: return

    bindType = bundle.getString("FLAG_AROUT")

    // The last id has no branch here, so its screen keeps the layout's own texts and image.
    when (bindType) {
      "5d9da380dabbcf81130925" -> {
        // The shared tip texts mention "pro"; adapt them to the 2plus device
        bindTipsView?.text = resources.getString(R.string.blue_wifi_tips)
          .replace("pro", "2plus")

        supplementTipsView?.text = resources.getString(R.string.blue_scan_limit)
          .replace("pro", "2plus")
      }
      "5d9da380dabbcf8ea34343", "BABY4_TENCENT" -> {
        // These two ids share one text set: the main, tip and supplement texts are replaced with
        // the blue_wifi and qr string resources, and the image is set to icon_add_blue.
        mainTextView?.text = resources.getString(R.string.blue_wifi_add)

        mainTipsView?.text = resources.getString(R.string.blue_wifi_operation)

        bindTipsView?.text = resources.getString(R.string.qr_wifi_tips)

        // The trailing ">" is appended to the resource text so that it reads as a link to the
        // secondary option.
        supplementTextView?.text = "${resources.getString(R.string.scan_wifi)} >"

        supplementTipsView?.text = resources.getString(R.string.qr_scan_limit)

        qrImageView?.background = resources.getDrawableForDensity(R.drawable.icon_add_blue, 0, null)
      }
    }

  }
}
