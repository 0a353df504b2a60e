package com.bridarex.baselib.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.dialog.LoadingManager

/**
 * Base of the camera message pages: the page builds its own view in onCreateContentView; initData
 * runs once the view is made, before the page's own onViewCreated work; a loading dialog on request.
 */
abstract class BaseFragment2 : Fragment() {

    abstract fun onCreateContentView(): View

    open fun initData() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        onCreateContentView()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
    }

    fun showLoading() {
        activity?.let { LoadingManager.builder().show(it) }
    }

    fun dismissLoading() {
        LoadingManager.builder().hide("")
    }
}
