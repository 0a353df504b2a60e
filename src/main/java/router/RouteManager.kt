package router

/** The app's router under the name some screens import: ARouter. */
typealias RouteManager = com.alibaba.android.arouter.launcher.ARouter
