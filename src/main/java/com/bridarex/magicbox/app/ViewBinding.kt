package com.bridarex.magicbox.app

import android.app.Activity
import android.view.View
import com.bridarex.baselib.base.BaseFragment

/** A view of the screen, looked up on first use. */
@Suppress("UNCHECKED_CAST")
fun <T : View?> Activity.bindView(id: Int): Lazy<T> = lazy { findViewById<View>(id) as T }

@Suppress("UNCHECKED_CAST")
fun <T : View?> BaseFragment<*>.bindView(id: Int): Lazy<T> = lazy { findViewById<View>(id) as T }

fun <T : View?> Activity.lazyView(id: Int): Lazy<T> = bindView(id)
