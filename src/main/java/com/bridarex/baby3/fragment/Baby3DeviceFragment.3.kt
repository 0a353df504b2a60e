package com.bridarex.baby3.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import api.UrlBuilder
import com.DalleNex.decoder.util.ThreadDecodeH264
import com.blankj.utilcode.util.a_2
import com.blankj.utilcode.util.w_2
import com.google.gson.Gson
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.PushManager
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.util.DeviceAccessUtils
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import okhttp3.Call
import java.io.IOException
import java.util.ArrayList
import java.util.Collections

class Baby3DeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {
	private var babyAge: String? = null
	private var isRecording:Boolean = false
	private var camera: IOTCamera?=null

	//云台控件
	private var controlView: ControlView?=null
	//直播布局
	private var monitor: TencentMonitor?=null
	private var fallbackString: Boolean = false
	private var maxRetry = 4
	/**
	 * Indexed by the saved quality index, 0 to 2.
	 */
	private val resolutionLabels = intArrayOf(R.string.baby_monitor_resolution_3k, R.string.baby_monitor_resolution_1080, R.string.baby_monitor_resolution_360)
	private var contentLayout: RelativeLayout?=null
	private var bottomLayout3: RelativeLayout?=null
	private var bottomLayout4: RelativeLayout?=null
	private var timeText: TextView?=null
	private var controlPanel: ConstraintLayout?=null
	private var drawerLayout: VerticalDrawerControlLayout? = null

	private var offlineView: TextView?=null
	private var recordButton: ImageView?=null//录制
	private var pictureButton: ImageView?=null//拍照
	private var btnVoice: ImageView?=null
	private var localVoiceButton: ImageView?=null

	private var primaryText: TextView?=null
	private var qualityText: TextView?=null
	private var hintText: TextView?=null
	private var humidityText: TextView?=null
	private var handler: Handler?=null

	private var babyAge3: String = ""
	private var coverImage: ImageView?=null
	private var dialog: Dialog?=null
	private var momentLayout: ConstraintLayout?=null
	private var popupAnchor: RelativeLayout?=null
	private var scrollView: ScrollView?=null

	private var infoText: TextView?=null
	private var connectTipView: TextView?=null
	private var recordArea: RelativeLayout?=null//录制时间父布局
	private lateinit var autoHideTimer: CountDownTimer
	private lateinit var commandCallback: TencentIOT.OnCommandCallback
	private var firmwareUpdateAvailable: Boolean = false
	private var bottomText: TextView?=null
	private var controlsDialog: AppUpdateDialog? = null
	private var audioEnabled2:Boolean=false
	private var audioEnabled:Boolean=true
	private var decoder: ThreadDecodeH264? = null
	private var loadingAnimation: AnimationDrawable?=null
	/**
	 * Entries are read as image file paths by playWonderfulMoments.
	 */
	private val deviceIds = Collections.synchronizedList(ArrayList<String>())
	private var permissionStatus = 0
	private var controlContainer: LinearLayout?=null
	private var permissions: Array<String>?=null

	private var settingsJson: String? = null
	private var isFullScreen = false

	private var drawerPanel: RelativeLayout?=null



	private fun showNoticeDialog(title: String, content: String, fileSize: String, md5: String, versionCode: String, forceFlag: String) {
		val activity = mActivity ?: return
		//判断Activity是否被销毁
		if (a_2.b(activity)) {
			// Only one dialog is ever created here; later calls do nothing while controlsDialog is
			// non-null.
			if (controlsDialog == null) {
				controlsDialog = AppUpdateDialog.newInstance(title, content, fileSize, md5, versionCode, forceFlag, this)
				controlsDialog?.G2(false)
				controlsDialog?.O2(getParentFragmentManager(), "noticeDialog")
				firmwareUpdateAvailable = false
			}
		}
	}

	private fun updateLandscapeLayout(isLandscape: Boolean) {
		isFullScreen = isLandscape
		primaryText!!.visibility = if (isLandscape) View.GONE else View.VISIBLE
		humidityText!!.visibility = if (isLandscape) View.GONE else View.VISIBLE
		qualityText!!.visibility = if(isLandscape) View.VISIBLE else View.GONE
		hintText!!.visibility = if(isLandscape) View.VISIBLE else View.GONE
		updateVoiceIcon(audioEnabled)
		updateSpeakIcon(audioEnabled2)
		if (isLandscape) {
			contentLayout!!.visibility = if (isRecording) View.VISIBLE else View.GONE
			recordButton!!.setImageResource(if(isRecording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable)
			offlineView!!.visibility = View.GONE
			infoText!!.visibility = View.INVISIBLE
			popupAnchor!!.visibility = View.GONE
			bottomLayout3!!.visibility = View.GONE
			drawerPanel!!.visibility = View.VISIBLE
			controlPanel!!.visibility = View.VISIBLE
			controlContainer!!.visibility = View.GONE
			scrollView!!.visibility = View.GONE
			drawerLayout!!.visibility = View.GONE
			// The pan-tilt control is shown only if either permission check passes; otherwise its
			// visibility is left unchanged. Portrait always hides it.
			if (permissionStatus == 0 || camera?.permissionControl == "0") {
				controlView!!.visibility = View.VISIBLE
			}
		} else {
			offlineView!!.visibility = View.VISIBLE
			infoText!!.visibility = View.VISIBLE
			popupAnchor!!.visibility = View.VISIBLE
			bottomLayout3!!.visibility = View.VISIBLE
			drawerPanel!!.visibility = View.GONE
			controlPanel!!.visibility = View.GONE
			controlContainer!!.visibility = View.VISIBLE
			scrollView!!.visibility = View.VISIBLE
			controlView!!.visibility = View.GONE
			drawerLayout!!.visibility = View.VISIBLE
			recordArea!!.visibility = if(isRecording) View.VISIBLE else View.GONE

			// A density of 0 loads the drawable for the current screen density.
			btnVoice!!.setImageDrawable(resources.getDrawableForDensity(if(isRecording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress,0,null))
		}
	}

	private fun startAutoHideTimer(type: Int) {
		// Types of 30 and above never start the hide timer.
		if (type<30){
			autoHideTimer.start()
		}
	}

	private fun checkFirmwareUpdate() {
		val url = UrlBuilder.build("ota/ota/app/getNewVersion", 0)
		// Falls back to device type 0x21 when no camera is set.
		OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera?.deviceType ?: 0x21)), object : JsonCallback<FirmwareVersionBean>() {
			// A failed request is ignored: no update check command is sent.
			override fun onError(call: Call, e: IOException) {
			}

			override fun onSuccess(result: FirmwareVersionBean?) {
				if (result != null && Baby3App.getBaby3Data() != null && result.is_success == 1) {
					if (result.data.contains(".zip"))
                        // Takes the text between the first "." and ".zip", so "fw.1024.zip" yields
                        // "1024".
                        setDeviceName(this@Baby3DeviceFragment, result.data.substring(result.data.indexOf(".") + 1, result.data.indexOf(".zip")))
					var ver = Baby3App.getBaby3Data()!!.VER
					// Only the part after the last "/" is compared, so "a/105" becomes "105".
					if (ver.contains("/")) ver = ver.substringAfterLast("/")
					// Both version strings must parse as integers. The update command is sent only
					// when the remote number is strictly greater than the local one.
					if (!TextUtils.isEmpty(getStatusText(this@Baby3DeviceFragment)) && !TextUtils.isEmpty(ver) && getStatusText(this@Baby3DeviceFragment).toInt() > ver.toInt()) {
						sendCommand("CHECK_UPDATE,${getStatusText(this@Baby3DeviceFragment)}")
						setLandscape(this@Baby3DeviceFragment, true)
					}
				}
			}
		})
	}

	private fun saveDeviceVersion(baby3Var: String) {
		w_2.d("BABY3").m("BABY3_VER_${camera?.deviceId}",baby3Var)
	}

	private fun playWonderfulMoments() {
		momentLayout!!.visibility = View.GONE
		// Each path in deviceIds becomes an 8000 ms frame with 1500 ms fades, looping forever.
		// With an empty list the layout is still hidden and nothing is shown.
		loadingAnimation = AnimationDrawable()
		try {
			var i=0
			while (i<deviceIds.size){
				val drawable = BitmapDrawable(resources, BitmapFactory.decodeFile(deviceIds[i]))
				loadingAnimation!!.addFrame(drawable, 8000)
				loadingAnimation!!.setOneShot(false)
				loadingAnimation!!.setEnterFadeDuration(1500)
				loadingAnimation!!.setExitFadeDuration(1500)
				coverImage!!.setImageDrawable(loadingAnimation)
				loadingAnimation!!.start()
				i++
			}
		}catch (ex: Exception){
			ex.printStackTrace()
		}
	}


	private fun startMonitor() {
		try {
			// A null or malformed settings string gives a null result or an exception, and the
			// watch-time check is skipped.
			val data = Gson().fromJson(settingsJson, SetPermissionBean::class.java)
			if (data != null && data.isPrivate == 0) {
				val watchTimeUtils: WatchTimeUtils = WatchTimeUtils
				if (watchTimeUtils.isInWatchTime(watchTimeUtils.getServerTime(), data.watchtime)){
					refreshAndClose()
				}
			}
		} catch (ex: Exception) {
			ex.printStackTrace()
		}finally {
			TencentIOT.instance.registerCallback(commandCallback)
			val deviceId = SpUtils.getString(mActivity, "USERUID")
			PushManager.pushNoticeShare(deviceId, camera?.deviceId, camera?.shareName)
			accessDevice()
			val savedQuality = getSaveQuality()
			val savedIdx = savedQuality.first
			val savedKey = savedQuality.second

			// Posted to the main looper so the quality label is always set on the UI thread. On
			// the main thread it runs after startStream has returned.
			Handler(Looper.getMainLooper()).post {
				setQualityIndex(savedIdx)
			}
			TencentIOT.instance.startStream(monitor,savedKey,0,audioEnabled)
			queryDeviceStatus()
		}
	}

	//悬浮窗
	private fun openFloatWindow() {
		activity?.finish()
		val intent = Intent()
		intent.action = "com.bridarex.cn.aiothd.action.FLOATWINDOW"
		val window = Bundle()
		// The camera goes into the bundle as its string form, not as an object.
		window.putString("IOT-CAMERA", "$camera")
		window.putString("type", "tencent")
		window.putBoolean("isVolumeMute", audioEnabled)
		window.putString("settings", settingsJson)
		window.putString("deviceType","baby3-tencent")
		intent.putExtras(window)
		activity?.sendOrderedBroadcast(intent, null)
	}

	//拍照
	private fun takeSnapshot() {
		if (mActivity==null) {
			return
		}
		// Snapshots need external storage; without it the user gets a toast and nothing is saved.
		if (!ScreenUtils.isExternalStorageMounted()) {
			ToastUtil.showDefault(mActivity, mActivity!!.resources.getString(R.string.tips_no_sdcard))
			return
		}
		pictureButton!!.setImageResource(R.drawable.simcam_window_picture_press)
		val savePath = FilePathUtil.createPhotoFilePath(mActivity, camera?.deviceId)
		TencentIOT.instance.snapShot(monitor!!, savePath!!) { snapshotPath, uri ->
			val msg = Message()
			msg.what = 2
			handler?.sendMessage(msg)
			MediaFileDBUtils.notifyImageChanged(savePath)
		}
		// The pressed image is reset after 200 ms regardless of whether the snapshot has finished.
		pictureButton?.postDelayed({
			pictureButton!!.setImageResource(R.drawable.simcam_window_picture_nonpress)
		}, 200L)
	}

	/**
	 * Targets the product and device name held by Baby3App, not the camera field.
	 */
	private fun sendCommand(cmd: String, isMainThread: Boolean = true) {
		TencentIOT.instance.sendCmdSync(Baby3App.getProductId(), Baby3App.getDeviceName(), cmd, 0, isMainThread)
	}

	private fun accessDevice(eventType: String = "accessDevice") {
		// No access record is written when camera is null. mActivity must be an AppCompatActivity.
		camera?.let {
			DeviceAccessUtils.commitAccessRecord(
				mActivity as AppCompatActivity,
				it.deviceId,
				it.deviceType,
				it.originalUid,
				eventType
			)
		}
	}


	companion object {
		/**
		 * The value is stored under the "babyAge" argument key.
		 */
		fun newInstance(version: String): Baby3DeviceFragment = Baby3DeviceFragment().apply { arguments = Bundle().apply { putString("babyAge", version) } }
	}
}
