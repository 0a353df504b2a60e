/*
 * Runs the camera-sharing pages against the in-process VendorApiServer store, seeding accounts,
 * devices and share records directly. The first test walks the owner from the manage page to one
 * account's permission page and removes the share. It then waits until the share record and the
 * friend's device are gone and a push broadcast names the unbind event. The second seeds a share
 * and checks that the receiving tab lists the camera with the owner's name. Every read or write of
 * the store in these tests sits inside synchronized(store).
 */
package com.bridarex.device_share

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.android.api.JPushInterface
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cn.aiothd.AppTestSupport.clickRow
import com.bridarex.cn.aiothd.AppTestSupport.nextPage
import com.bridarex.cn.aiothd.AppTestSupport.signedIn
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.device_share.activity.DeviceShareEditPermissionActivity
import com.bridarex.device_share.activity.DeviceShareMainActivity
import device.share.adapter.DeviceShareAcceptedAdapter
import com.bridarex.device_share.activity.DeviceShareManageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vendorapi.VendorApiServer

@RunWith(RobolectricTestRunner::class)
class DeviceShareTest {

    /**
     * The owner takes a shared camera back on the account's permission page: the account's
     * phone is told by a push (the notice's path starts with "//"), then the share is gone.
     */
    @Test
    fun unsharingPushesTheNoticeAndEndsTheShare() {
        val app = RuntimeEnvironment.getApplication()
        val store = VendorApiServer.shared().store
        val friend = signedIn("13800003502", "abc12345")
        // JPush is initialised between the two sign-ins, and the owner signs in last, before the
        // manage page opens.
        JPushInterface.init(app)
        val owner = signedIn("13800003501", "abc12345")
        synchronized(store) {
            // The friend's registration id is this app's own JPush id, so a push addressed to the
            // friend arrives here as a broadcast.
            friend.registerId = JPushInterface.getRegistrationID(app)
            // The camera sits in both accounts' device lists, linked by one share record from
            // owner to friend; unsharing must remove the record and the friend's copy.
            owner.devices.add(mutableMapOf("deviceId" to "CAM-35", "deviceType" to 30, "deviceName" to "Nursery cam"))
            store.shares.add(mutableMapOf("deviceId" to "CAM-35", "deviceName" to "Nursery cam", "deviceType" to 30,
                "ownerUid" to owner.userId, "uId" to friend.userId, "userName" to friend.userName, "phone" to friend.phone,
                "permissionStatus" to 1))
            friend.devices.add(mutableMapOf("deviceId" to "CAM-35", "deviceType" to 30, "deviceName" to "Nursery cam"))
        }
        // Opened directly, with the camera's id, name and type as extras.
        val manage = Robolectric.buildActivity(DeviceShareManageActivity::class.java, Intent()
            .putExtra("deviceId", "CAM-35").putExtra("deviceName", "Nursery cam").putExtra("deviceType", 30)).setup().get()
        val accounts = manage.findViewById<RecyclerView>(R.id.recyclerView)
        // Exactly one account shares this camera, so one row is expected.
        waitFor { accounts.adapter?.itemCount == 1 }
        clickRow(accounts, 0)
        val permissions = nextPage(manage, DeviceShareEditPermissionActivity::class.java)
        // The title bar's right text starts the unshare, which asks for confirmation in a dialog.
        permissions.findViewById<TitleLayout>(R.id.titleLayout).rightTextView.performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogSureTv).performClick()

        // Waits on the server side until no share record for CAM-35 remains.
        waitFor { synchronized(store) { store.shares.none { it["deviceId"] == "CAM-35" } } }
        synchronized(store) { assertTrue(friend.devices.isEmpty()) }
        // Only a broadcast with the notification-received action whose extra JSON carries
        // eventType unBindSubAccount counts; other broadcasts are passed over.
        waitFor {
            shadowOf(app).broadcastIntents.any { it.action == JPushInterface.ACTION_NOTIFICATION_RECEIVED
                    && it.getStringExtra(JPushInterface.EXTRA_EXTRA)!!.contains("\"eventType\":\"unBindSubAccount\"") }
        }
    }

    /** The account a camera was shared with finds it under "Shared with me", from its owner. */
    @Test
    fun theAccountFindsTheCameraSharedWithIt() {
        val store = VendorApiServer.shared().store
        val owner = signedIn("13800003503", "abc12345")
        val friend = signedIn("13800003504", "abc12345")
        synchronized(store) {
            // The owner's name is what the friend's row must end with.
            owner.userName = "Mum"
            store.shares.add(mutableMapOf("deviceId" to "CAM-36", "deviceName" to "Nursery cam", "deviceType" to 30,
                "ownerUid" to owner.userId, "uId" to friend.userId, "permissionStatus" to 1))
        }
        val shares = Robolectric.buildActivity(DeviceShareMainActivity::class.java).setup().get()
        // tabReceived switches the list to cameras shared with this account.
        shares.findViewById<TextView>(R.id.tabReceived).performClick()
        waitFor { (shares.findViewById<RecyclerView>(R.id.recyclerView).adapter as? DeviceShareAcceptedAdapter)?.itemCount == 1 }
        val list = shares.findViewById<RecyclerView>(R.id.recyclerView)
        // measure(0, 0) and a 1000-pixel layout give the RecyclerView bounds, so it creates its
        // first row view.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        val row = list.getChildAt(0)
        assertEquals("Nursery cam", row.findViewById<TextView>(R.id.deviceName).text.toString())
        // Only the ending is checked, so any text before the owner's name is left free.
        assertTrue(row.findViewById<TextView>(R.id.deviceShareState).text.endsWith("Mum"))
    }
}
