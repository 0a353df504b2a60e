/*
 * Shows, for location, storage, microphone and camera, whether the app already holds that
 * permission, and sends the user to the app's system settings when any of the four rows is tapped.
 * initView looks up the four status text views and binds the rows. onResume then re-checks each
 * permission through PermissionHelper, so the labels update when the user comes back from
 * settings. No permission is requested from this screen; grants change only in system settings.
 */
package com.bridarex.cn.aiothd.activity

import android.view.View
import android.widget.TextView
import app.permission.PermissionHelper
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cn.aiothd.R

/**
 * 系统权限
 */
class SystemPermissionActivity : BaseActivity2(), View.OnClickListener {

    /**
     * These stay null until initView finds them; the safe calls in refreshPermissionStates skip
     * any view that is still null.
     */
    var locationSwitch: TextView? = null
    var storageSwitch: TextView? = null
    var microSwitch: TextView? = null
    var cameraSwitch: TextView? = null


    override fun getLayoutId(): Int {
        return R.layout.activity_system_permission
    }

    override fun initView() {
        super.initView()
        findViewById<TitleLayout>(R.id.tl_system_permission).setOnLeftViewClickListener {
            finish()
        }

        locationSwitch = findViewById(R.id.location_switch)
        storageSwitch = findViewById(R.id.storage_switch)
        microSwitch = findViewById(R.id.micro_switch)
        cameraSwitch = findViewById(R.id.camera_switch)
        bindClickListeners()
    }

    private fun bindClickListeners() {
        findViewById<View>(R.id.location_layout).setOnClickListener(this)
        findViewById<View>(R.id.storage_layout).setOnClickListener(this)
        findViewById<View>(R.id.micro_layout).setOnClickListener(this)
        findViewById<View>(R.id.camera_layout).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // All four rows lead to the same app settings screen; the label reflecting the user's
            // choice is refreshed when this activity resumes afterwards.
            R.id.location_layout, R.id.storage_layout, R.id.micro_layout, R.id.camera_layout -> PermissionHelper.openAppSettings(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after initView and the return from the
        // settings screen, so the labels match the current grants.
        refreshPermissionStates()
    }
    private fun refreshPermissionStates() {
        // Each line shows the opened string when the check returns true, otherwise the to-set
        // string.
        locationSwitch?.text = if (PermissionHelper.hasLocationPermission(this)) getString(R.string.permission_opened) else getString(R.string.permission_to_set)
        storageSwitch?.text = if (PermissionHelper.hasStoragePermission(this)) getString(R.string.permission_opened) else getString(R.string.permission_to_set)
        microSwitch?.text = if (PermissionHelper.hasMicrophonePermission(this)) getString(R.string.permission_opened) else getString(R.string.permission_to_set)
        cameraSwitch?.text = if (PermissionHelper.hasCameraPermission(this)) getString(R.string.permission_opened) else getString(R.string.permission_to_set)
    }

}
