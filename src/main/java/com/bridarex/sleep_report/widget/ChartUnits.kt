package com.bridarex.sleep_report.widget

import android.content.res.Resources

/** Text sizes in sp for the sleep report's charts, as UiHelper.spToPx rounds them. */
internal fun Float.spToPx(): Float = (this * Resources.getSystem().displayMetrics.scaledDensity + 0.5f).toInt().toFloat()
