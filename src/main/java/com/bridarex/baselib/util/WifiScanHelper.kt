/*
 * Walks a Wi-Fi setup flow through to a list of nearby networks. handleWifiState sends every state
 * but enabled to the manual-input callback, and sends the enabled state on to checkGpsEnabled.
 * That step either requests the location permission or shows a dialog about turning on GPS. Once
 * the permission request returns, a scan is requested and the results go to the manual-input
 * callback if empty, or to the results callback after dedupeScanResults. No state is kept between
 * calls, and each step passes on the activity and both callbacks.
 */
package com.bridarex.baselib.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bridarex.baselib.R
import app.permission.PermissionHelper

/**
 * Checks GPS, the location permission and the Wi-Fi state before handing
 * deduplicated Wi-Fi scan results to the caller. Falls back to the
 * manual-input callback when the dialog is cancelled or Wi-Fi is not usable.
 */
object WifiScanHelper {

    fun checkGpsEnabled(
        activity: AppCompatActivity,
        onNeedsManualInput: () -> Unit,
        onScanResults: (List<ScanResult>) -> Unit,
    ) {
        val mLocationManager =
            activity.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            requestLocationPermission(activity, onNeedsManualInput, onScanResults)
        } else {
            // With GPS off, the Ok button only opens the location settings screen and calls
            // neither callback; only Cancel reports manual input.
            AlertDialog.Builder(activity)
                .setPositiveButton(R.string.Ok) { _, _ -> openLocationSettings(activity) }
                .setNegativeButton(R.string.Cancel) { _, _ -> onNeedsManualInput() }
                .setTitle(R.string.doorbell_prompt)
                .setMessage(R.string.doorbell_wifi_activity_open_gps_description)
                .show()
        }
    }

    fun handleWifiState(
        activity: AppCompatActivity,
        wifiState: Int,
        onNeedsManualInput: () -> Unit,
        onScanResults: (List<ScanResult>) -> Unit,
    ) {
        when (wifiState) {
            // ENABLING is grouped with the off states, so a radio that is still starting goes
            // straight to manual input.
            WifiManager.WIFI_STATE_DISABLING, WifiManager.WIFI_STATE_DISABLED,
            WifiManager.WIFI_STATE_UNKNOWN, WifiManager.WIFI_STATE_ENABLING -> onNeedsManualInput()
            WifiManager.WIFI_STATE_ENABLED -> checkGpsEnabled(activity, onNeedsManualInput, onScanResults)
        }
    }

    fun openLocationSettings(activity: AppCompatActivity) {
        // If no activity can open the location settings, the thrown exception is caught and a
        // toast is shown instead.
        try {
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        } catch (e: Exception) {
            ToastUtil.showDefault(
                activity,
                activity.resources.getString(R.string.doorbell_wifi_activity_can_not_open_gps_description),
            )
        }
    }

    fun requestLocationPermission(
        activity: AppCompatActivity,
        onManualInput: () -> Unit,
        onShow: (List<ScanResult>) -> Unit,
    ) {
        PermissionHelper.requestLocation(activity) { granted ->
            onLocationPermissionResult(activity, onManualInput, onShow, granted)
        }
    }

    private fun onLocationPermissionResult(
        activity: AppCompatActivity,
        onNeedsManualInput: () -> Unit,
        onScanResults: (List<ScanResult>) -> Unit,
        granted: Boolean,
    ) {
        // The outcome is decided by checking ACCESS_FINE_LOCATION here, not by the granted flag;
        // if the permission is not held, neither callback is called.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // startScan only requests a scan, so scanResults read right away holds whatever
            // results the system already has.
            wifiManager.startScan()
            val list = wifiManager.scanResults
            // An empty list falls back to manual input.
            if (list.isEmpty()) {
                onNeedsManualInput()
            } else {
                onScanResults(dedupeScanResults(list))
            }
        }
    }

    /**
     * Keeps one non-5 GHz result per non-empty SSID (the strongest one) and
     * rewrites [list] in place with those results.
     */
    fun dedupeScanResults(list: MutableList<ScanResult>): List<ScanResult> {
        val map: MutableMap<String?, ScanResult> = LinkedHashMap(list.size)
        for (sr in list) {
            if (sr.SSID.isNullOrEmpty()) continue
            // Example: A at 2.4 GHz with level -70, then A at 2.4 GHz with -50, then A at 5 GHz
            // with -40. The first is stored, the second replaces it because -50 > -70, and the
            // third is skipped, leaving the -50 entry.
            if (!map.containsKey(sr.SSID) && !ScreenUtils.isFiveGhz(sr.frequency)) {
                map[sr.SSID] = sr
            } else if (!ScreenUtils.isFiveGhz(sr.frequency) && sr.level > (map[sr.SSID]?.level ?: 0)) {
                map[sr.SSID] = sr
            }
        }
        // The caller's list is emptied and refilled, so the returned list is the same object that
        // was passed in.
        list.clear()
        list.addAll(map.values)
        return list
    }
}
