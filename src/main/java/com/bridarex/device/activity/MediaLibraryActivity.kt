/*
 * Hosts a single MediaLibraryFragment and passes it the device id, device type and back-button
 * flag read from the launch extras. The bottom delete and download buttons forward to the
 * fragment's dialog and permission methods. A MuteFlag event received through EventBus shows or
 * hides that bottom area.
 */
package com.bridarex.device.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.reminder.MuteFlag
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.device.R
import com.bridarex.device.fragment.MediaLibraryFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MediaLibraryActivity : BaseActivity2(), View.OnClickListener {

    private var fragment: Fragment? = null
    private var isNeedBackButton = false
    private var deviceId: String? = null
    private var deviceType: String? = null
    private var bottomEditArea: LinearLayout? = null

    companion object {
        @JvmStatic
        fun startActivity(context: Context?, deviceId: String?, deviceType: String?, isNeedBackButton: Boolean) {
            val bundle = Bundle()
            if (!deviceId.isNullOrEmpty()) {
                bundle.putString("deviceId", deviceId)
            }
            if (!deviceType.isNullOrEmpty()) {
                bundle.putString("deviceType", deviceType)
            }
            bundle.putBoolean("isNeedBackButton", isNeedBackButton)
            ActivityNavigator.startActivity(context, MediaLibraryActivity::class.java, bundle)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_library
    }

    override fun initData() {
        super.initData()
        val intent = intent
        intent?.let {
            val extras = it.extras
            if (extras != null) {
                // This defaults to false when the key is absent.
                isNeedBackButton = extras.getBoolean("isNeedBackButton")
                deviceId = extras.getString("deviceId", "")
                deviceType = extras.getString("deviceType", "")
            }
        }
    }

    /**
     * Opts this activity in to EventBus so that setEditEventBus can receive MuteFlag events.
     */
    override fun needEventBus(): Boolean {
        return true
    }

    private fun initFragment(savedInstanceState: Bundle?) {
        // 初始化底部编辑区域
        bottomEditArea = findViewById(R.id.bottom_edit_area)
        // 设置底部按钮点击事件
        val deleteText = findViewById<TextView>(R.id.delete_text)
        val downloadText = findViewById<TextView>(R.id.download_text)
        deleteText.setOnClickListener(this)
        downloadText.setOnClickListener(this)

        // After a recreation, the fragment manager has already restored the tagged fragment.
        // Reusing it avoids adding a second copy on top.
        if (savedInstanceState != null) { // “内存重启”时调用
            fragment = supportFragmentManager.findFragmentByTag("Fragment")
        }
        val ft = supportFragmentManager.beginTransaction() // 开启一个事务

        if (fragment == null) {
            fragment = MediaLibraryFragment.newInstance(isNeedBackButton, deviceId, deviceType)
            // The tag must match the one used in findFragmentByTag above, or restored fragments
            // are not found.
            ft.add(R.id.fragment_container, fragment!!, "Fragment")
        } else {
            if (fragment!!.isHidden) {
                ft.show(fragment!!)
            }
        }
        ft.commit() // 提交一个事物
    }

    /**
     * If the fragment is null, the safe cast call does nothing and the click is ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.delete_text -> {
                // 删除选中的文件
                (fragment as MediaLibraryFragment?)?.showDeleteDialog()
            }
            R.id.download_text -> {
                (fragment as MediaLibraryFragment?)?.checkStoragePermission()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance reads the fields set in initData, so those must be filled before this runs.
        initFragment(savedInstanceState)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setEditEventBus(editEvent: MuteFlag?) {
        if (editEvent != null && editEvent.isMuted) {
            bottomEditArea!!.visibility = View.VISIBLE
            EventBus.getDefault().removeStickyEvent(editEvent)
        } else {
            bottomEditArea!!.visibility = View.GONE
        }
    }

}
