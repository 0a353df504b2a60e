package com.bridarex.baby2

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import com.bridarex.baby2.activity.Baby2CameraSettingActivity
import com.bridarex.baby2.activity.Baby2MainActivity
import com.bridarex.baby2.activity.Baby2FirmwareUpdateActivity
import com.bridarex.baby2.activity.Baby2NurseryRhymesActivity
import com.bridarex.baby2.activity.Baby2SettingAloneActivity
import com.bridarex.baby2.activity.Baby2SettingDailyMomentActivity
import com.bridarex.baby2.activity.Baby2VirtualFenceActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.fragment.Baby2DeviceFragment
import com.bridarex.baby2.fragment.FmFragment
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.device_share.activity.DeviceShareManageActivity
import com.bridarex.device_share.activity.DeviceShareSetAccountActivity
import com.bridarex.device_share.manager.DeviceShareLauncher
import com.bridarex.cn.aiothd.AppTestSupport
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.tencent_iot.TencentCameraTestSupport
import com.bridarex.tencent_iot.TencentIOT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bridarex.device.fragment.VideoLocalFragment
import com.bridarex.baby2.activity.Baby2MessagePlayerActivity
import com.bridarex.baby2.activity.Baby2PlayBackActivity
import com.bridarex.baby2.activity.Baby2SettingActivity
import com.bridarex.babypro.view.playback.BabyProProProPlaybackView
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import android.Manifest
import com.alibaba.android.arouter.launcher.ARouter
import android.os.Environment
import com.bridarex.baby2.activity.Baby2PaintingFrameActivity
import com.bridarex.babypro2.view.DrawViewPro
import com.bridarex.baselib.database.MediaFileDBUtils
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import vendorapi.CameraEventRoutes
import pairing.CameraReports
import android.content.pm.ActivityInfo
import androidx.constraintlayout.widget.ConstraintLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState

/**
 * The baby camera of type 30 (com.bridarex.baby2) against the XP2P stand-in camera and the HTTP
 * stand-in: each job's page as the live view opens it, with the camera Home hands over.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class Baby2CameraJobsTest {
    @get:Rule
    val tencentCamera = TencentCameraTestSupport("BABY2P", "baby2_cam", 30, "Baby2") { Baby2App.disconnect() }
    private val context = tencentCamera.context

    /** The main page as Home's card opens it, on its live tab. */
    private fun openMain() = tencentCamera.openMainPage(Baby2MainActivity::class.java)

    /** The link the camera's pages open. */
    private fun openCamera() {
        Baby2App.camera = tencentCamera.iotCamera()
        Baby2App.saveDeviceBase(tencentCamera.linkId)
        Baby2App.initDevice()
        waitFor { Baby2App.status == TencentIOT.CONNECTED }
        tencentCamera.listen()
        // As the live view does before any page opens: the camera's state from CHECK_ONLINE.
        TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, "CHECK_ONLINE", 0)
        Baby2App.updateDeviceData(reply("CHECK_ONLINE")?.toString())
        assertTrue("state", Baby2App.data != null)
    }

    private fun <T : android.app.Activity> open(page: Class<T>): T {
        val intent = Intent(context, page).putExtra("deviceId", tencentCamera.deviceId)
        return Robolectric.buildActivity(page, intent).setup().get()
    }

    private fun reply(name: String) = tencentCamera.reply(name)

    /** Picture and sound, the indicator light switched on reaches the camera. */
    @Test
    fun cameraSettingsSwitchTheLight() {
        openCamera()
        val activity = open(Baby2CameraSettingActivity::class.java)
        activity.findViewById<CompoundButton>(R.id.switch_button_ild).isChecked = true
        waitFor { Baby2App.data?.LED == "1" }
    }

    /** Picture and sound, the volume row tapped before the camera's state has come opens the volume dialog. */
    @Test
    fun cameraSettingsVolumeTappedBeforeTheStateCame() {
        // The settings opened before the camera's first answer: no state yet.
        assertTrue("no state yet", Baby2App.data == null)
        val activity = open(Baby2CameraSettingActivity::class.java)
        activity.findViewById<View>(R.id.rl_setting_volume).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("volume dialog", ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    /** A lullaby picked on the nursery-rhyme page plays on the awake camera. */
    @Test
    fun lullabyPlaysOnTheCamera() {
        openCamera()
        // Woken as the live view's sleep button does.
        TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, "SET_SLEEP_MODE,0", 0)
        assertEquals("0", reply("SET_SLEEP_MODE")?.optString("YSGN"))
        val intent = Intent(context, Baby2NurseryRhymesActivity::class.java).putExtra("deviceId", tencentCamera.deviceId)
        val activity = Robolectric.buildActivity(Baby2NurseryRhymesActivity::class.java, intent).setup().visible().get()
        AppTestSupport.waitUntil(2) { false }
        val tab = activity.supportFragmentManager.fragments.filterIsInstance<FmFragment>().single()
        val list = tab.view as ListView
        // The first lullaby's row is on the screen, where it is tapped.
        val row = list.getChildAt(0)
        assertTrue("row on screen", row != null && row.height > 0)
        list.performItemClick(row, 0, 0)
        val playing = reply("SET_LULLABY_PLAY")
        assertEquals(Baby2App.getLullabyList()[0], playing?.optString("mp3_name"))
        assertEquals(1, playing?.optInt("mp3_state"))
    }

    /** The newer firmware the camera has is installed from the update page, which then reports it done. */
    @Test
    fun firmwareUpdateIsInstalledOnTheCamera() {
        tencentCamera.bindOnServer()
        openCamera()
        val activity = open(Baby2FirmwareUpdateActivity::class.java)
        val update = activity.findViewById<View>(R.id.btn_update)
        assertEquals(View.VISIBLE, update.visibility)
        update.performClick()
        assertTrue(reply("UPGRADE_FIRMWARE") != null)
        // The camera restarts on the new firmware; the page asks the server 90 s after the command.
        waitFor { tencentCamera.camera.isOn && tencentCamera.camera.setting("FIRMWARE") == "0" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        val done = activity.getString(R.string.firmware_download_successful)
        waitFor { ShadowToast.showedToast(done) }
    }

    /** Daily moments, night snapshots switched on reach the camera. */
    @Test
    fun dailyMomentsTakeNightSnapshots() {
        openCamera()
        val activity = open(Baby2SettingDailyMomentActivity::class.java)
        activity.findViewById<CompoundButton>(R.id.switch_btn_light).performClick()
        assertEquals("0", reply("DISABLE_NIGHT_SNAP")?.optString("DISABLE_NIGHT_SNAP"))
    }

    /** Daily moments, close picked from the mode's sheet reaches the camera. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen: the sheet has room for its four rows
    fun dailyMomentsClosePickedFromTheSheetReachesTheCamera() {
        openCamera()
        // The camera snaps pictures and videos (pv), the sheet's first row.
        TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, "FACE_SNAPSHOT,3", 0)
        Baby2App.updateDeviceData(reply("FACE_SNAPSHOT")?.toString())
        val activity = open(Baby2SettingDailyMomentActivity::class.java)
        activity.findViewById<View>(R.id.rl_smile).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog()
        val list = sheet.findViewById<RecyclerView>(R.id.itemsRecyclerView)
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        sheet.findViewById<View>(R.id.confirm).performClick()
        // The camera's answer reaches the page before the test ends.
        waitFor { Baby2App.data?.SNAPSHOT == "0" }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("0", tencentCamera.camera.setting("SNAPSHOT"))
    }

    /** Daily moments, the page opened shows the camera's snapshot subject and sets none (no SET_SNAP_BABY). */
    @Test
    fun dailyMomentsOpenedSetNoSnapshotSubject() {
        openCamera()
        assertEquals("1", Baby2App.data?.SNAP_BABY)
        val activity = open(Baby2SettingDailyMomentActivity::class.java)
        // A command the page sends after opening is answered after any it sent while opening.
        activity.findViewById<CompoundButton>(R.id.switch_btn_light).performClick()
        assertTrue(reply("DISABLE_NIGHT_SNAP") != null)
        assertTrue("SET_SNAP_BABY sent", tencentCamera.replies.none { it.optString("REQUEST_CMD") == "SET_SNAP_BABY" })
    }

    /** The alone-care mode is put in use on the camera, and the page shows it in use. */
    @Test
    fun aloneCareModeIsPutInUse() {
        openCamera()
        val activity = open(Baby2SettingAloneActivity::class.java)
        val use = activity.findViewById<TextView>(R.id.using)
        use.performClick()
        assertEquals("3", reply("SetAIMode")?.optString("CurAIMode"))
        val using = activity.getString(R.string.babypro2_setting_sleep_using)
        waitFor { use.text.toString() == using }
    }

    /** The danger fence is shown on the live picture. */
    @Test
    fun fenceIsShownOnThePicture() {
        openCamera()
        val activity = open(Baby2VirtualFenceActivity::class.java)
        activity.findViewById<View>(R.id.switch_button_monitor).performClick()
        assertEquals("1", reply("DISPLAY_FENCE_AREA")?.optString("DISPLAY_FENCE_AREA"))
    }

    /** The fence row opens the painting frame, where the fence is drawn on the picture. */
    @Test
    fun fenceIsDrawnOnThePaintingFrame() {
        openCamera()
        val fence = open(Baby2VirtualFenceActivity::class.java)
        fence.findViewById<View>(R.id.tv_set_fence).performClick()
        val frame = AppTestSupport.nextPage(fence, Baby2PaintingFrameActivity::class.java)
        assertTrue(frame.findViewById<View>(R.id.pro_myTestView) is DrawViewPro)
    }

    /** Share: the settings' share row opens the share page, and the camera goes to another account by its phone. */
    @Test
    fun settingsShareTheCameraWithAnotherAccount() {
        val store = AppTestSupport.store()
        val deviceId = tencentCamera.deviceId
        tencentCamera.bindOnServer()
        val other = synchronized(store) {
            store.addUser("1390000" + tencentCamera.productId.takeLast(4), "pw")
        }
        DeviceShareLauncher.openManageActivity(context, 30, deviceId, "Baby2")
        val manage = Robolectric.buildActivity(DeviceShareManageActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        val add = manage.findViewById<View>(com.bridarex.device_share.R.id.addShare)
        waitFor { add.isClickable }
        add.performClick()
        val page = Robolectric.buildActivity(DeviceShareSetAccountActivity::class.java, shadowOf(manage).nextStartedActivity).setup().get()
        page.findViewById<EditText>(com.bridarex.device_share.R.id.shareAccountEdit).setText(other.phone)
        page.findViewById<View>(com.bridarex.device_share.R.id.shareConfirmView).performClick()
        waitFor { page.isFinishing }
        assertTrue(synchronized(store) { other.devices.any { it["deviceId"] == deviceId } })
    }

    /** Home's card of type 30 opens the main page on its live tab, which links the camera and reads its state. */
    @Test
    fun liveMonitorLinksTheCameraFromHomesCard() {
        tencentCamera.listen()
        val main = openMain()
        assertTrue("live tab", main.supportFragmentManager.findFragmentByTag("Baby2DeviceFragment") is Baby2DeviceFragment)
        waitFor { Baby2App.status == TencentIOT.CONNECTED }
        assertTrue("state read", reply("CHECK_ONLINE") != null)
    }

    /** A recording on the live tab is stopped and saved in the media library; the Album tab's edit mode deletes it. */
    @Test
    fun recordingIsSavedInTheMediaLibraryAndDeletedFromTheAlbumTab() {
        val main = openAwakeMain()
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val record = main.findViewById<View>(R.id.bt_videoRecord)
        record.performClick()
        AppTestSupport.waitUntil(2) { false }
        record.performClick()
        val saved = main.getString(R.string.toast_record_ok)
        waitFor { ShadowToast.showedToast(saved) }
        waitFor { !MediaFileDBUtils.queryByDevice(context, tencentCamera.deviceId, 1, 300).isNullOrEmpty() }
        main.findViewById<View>(R.id.main_rb_media).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val tab = main.supportFragmentManager.findFragmentByTag("MediaLibraryFragment")!!
        val album = tab.requireView()
        album.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        album.findViewById<View>(R.id.tv_media_library_edit).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The tab's edit mode shows the page's delete bar (its LockFlag event).
        val delete = main.findViewById<View>(R.id.delete_text)
        assertTrue("delete shown", delete.isShown)
        val videos = tab.childFragmentManager.fragments.filterIsInstance<VideoLocalFragment>().single()
        val row = videos.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { row.findViewHolderForAdapterPosition(1) != null }
        row.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        delete.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogSureTv).performClick()
        waitFor { MediaFileDBUtils.queryByDevice(context, tencentCamera.deviceId, 1, 300).isNullOrEmpty() }
    }

    /** The main page as Home's card opens it, its camera woken (as the live tab's sleep button does). */
    private fun openAwakeMain(): Baby2MainActivity {
        tencentCamera.listen()
        val main = openMain()
        waitFor { Baby2App.status == TencentIOT.CONNECTED && tencentCamera.reply("CHECK_ONLINE") != null }
        TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, "SET_SLEEP_MODE,0", 0)
        waitFor { Baby2App.data?.YSGN == "0" }
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /** The live tab's playback button opens the playback page of the camera's card. */
    @Test
    fun playbackOpensFromTheLiveTab() {
        val main = openAwakeMain()
        main.findViewById<View>(R.id.tv_playback_setting).performClick()
        assertEquals(Baby2PlayBackActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }

    /** The event's clip plays: the camera's recording from the event's time on. */
    @Test
    fun messageClipPlaysTheEventsRecording() {
        openCamera()
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        synchronized(AppTestSupport.store()) {
            CameraEventRoutes.of(AppTestSupport.store()).add(CameraEventRoutes.Event("now-${tencentCamera.productId}", tencentCamera.deviceId, "BabyCrying", "cry_now.mp4", now))
        }
        val intent = Intent(context, Baby2MessagePlayerActivity::class.java).putExtra("deviceId", tencentCamera.deviceId)
            .putExtra("eventName", "cry_now.mp4").putExtra("eventTime", now.substring(0, 10)).putExtra("pageNum", 1)
        Robolectric.buildActivity(Baby2MessagePlayerActivity::class.java, intent).setup().visible()
        waitFor { tencentCamera.seis.isNotEmpty() }
    }

    /** A cry the camera detects is listed in the message tab, and its row opens the event's clip, titled as the list names it. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen: the month calendar leaves the pull-to-refresh list its rows
    fun aCryTheCameraDetectsIsListedInTheMessageTab() {
        CameraReports.report("cry", tencentCamera.deviceId, "", tencentCamera.camera, null)
        val main = openMain()
        main.findViewById<View>(R.id.main_rb_alert).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val tab = main.supportFragmentManager.findFragmentByTag("Baby2MessageFragment")!!
        val list = tab.requireView().findViewById<RecyclerView>(R.id.visitorsRecyclerView)
        waitFor { list.adapter?.itemCount == 1 && list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val event = CameraEventRoutes.of(AppTestSupport.store()).single { it.deviceId == tencentCamera.deviceId }
        assertEquals("BabyCrying", event.eventType)
        val opened = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(event.eventName, opened.getStringExtra("eventName"))
        val clip = Robolectric.buildActivity(Baby2MessagePlayerActivity::class.java, opened).setup().get()
        waitFor { clip.findViewById<TextView>(R.id.tv_event_time).text.toString() == event.eventTime }
        assertEquals("Baby msg type crying", clip.findViewById<TextView>(R.id.tv_event_name).text.toString())
    }

    /** The live tab's full-screen button turns the page to landscape, the picture filling it. */
    @Test
    fun fullScreenButtonFillsTheScreenWithThePicture() {
        val main = openAwakeMain()
        main.findViewById<View>(R.id.full_screen).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        val picture = main.findViewById<View>(R.id.tv_monitor).layoutParams as ConstraintLayout.LayoutParams
        assertEquals(ConstraintLayout.LayoutParams.MATCH_PARENT, picture.width)
        assertEquals(R.id.monitor_top, picture.topToTop)
    }

    /** Events picked in the message tab's edit mode are deleted together, and leave the list. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen: the month calendar leaves the pull-to-refresh list its rows
    fun messageTabDeletesThePickedEvents() {
        tencentCamera.cameraReportsEventsToday()
        val main = openMain()
        main.findViewById<View>(R.id.main_rb_alert).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val tab = main.supportFragmentManager.findFragmentByTag("Baby2MessageFragment")!!
        val list = tab.requireView().findViewById<RecyclerView>(R.id.visitorsRecyclerView)
        waitFor { list.adapter?.itemCount == 2 && list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        main.findViewById<View>(R.id.msgAllTv).performClick()
        main.findViewById<View>(R.id.msgDelete).performClick()
        waitFor { list.adapter?.itemCount == 0 }
        assertTrue(CameraEventRoutes.of(AppTestSupport.store()).none { it.deviceId == tencentCamera.deviceId })
    }

    /** The main page's message tab lists the camera's events of the day; one opened as a clip is deleted, and the list reloads without it. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen: the month calendar leaves the pull-to-refresh list its rows
    fun messageTabListsTheDaysEventsAndDeletesOne() {
        val today = tencentCamera.cameraReportsEventsToday()
        val main = openMain()
        main.findViewById<View>(R.id.main_rb_alert).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val tab = main.supportFragmentManager.findFragmentByTag("Baby2MessageFragment")!!
        val list = tab.requireView().findViewById<RecyclerView>(R.id.visitorsRecyclerView)
        waitFor { list.adapter?.itemCount == 2 && list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("fence_1.mp4", opened.getStringExtra("eventName"))
        val clip = Robolectric.buildActivity(Baby2MessagePlayerActivity::class.java, opened).setup().get()
        waitFor { clip.findViewById<TextView>(R.id.tv_event_time).text.toString() == "$today 09:30:00" }
        clip.findViewById<View>(R.id.tv_delete).performClick()
        waitFor { clip.isFinishing }
        // Back on the list once its first load has settled: a list still refreshing takes no new refresh.
        val refresh = tab.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        waitFor { refresh.state == RefreshState.None }
        shadowOf(main).receiveResult(opened, shadowOf(clip).resultCode, shadowOf(clip).resultIntent)
        waitFor { list.adapter?.itemCount == 1 }
    }

    /** The playback page lists the minutes recorded on the camera's card and plays them back. */
    @Test
    fun playbackListsTheRecordingAndPlaysIt() {
        openCamera()
        val activity = open(Baby2PlayBackActivity::class.java)
        val view = activity.findViewById<BabyProProProPlaybackView>(R.id.babypro_playbackView)
        waitFor { view.videoInfoList.isNotEmpty() }
        waitFor { view.playStatus }
    }

    /** The live tab's settings row opens the settings, which show the camera's name. */
    @Test
    fun settingsOpenFromTheLiveTab() {
        val main = openMain()
        waitFor { Baby2App.status == TencentIOT.CONNECTED }
        main.findViewById<View>(R.id.rl_setting).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Baby2SettingActivity::class.java.name, opened.component?.className)
        val settings = Robolectric.buildActivity(Baby2SettingActivity::class.java, opened).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Baby2", settings.get().findViewById<TextView>(R.id.tv_camera_name).text.toString())
        // Left with back: the page closes.
        settings.get().finish()
        settings.pause().stop().destroy()
    }

    /** The record duration picked in the settings reaches the camera, the only one checked. */
    @Test
    fun recordDurationPickedInTheSettingsReachesTheCamera() {
        openCamera()
        val settings = open(Baby2SettingActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        settings.findViewById<View>(R.id.duration30s).performClick()
        assertEquals("30", reply("SET_RECORD_TIMES")?.optString("RECORDTIME"))
        assertEquals(R.id.duration30s, settings.findViewById<RadioGroup>(R.id.recordDurationRg).checkedRadioButtonId)
    }

    /** Unbinding from the settings, confirmed with the words asked for, takes the camera off the account. */
    @Test
    fun unbindTakesTheCameraOffTheAccount() {
        tencentCamera.bindOnServer()
        // As the app's Application starts the router (this test runs on the base one).
        ARouter.init(context)
        AppTestSupport.routeInThisApp()
        openCamera()
        val settings = open(Baby2SettingActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        settings.findViewById<View>(R.id.camera_unbind).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.deleteReason).setText(settings.getString(R.string.unbind_tips_2))
        dialog.findViewById<View>(R.id.tv_delete_sure).performClick()
        waitFor { settings.isFinishing }
        assertTrue(synchronized(AppTestSupport.store()) { tencentCamera.user.devices.isEmpty() })
    }

    /** Resetting the Wi-Fi from the settings sends the camera back to pairing (it leaves its network). */
    @Test
    fun resetWifiSendsTheCameraBackToPairing() {
        openCamera()
        val settings = open(Baby2SettingActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        settings.findViewById<View>(R.id.rl_reset_wifi).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(com.bridarex.baselib.R.id.dialogSureTv).performClick()
        waitFor { !tencentCamera.camera.isOn }
    }
}
