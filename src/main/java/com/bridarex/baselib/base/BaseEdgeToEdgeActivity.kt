/*
 * Base activity that draws edge-to-edge with transparent, dark-content bars, slides out to the
 * right on finish, and reports on every resume whether it is this instance's first.
 */
package com.bridarex.baselib.base

import android.os.Bundle

import androidx.activity.enableEdgeToEdge

import com.gyf.immersionbar.ImmersionBar

import com.bridarex.baselib.R

abstract class BaseEdgeToEdgeActivity : BaseActivity2() {

    private var firstResume = true

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .reset()
            .transparentStatusBar()
            .statusBarDarkFont(true)
            .navigationBarDarkIcon(true)
            .autoDarkModeEnable(true, 0.2F)
            .init()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.push_right_in,
            R.anim.push_right_out
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before the base onCreate so the window is set up first.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // True only on this instance's first resume: create then resume gives true, and coming
        // back from a pause gives false.
        if (firstResume) {
            firstResume = false
            onResumeState(true)
        } else {
            onResumeState(false)
        }
    }


    open fun onResumeState(firstResume: Boolean) {

    }
}
