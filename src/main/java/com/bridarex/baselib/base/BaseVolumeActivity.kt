/*
 * Base activity that keeps a page mute state and volume reported by VolumeController, and switches
 * between that page volume and the system volume as the page comes and goes. onCreate builds the
 * controller, and onResume applies the page volume and takes audio focus. onPause schedules a
 * return to the system volume after 500 ms, and onDestroy releases the controller. The
 * isChangeBySystemVolume flag is shared by these paths and decides whether controller callbacks
 * update the stored state.
 */
package com.bridarex.baselib.base

import android.os.Bundle

import app.dialog.LoadingManager

import com.bridarex.baselib.util.VolumeController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.time.DurationUnit
import kotlin.time.toDuration

abstract class BaseVolumeActivity : BaseActivity2(), VolumeController.MuteStatusListener {

    /**音量控制器*/
    private var volumeController: VolumeController? = null

    /**当前静音状态 默认静音*/
    private var volumeMute = true

    /**当前声音大小*/
    private var pageVolume = 0

    /**是否跟随系统音量变化*/
    private var isChangeBySystemVolume = true

    /**延时恢复离开界面音量的任务*/
    private var leavePageJob: Job? = null


    /**
     * 页面静音状态或音量变化时回调
     * */
    open fun onVolumeStateChanged(isMute: Boolean, curPageVolume: Int) {

    }

    open fun onVolumeInit() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LoadingManager.builder().message("")

        initVolumeController()

        // Posted, so onVolumeInit and the leave-page volume run on a later main-loop pass rather
        // than inside onCreate.
        BaseApplication.mainHandler.post {
            onVolumeInit()
            applyLeavePageVolume()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        volumeController?.release()
        volumeController = null
    }

    override fun onPause() {
        super.onPause()
        // 延时500毫秒后再恢复离开界面时的音量
        leavePageJob = MainScope().launch(Dispatchers.Main) {
            delay(500.toDuration(DurationUnit.MILLISECONDS))
            applyLeavePageVolume()
        }
    }

    override fun onResume() {
        super.onResume()
        leavePageJob?.cancel()
        leavePageJob = null
        applyEnterPageVolume()
    }

    fun initVolumeController() {
        if (volumeController == null) {
            isChangeBySystemVolume = true
            // Starts muted before the controller exists; setDefaultStatusDelayed then gets
            // isVolumeMute(), which is true unless a subclass overrides it.
            setVolumeMute(true)
            volumeController = VolumeController(mContext)
            volumeController!!.setListener { mute, currentVolume ->
                onMuteStatusChanged(mute, currentVolume)
            }
            volumeController!!.setDefaultStatusDelayed(isVolumeMute())
        }
    }


    open fun isVolumeMute(): Boolean {
        return volumeMute
    }

    /**
     * 进入界面时的音量
     * */
    fun applyEnterPageVolume() {
        isChangeBySystemVolume = true
        volumeController?.restorePagerVolume(isVolumeMute(), pageVolume)
        volumeController?.setAudioFocus(true)
    }

    /**
     * 离开界面时的音量
     * */
    fun applyLeavePageVolume() {
        isChangeBySystemVolume = false
        volumeController?.restoreSystemVolume()
        volumeController?.setAudioFocus(false)
    }

    /**
     * 设置App静音
     * */
    fun setAppMute(volumeMute: Boolean) {
        volumeController?.setMuteStatus(volumeMute)
    }



    open fun setVolumeMute(volumeMute: Boolean) {
        this.volumeMute = volumeMute
    }



    /**
     * 系统音量发生变化时回调
     *
     * @param mute          系统是否静音
     * @param currentVolume 系统音量
     */
    override fun onMuteStatusChanged(mute: Boolean, currentVolume: Int) {
        // Updates are taken only while the flag is true, that is after init or
        // applyEnterPageVolume and before applyLeavePageVolume. Changes while the page is away
        // leave pageVolume as it was for the next resume.
        if (isChangeBySystemVolume) {
            setVolumeMute(mute)
            pageVolume = currentVolume
            onVolumeStateChanged(isVolumeMute(), pageVolume)
        }
    }

    companion object


}
