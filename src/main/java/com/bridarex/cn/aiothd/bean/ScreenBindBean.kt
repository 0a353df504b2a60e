package com.bridarex.cn.aiothd.bean

/**
 * What the app sends the baby screen (device type 6) over its hotspot to join it to the home
 * Wi-Fi and bind it to the account (cmd "config_net"), as JSON.
 */
class ScreenBindBean {
    var deviceType = 0
    var cmd: String? = null
    var area: String? = null
    var bindKey: String? = null
    var ssid: String? = null
    var passWD: String? = null
    var userAccount: String? = null
    var userID: String? = null
    var timeZone: String? = null
    var timestamp: String? = null
}
